/*
 * Normalizes JVM names for reporting. It strips package paths from descriptor parameter lists,
 * collapses JSP name encodings, and drops proxy and trailing numeric suffixes. It also reduces
 * archive paths to an archive name. Everything is static, and the only shared state is the
 * resolvePack cache, kept in a ConcurrentHashMap.
 */
package com.ixnodor.agent.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Normalizer{
	
	private static Map<String,String> packagenames = new ConcurrentHashMap<String, String>();
	private static Pattern pat = null;
	private static Pattern patParam = null;
	
	static{
		pat = Pattern.compile("\\$\\d+");
		// Matches an "L" followed by one or more word-character segments that each end in '/',
		// which is the package part of a reference type.
		patParam = Pattern.compile("L(\\w+/)+");
	}
	
	public static void main(String[] args){
		String params = "Lorg/apache/zookeeper/proto/RequestHeader;Lorg/apache/jute/Record;Lorg/apache/jute/Record;Lorg/apache/zookeeper/ZooKeeper$WatchRegistration;";
		System.out.println(Normalizer.normParam(params));
	}
	
	public static String normParam(String params){
		// With the sample in main, "Lorg/apache/jute/Record;" becomes "Record;"; '$' is not a word
		// character, so "ZooKeeper$WatchRegistration;" keeps its full simple name.
		return patParam.matcher(params).replaceAll("");
	}
	
	public static String normalizeJsp(String className){
		String rtn = null; 
		rtn = className.replaceAll("_\\d{3}\\w", "_");
		return rtn;
	}
	
	public static String normalizeJSPMethodName(String methodName){
		// E.g. "m_005fx_12" becomes "m_x_12" after the first pass and "m_x" after the second.
		methodName = methodName.replaceAll("_\\d{3}\\w", "_").replaceAll("_\\d+", "");
		return methodName;
	}
	
	public static String normalizeClassname(String className, boolean isJSP){
		if(isJSP)
			className = normalizeJsp(className);
			// This line and the suffix step below run whether or not isJSP is set.
			className = className.replaceAll("_\\$\\$_javassist_\\d+", "");
			Matcher mat = pat.matcher(className);
			// Only the first "$digits" match is tested, so "Foo$1" becomes "Foo" but "Foo$1$2"
			// stays as is.
			if(mat.find() && className.length()==mat.end())
				className = className.substring(0, mat.start());
		return className;
	}
	
	
	private static String resolvePack(String ori)
    {
		String pack = packagenames.get(ori);
    	if(pack != null)
    		return pack;
    	int end = -1;
    	for(int i=ori.length()-1;i>3;i--){
    		String ext = ori.substring(i-3, i+1);
    		if(ext.equals(".jar") || ext.equals(".ear") || ext.equals(".war") || ext.equals(".sar") || ext.equals(".zip") || ext.equals(".rar")){
    			end = i+1;
    			break;
    		}
    	}
    	int begin = -1;
    	for(int i=0;i<ori.length()-3;i++){
    		String ext = ori.substring(i, i+4);
    		if(ext.equals(".jar") || ext.equals(".ear") || ext.equals(".war") || ext.equals(".sar") || ext.equals(".zip") || ext.equals(".rar")){
    			for(int j=i;j>0;j--){
    				if(ori.charAt(j)=='/'){
    					begin = j+1;
    					break;
    				}
    			}
    			break;
    		}
    	}
    	
    	// Given an archive extension, the result runs from the slash before the first archive to
    	// the end of the last one, e.g. "/opt/app/x.ear/lib/y.jar/com" gives "x.ear/lib/y.jar";
    	// otherwise the last segment is used, with its slash.
    	if(begin > 0 && end > 0)
    	{
    		pack = ori.substring(begin,end);
    		pack = pack.replaceAll("tmp\\d+","");
            pack = StringUtil.replace(pack,".ear-contents/",".ear/");
            pack = StringUtil.replace(pack,".rar-contents/",".rar/");
            pack = StringUtil.replace(pack,".zip-contents/",".zip/");
    	}
    	else{
    		if(ori.endsWith("/"))
    			ori = ori.substring(0,ori.length()-1); 
            pack = ori.substring(ori.lastIndexOf("/"));
            pack = pack.replaceAll("ucl\\d+","ucl-");
    	}
    	if(pack.indexOf("-exp.war") > 0)
        	pack = StringUtil.replace(pack,"-exp.war", ".war");
        packagenames.put(ori,pack);
        return pack;
    }
	
}
