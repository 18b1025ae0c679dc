/*
 * Log and ILog append timestamped lines to two separate streams, the param file and the inject
 * file. Each stream is opened on its first write and then reused. The name prefix, which is the
 * PluginMode value, and the day stamp are read only at that first open. So setPluginMode and
 * setNewFile, plus initLogConfig or setLog, must run before the first message to take effect. The
 * rest of the class detects the OS and builds home-directory paths.
 */
package com.ixnodor.agent.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes two daily log files in the user home, params and inject, only when IxnodorLog.txt or
 * setLog enables logging.
 */
public class LogUtils 
{
	private static FileOutputStream fos;
	private static FileOutputStream ifos;
	private static SimpleDateFormat sdffile = new SimpleDateFormat("yyyy_MM_dd");
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//创建时间工具类
    
    private static final int OS_LINUX = 1;
	private static final int OS_WINDOWS = 2;
	private static final int OS_MAC = 3;
	private static final int OS_OTHERS = 4;
	
	/**
	 * Its value prefixes both log file names; the default Install gives "dx".
	 */
	private static PluginMode myPluginMode = PluginMode.Install;
	private static boolean isLog = false;
	private static boolean isNewFile = false;
	
	/**
	 * value is the file name prefix, e.g. Gradle gives "gradle_param_<yyyy_MM_dd>.txt"; index is
	 * only exposed through getIndex.
	 */
	public enum PluginMode {
		Default(0, "default"),
		Install(1, "dx"),
		Gradle(2, "gradle"),
		Ant(3, "ant"),
		Maven(4, "maven"),
	    Eclipse(5, "eclipse"),
	    Aar(6, "aar");
	    
	    private int index;
	    private String value;
	    
	    PluginMode(int ind, String val){
	    	index = ind;
	    	value = val;
	    }
	    
	    public String getValue(){
	    	return value;
	    }
	    
	    public int getIndex(){
	    	return index;
	    }
	    
	}
	
