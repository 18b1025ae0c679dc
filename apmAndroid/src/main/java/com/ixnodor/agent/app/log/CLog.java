/*
 * Writes the agent's diagnostic lines to two lazily opened, append-mode files, one fed by the i
 * methods and one by the p methods, and can echo lines to standard output. Settings live in static
 * fields set through the setters. Root path, plugin mode and the new-file flag only affect a
 * stream if they are set before that stream is first opened, because each stream is opened once
 * and then reused. Every logging call ends in trap, which formats the message, adds any
 * throwable's stack trace and writes the result; all I/O errors are swallowed.
 */
package com.ixnodor.agent.app.log;

import com.ixnodor.agent.app.constant.PluginMode;
import com.ixnodor.agent.app.util.SysUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CLog {

    private static final String TAG = "[IXNODOR] ";
    /**
     * Relative subpath that is appended to the OS home only when no root path was ever set.
     */
    private static final String LOG_PATH = File.separator+"ixnodor"+File.separator+"logs"+File.separator;
    private static FileOutputStream ifos;
    private static FileOutputStream pfos;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat sdffile = new SimpleDateFormat("yyyy_MM_dd");
    /**
     * Master switch: while false, nothing is written to either file, and only calls with cmd set
     * produce output.
     */
    public static boolean debug = false;
    private static PluginMode myPluginMode = PluginMode.Gradle;
    /**
     * Read only when a stream is first opened; true deletes that day's existing file, so the
     * appended stream starts empty.
     */
    private static boolean isNewFile = false;
    private static String logRootPath = null;
    /**
     * When true, each message is prefixed with the calling class, method and line number taken
     * from the stack.
     */
    private static boolean isLogPre = false;

    public static void setLogPre(boolean logPre){
        isLogPre = logPre;
    }

    public static void setLogDebug(boolean log){
        debug = log;
    }

    public static boolean getLogDebug(){
        return debug;
    }

    public static void setNewFile(boolean isnewfile){
        isNewFile = isnewfile;
    }

    /**
     * A null or blank root falls back to the OS home directory itself. Only a root that was never
     * set gets the ixnodor/logs subpath appended in the stream getters.
     */
    public static void setLogRootPath(String rootPath){
        if(rootPath == null || rootPath.trim().equals("")) {
            logRootPath = SysUtil.getSystemOSHome();
        }else{
            File file = new File(rootPath);
            if(!file.exists()){
                file.mkdirs();
            }
            logRootPath = file.getAbsolutePath();
        }
    }

    public static void setPluginMode(PluginMode pm){
        myPluginMode = pm;
    }

    public static PluginMode getPluginMode(){
       return myPluginMode;
    }

    public static void i(String msg, Throwable tr, String... args) {
        if (debug) trap(msg, false, getIfos(), tr, args);
    }

    public static void i(String msg, String... args) {
        i(msg, null, args);
    }

    /**
     * With debug on, the line goes to the inject file and, if cmd is set, also to the console.
     * With debug off, cmd alone sends it to the console only. Lines with cmd set carry no
     * timestamp in either place.
     */
    public static void i(String msg, boolean cmd, Throwable tr, String... args) {
        if (debug) trap(msg, cmd, getIfos(), tr, args);
        else if (cmd) trap(msg, true, null, tr, args);
    }

    public static void i(String msg, boolean cmd, String... args) {
        i(msg, cmd, null, args);
    }

    public static void p(String msg, Throwable tr, String... args) {
        if (debug) trap(msg, false, getPfos(), tr, args);
    }

    public static void p(String msg, String... args) {
        p(msg, null, args);
    }

    public static void p(String msg, boolean cmd, Throwable tr, String... args) {
        if (debug) trap(msg, cmd, getPfos(), tr, args);
        else if (cmd) trap(msg, true, null, tr, args);
    }


    private static void trap(String msg, boolean cmd, FileOutputStream out, Throwable tr, String... args) {
        try {
            // A null stream means debug is off or the file could not be opened; such a line is
            // dropped unless it is meant for the console.
            if (out == null && !cmd) return;
            StringBuilder sb = new StringBuilder();
            if(!cmd){
                sb.append("[").append(sdf.format(new Date())).append("] ");
            }
            sb.append(format(msg, (Object[]) args));

            if (tr != null) {
                sb.append(tr.toString() + "\r\n");
                StringWriter sw = new StringWriter(512);
                PrintWriter pw = new PrintWriter(sw);
                tr.printStackTrace(pw);
                sb.append(sw.toString()).append("\r\n");
            }
            // The file copy ends with CRLF; the console copy gets the TAG prefix and println's own
            // line ending instead.
            String ret = sb.toString()+"\r\n";
            if(out != null) {
                out.write(ret.getBytes("UTF-8"));
            }

            if(cmd) System.out.println(TAG+sb.toString());

        } catch (Exception e) {

        }
    }

    private static FileOutputStream getIfos() {
        try {
            if (ifos == null) {
                // Example: with a root of /x/ixnodor/logs the stream opens /x/ixnodor/logs/<mode
                // value>_inject_yyyy_MM_dd.txt. The date is taken when the stream opens, so later
                // lines keep going to that first day's file.
                String path = logRootPath == null?SysUtil.getSystemOSHome()+LOG_PATH:logRootPath;

                if(!path.endsWith(File.separator)) path = path + File.separator;

                path = path + myPluginMode.getValue() + "_inject_" + sdffile.format(new Date()) + ".txt";

                if(isNewFile) {
                    try {
                        File f = new File(path);
                        if(f.exists()) f.delete();
                    }catch(Exception e){

                    }
                }

                // Append mode keeps earlier lines from the same day unless isNewFile removed the
                // file just before. If opening fails, the field stays null and the next call tries
                // again.
                ifos = new FileOutputStream(path, true);

            }

        }catch(Exception e){

        }
        return ifos;

    }

    private static FileOutputStream getPfos() {
        try {
            if (pfos == null) {
                String path = logRootPath == null?SysUtil.getSystemOSHome()+LOG_PATH:logRootPath;
                if(!path.endsWith(File.separator)) path = path + File.separator;

                // Same path rules as getIfos, but with a _param_ name, so the two streams never
                // share a file.
                path = path + myPluginMode.getValue() + "_param_" + sdffile.format(new Date()) + ".txt";

                if(isNewFile) {
                    try {
                        File f = new File(path);
                        if(f.exists()) f.delete();
                    }catch(Exception e){

                    }
                }

                pfos = new FileOutputStream(path, true);

            }

        }catch(Exception e){

        }
        return pfos;

    }

    private static String format(String msg, Object... args) {
        String pre = "";

        if(isLogPre){
            pre = parseMethod();
        }

        // With no arguments the message is returned unchanged, so a literal % in it is never read
        // as a format specifier. A message whose specifiers don't match its arguments falls back
        // to the raw text. Example: format("took %s ms", "12") gives "took 12 ms".
        if (args == null) {
            return pre + msg;
        }
        if (args.length == 0) {
            return pre + msg;
        }
        try {
            return pre + String.format(msg, args);
        } catch (Exception ex) {
            return pre + msg;
        }
    }

    private static String parseMethod(){
        try {
            StackTraceElement[] stes = new Throwable().getStackTrace();
            // Frames 0 to 3 are parseMethod, format, trap and the i or p overload that called
            // trap, so index 4 is whoever called that overload. For the shorter overloads that
            // delegate, index 4 is the delegating overload itself.
            StackTraceElement ste = stes[4];//方法调用
            StringBuffer sb = new StringBuffer();
            String className = ste.getClassName();
            // Keeps only the simple class name, so com.a.B becomes B, giving prefixes such as
            // "B.run(42) - ".
            int index = className.lastIndexOf(".");
            if(index != -1){
                className = className.substring(index+1);
            }

            sb.append(className).append(".")
                    .append(ste.getMethodName()).append("(")
                    .append(ste.getLineNumber()).append(")")
                    .append(" - ");

            return sb.toString();
        }catch(Exception ex){
            return "";
        }
    }
}
