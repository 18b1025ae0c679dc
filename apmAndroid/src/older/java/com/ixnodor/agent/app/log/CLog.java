package com.ixnodor.agent.app.log;

import com.ixnodor.agent.app.constant.PluginMode;
import com.ixnodor.agent.app.util.SysUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logger. "i" writes to the inject file and "p" to the param file, only while debug is set.
 * The cmd flag also echoes to the console even when debug is off.
 */
public class CLog {

    private static final String TAG = "[IXNODOR] ";
    private final static String LOG_PATH = File.separator + "ixnodor" + File.separator + "logs" + File.separator;

    private static FileOutputStream ifos;
    private static FileOutputStream pfos;


    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat sdffile = new SimpleDateFormat("yyyy_MM_dd");

    public static boolean debug = false;
    private static PluginMode myPluginMode = PluginMode.Gradle;
    private static boolean isNewFile = false;

    private static String logRootPath = null;

    private static boolean isLogPre = false;

    public static void setLogPre(boolean logPre) {
        isLogPre = logPre;
    }

    public static void setLogDebug(boolean log){
        CLog.debug=log;
    }

    public static boolean getLogDebug() {
        return CLog.debug;
    }

    public static void setNewFile(boolean isnewfile){
        isNewFile = isnewfile;
    }

    /**
     * A blank or null path falls back to the OS home itself, without the ixnodor/logs suffix the
     * unset default adds. Otherwise the directory is created if it is missing.
     */
    public static void setLogRootPath(String rootPath){
        if(rootPath == null || rootPath.trim().equals("")){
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
        if (debug) {
            trap(msg, false, getIfos(), tr, args);
        }
    }

    public static void i(String msg, String... args) {
        i(msg, (Throwable) null, args);
    }

    public static void i(String msg, boolean cmd, Throwable tr, String... args) {
        if (debug) {
            trap(msg, cmd, getIfos(), tr, args);
        } else if (cmd) {
            trap(msg, cmd, null, tr, args);
        }
    }

    public static void i(String msg, boolean cmd, String... args) {
        i(msg, cmd, (Throwable) null, args);
    }

    public static void p(String msg, Throwable tr, String... args) {
        if (debug) {
            trap(msg, false, getPfos(), tr, args);
        }
    }

    public static void p(String msg, String... args) {
        p(msg, (Throwable) null, args);
    }

    public static void p(String msg, boolean cmd, Throwable tr, String... args) {
        if (debug) {
            trap(msg, cmd, getPfos(), tr, args);
        } else if (cmd) {
            trap(msg, cmd, null, tr, args);
        }
    }

    /**
     * Returns without work only when there is no file and no console echo. All errors are
     * swallowed so logging never throws into the caller.
     */
    private static void trap(String msg, boolean cmd, FileOutputStream out, Throwable tr, String... args) {
        try {
            if (out == null && !cmd) {
                return;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("[").append(sdf.format(new Date())).append("] ");
                sb.append(format(msg, args));

                if (tr != null) {
                    sb.append(tr.toString()).append("\r\n");

                    StringWriter sw = new StringWriter(512);
                    PrintWriter pw = new PrintWriter(sw);
                    tr.printStackTrace(pw);

                    sb.append(sw.toString());
                }
                sb.append("\r\n");

                String ret = sb.toString();
                if(out != null){
                    out.write(ret.getBytes("UTF-8"));
                }
                if (cmd) {
                    // sb already ends in "\r\n", so println adds a second line break on the
                    // console.
                    System.out.println(TAG + sb.toString());
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Opened lazily once and then reused, so the file name keeps the date of the first write, e.g.
     * <home>/ixnodor/logs/<mode>_inject_yyyy_MM_dd.txt. On failure this returns null and trap
     * falls back to console-only.
     */
    private static FileOutputStream getIfos() {
        try {
            if (ifos == null) {
                String path = (logRootPath == null ? SysUtil.getSystemOSHome() + LOG_PATH : logRootPath);
                if (!path.endsWith(File.separator)) {
                    path = path + File.separator;
                }
                path = path + myPluginMode.getValue() + "_inject_" + sdffile.format(new Date()) + ".txt";
                // With isNewFile set, that day's file is deleted before being reopened in append
                // mode, so a run starts empty. This only has effect before the first write.
                if(isNewFile){
                    try{
                        File f = new File(path);
                        if(f.exists()){
                            f.delete();
                        }
                    }catch(Exception ee){
                    }
                }
                ifos = new FileOutputStream(path, true);
            }
        } catch (Exception ex) {
        }
        return ifos;
    }

    private static FileOutputStream getPfos() {
        try {
            if (pfos == null) {
                String path = (logRootPath == null ? SysUtil.getSystemOSHome() + LOG_PATH : logRootPath);
                if (!path.endsWith(File.separator)) {
                    path = path + File.separator;
                }
                path = path + myPluginMode.getValue() + "_param_" + sdffile.format(new Date()) + ".txt";
                if(isNewFile){
                    try{
                        File f = new File(path);
                        if(f.exists()){
                            f.delete();
                        }
                    }catch(Exception ee){
                    }
                }
                pfos = new FileOutputStream(path, true);
            }
        } catch (Exception ex) {
        }
        return pfos;
    }

    private static String format(String msg, Object... args) {
        String pre = "";
        if(isLogPre){
            pre = parseMethod();
        }

        // With no args, msg is never passed to String.format, so a literal "%" is kept as is.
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

    private static String parseMethod() {
        try {
            StackTraceElement[] stes = new Throwable().getStackTrace();
            // Skips parseMethod, format, trap and the logging entry point, then any further CLog
            // overload frames, and a short stack falls into the catch and returns "".
            int depth = 4;
            while (CLog.class.getName().equals(stes[depth].getClassName())) {
                depth++;
            }
            StackTraceElement ste = stes[depth];
            StringBuffer sb = new StringBuffer();
            String className = ste.getClassName();
            int index = className.lastIndexOf(".");
            if (index != -1) {
                className = className.substring(index + 1);
            }
            sb.append(className).append(".").append(ste.getMethodName())
                    .append("(")
                    .append(ste.getLineNumber())
                    .append(")")
                    .append(" - ");
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

}