	public static void Log(String msg){//only write logs, wouldn't show in console
		try{
			if(!isLog)
				return;			
			LogUtils.FileLog(msg, isNewFile);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same gate as Log, but the line goes to the inject file.
	 */
	public static void ILog(String msg){
		try{
			if(!isLog)
				return;			
			LogUtils.IFileLog(msg, isNewFile);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
    /**
     * The console line is printed even when file logging is off.
     */
    public static void Log(String msg, boolean iscmd){//boolean indicates show in console or not
		try{
			if(iscmd)//show in console
				System.out.println("[IXNODOR] " + msg);
			if(!isLog)
				return;			
			LogUtils.FileLog(msg, isNewFile);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
    
	private static void FileLog(String msg, boolean isnew){
		try{
			if(fos == null){
				String path = LogUtils.getSystemOSHome();
				if(!path.endsWith(File.separator)){
					path += File.separator;
				}
				// SimpleDateFormat instances are not thread-safe, so the shared formatter is used
				// under its own lock.
				synchronized(sdffile){
					path = path + myPluginMode.getValue() + "_param_" + sdffile.format(new Date()) + ".txt";
				}
				// Applies only at first open: an existing file with that name is deleted so the
				// run starts empty; setting isNewFile after the stream is open has no effect on
				// it.
				if(isnew){
					try{
						File f = new File(path);
						if(f.exists()){
							f.delete();
						}
					}
					catch(Exception ex){
					}
				}
				// Append mode, so without isnew each run adds to that day's file.
				fos = new FileOutputStream(path,true);
			}
			String tmp = "[" + getCurrentTime() + "] " + msg + "\r\n";
			fos.write(tmp.getBytes("UTF-8"));
		}
		catch(Exception e){
            // Failures are only printed and never reach the caller.
            e.printStackTrace();
		}
	}
	
	/**
	 * Mirror of FileLog with its own stream and an "_inject_" name; both files share the mode
	 * prefix and the day format.
	 */
	private static void IFileLog(String msg, boolean isnew){
		try{
			if(ifos == null){
				String path = LogUtils.getSystemOSHome();
				if(!path.endsWith(File.separator)){
					path += File.separator;
				}
				synchronized(sdffile){
					path = path + myPluginMode.getValue() + "_inject_" + sdffile.format(new Date()) + ".txt";
				}
				if(isnew){
					try{
						File f = new File(path);
						if(f.exists()){
							f.delete();
						}
					}
					catch(Exception ex){
					}
				}
				ifos = new FileOutputStream(path,true);
			}
			String tmp = "[" + getCurrentTime() + "] " + msg + "\r\n";
			ifos.write(tmp.getBytes("UTF-8"));
		}
		catch(Exception e){
            e.printStackTrace();
		}
	}
	/**
	 * Reads IxnodorLog.txt from the home directory; if that file is missing, it is created with
	 * logging off.
	 */
	public static void initLogConfig(){
		try
		{
			String path = getSystemOSHome();
			if(!path.endsWith(File.separator)){
				path += File.separator;
			}
			String logpath = path + "IxnodorLog.txt";
			isLog = readLogConfig(logpath);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the trimmed content ends with "true": "Enable = true" turns logging
	 * on, while "Enable = false", an empty file or any read error turns it off.
	 */
	private static boolean readLogConfig(String path){
    	boolean bl = false;
    	try
		{
		    File f = new File(path);
		    if (f.exists()) {
		    	InputStream is = new FileInputStream(f);
		        // The buffer is sized from available() and filled by one read; the bytes are
		        // decoded with the platform default charset.
		        int size = is.available();
		        byte[] content = new byte[size];
		        is.read(content);
		        is.close();
		        String str = new String(content);
		        str = str.trim();
		        if (str.endsWith("true")) {
		          bl = true;
		        } else {
		          bl = false;
		        }
		    } else {
		        // Writes "Enable = false" as an editable template, and the method returns false.
		        f.createNewFile();
		        OutputStream os = new FileOutputStream(f);
		        
		        String value = "false";//不生成日志文件
		        
		        os.write(("Enable = " + value).getBytes());
		        os.close();
		        isLog = false;
		    }
		} catch (Exception ex) {
			bl = false;
		}
      
    	return bl;
    }
	
	public static void setLog(boolean islog){
		isLog = islog;
	}
	
	public static boolean getLog(){
		return isLog;
	}
	
	public static void setNewFile(boolean isnewfile){
		isNewFile = isnewfile;
	}
    
    public static void setPluginMode(PluginMode pm){
    	myPluginMode = pm;
    }
    
    public static PluginMode getPluginMode(){
    	return myPluginMode;
    }
	
	public static String getCurrentTime(){
		try{
			// An exception here yields an empty timestamp instead of failing the log call.
			synchronized(sdf){
				return sdf.format(new Date());
			}
		}
		catch(Exception e){
			return "";
		}
	}
	
	public static String getSystemOSHome() {
		int type = getCurrentOS();
		String path = System.getProperties().getProperty("user.home");
		switch (type) {
		case OS_LINUX:
			if(!path.startsWith(File.separator))
				path = File.separator + path;
			break;
		case OS_MAC:
			if(!path.startsWith(File.separator))
				path = File.separator + path;
			break;
		}
		return path;
	}
	
	public static String getSystemOSName(){
		return System.getProperty("os.name").toLowerCase();
	}
	
	/**
	 * Checks run in order on the lowercased name; Mac needs both "mac" and "os".
	 */
	public static int getCurrentOS(){
		String osname = getSystemOSName();
		if(osname.indexOf("linux") >= 0) 
			return OS_LINUX;
		if(osname.indexOf("windows") >= 0)
			return OS_WINDOWS;
		if(osname.indexOf("mac")>=0 && osname.indexOf("os")>=0)
			return OS_MAC;
		return OS_OTHERS;
	}
	
	/**
	 * Same leading-separator rule as getSystemOSHome, applied to a caller's path.
	 */
	public static String setFilePath(String path){
		int type = getCurrentOS();
		switch (type) {
		case OS_LINUX:
			if(!path.startsWith(File.separator))
				path = File.separator + path;
			break;
		case OS_MAC:
			if(!path.startsWith(File.separator))
				path = File.separator + path;
			break;
		}
		return path;
	}
	
   
}
