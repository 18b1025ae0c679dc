package com.ixnodor.agent.js.util;

import java.io.File;
import java.util.Properties;

/**
 * 获取文件绝对路径
 *
 */
public class FilePathUtil {
	/**
	 * 获取当前jar路径
	 */
	public static String getCurrFilePath(){
		try {  
			// The first character of the location path is dropped. A Windows path such as
			// "/C:/a.jar" becomes "C:/a.jar". A non-Windows "/opt/a.jar" loses its slash and gets it
			// back below.
			String path = FilePathUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().substring(1);
			if(FilePathUtil.getCurrentOS()!=OSType.OS_WINDOWNS){
		    	if(!path.startsWith(File.separator)){
		    		path=File.separator+path;
		    	}
		    }
		    if(!File.separator.equals("/")){
		    	path=path.replace("/",File.separator);
		    }
		    
			return path;
		} catch (Exception ex) {
			// Any failure, including a missing code source, yields null.
			return null;
		}
	}
	public static String getSystemEncode() {
		Properties pro = System.getProperties();
		String encode = pro.getProperty("file.encoding");
		return encode;
	}
	/**
     * 获取系统名称
     */
    public static String getSystemOSName(){
    	
		return System.getProperty("os.name").toLowerCase();
    }
    public static String getCurrentEncode() {
    	int type=getCurrentOS();
    	String encode=getSystemEncode();
		// Only Linux and Windows use file.encoding; every other system gets UTF-8.
		if(type!=OSType.OS_LINUX && type!=OSType.OS_WINDOWNS){
			encode="UTF-8";
		}
		return encode;
	}
    /**
	 * 获取系统类型
	 */
	public static int getCurrentOS(){
		String osname=getSystemOSName();
		if(osname.indexOf("linux")>=0)
			return OSType.OS_LINUX;
		else if(osname.indexOf("windows")>=0)
			return OSType.OS_WINDOWNS;
		else if(osname.indexOf("mac")>=0&&osname.indexOf("os")>=0)
			return OSType.OS_MAC;
		else
			return OSType.OS_OTHERS;
	}
}
