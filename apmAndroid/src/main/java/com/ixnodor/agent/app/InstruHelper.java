/*
 * Rewrites call instructions in an ASM method body so that Apache HttpClient execute calls and URL
 * openConnection calls go to static methods on an HttpInjector class instead. It also writes a
 * dated debug file in the user home directory. instruHttp walks the instruction list once and
 * checks each call's owner, name and descriptor against two fixed tables, the executes list and
 * isHttps. It then edits the matched node in place, so no instructions are added or removed.
 * debug1 writes only while both debug and isLog are true, and isLog starts false.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstruHelper {
    
	public static final int OS_LINUX = 1;

	public static final int OS_WINDOWS = 2;

	public static final int OS_MAC = 3;

	public static final int OS_OTHERS = 4;
	
	public static boolean isLog = false;
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
	
	/**
	 * Day stamp in the debug file name; it is read only when the stream is first opened, so later
	 * days keep writing to that first file.
	 */
	private static SimpleDateFormat sdftime = new SimpleDateFormat("yyyy_MM_dd");
	
	/**
	 * JVM internal names, with slashes rather than dots, so they compare directly with the owner
	 * field of a MethodInsnNode.
	 */
	private static final String HttpClient = "org/apache/http/client/HttpClient";
	private static final String AbstractHttpClient = "org/apache/http/impl/client/AbstractHttpClient";
	private static final String DefaultHttpClient = "org/apache/http/impl/client/DefaultHttpClient";
	
	/**
	 * Descriptors of the eight execute overloads; a call is rewritten only when its descriptor
	 * equals one of these exactly.
	 */
	static String executeSig1 = "(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;";
	static String executeSig2 = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";
	static String executeSig3 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/HttpResponse;";
	static String executeSig4 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";
	static String executeSig5 = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;";
	static String executeSig6 = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;";
	static String executeSig7 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;";
	static String executeSig8 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;";
	static List<String> executes = new ArrayList<String>();
	
	static {
		executes.add(executeSig1);
		executes.add(executeSig2);
		executes.add(executeSig3);
		executes.add(executeSig4);
		executes.add(executeSig5);
		executes.add(executeSig6);
		executes.add(executeSig7);
		executes.add(executeSig8);
	}
	
	static FileOutputStream fos;
	static FileOutputStream fos1;
    public static void debug1(String msg){
		if(debug){
			try{
				if(isLog){
					if(fos == null){
						String path = getSystemOSHome();
						if(!path.endsWith(File.separator)){
							path += File.separator;
						}
						path = path + "inject_param_" + sdftime.format(new Date()) + ".txt";
						fos = new FileOutputStream(path,true);
					}
					String tmp = getCurrentTime() + "[IXNODOR] " + msg + "\r\n";
					fos.write(tmp.getBytes("UTF-8"));
				}
			}
			catch(Exception e){
                e.printStackTrace();
                // Any failure, such as a file that cannot be opened, turns debug off, so later
                // calls return at once.
                debug = false;
			}
		}
	}
	
	private static String getCurrentTime(){
		try{
			return sdf.format(new Date()) + " : ";
		}
		catch(Exception e){
			return "";
		}
	}
	
	/**
	 * On Linux and Mac a separator is prefixed when user.home lacks one, so "home/u" becomes
	 * "/home/u"; on Windows and other systems the value is returned unchanged.
	 */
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
	 * Tests run in this order on the lowercased os.name: "mac os x" contains both "mac" and "os"
	 * and gives OS_MAC, and a name with none of the markers gives OS_OTHERS.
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
	
    /**
     * Exact equality on internal names, so a subclass declared under its own name does not match.
     */
    private static boolean isHttps(String classname){
		String[] https = {HttpClient,AbstractHttpClient,DefaultHttpClient,"java/net/URL","com/squareup/okhttp/OkHttpClient","com/squareup/okhttp/OkUrlFactory"};
		for(String s:https){
			if(s.equals(classname))
				return true;
		}
		return false;
	}
	
	static boolean debug = true;
	
	// Redirects supported HTTP client calls to the static HttpInjector wrappers.
	public static boolean instruHttp(MethodNode methodNode, URLClassLoader classLoader){
		
		boolean isinj = false;
		InsnList list = methodNode.instructions;
		for (int i = 0; i < list.size(); i++) {
			AbstractInsnNode insn = list.get(i);
			if(insn instanceof MethodInsnNode){
				MethodInsnNode methodInsn = (MethodInsnNode)insn;
				String owner = methodInsn.owner;
				String desc = methodInsn.desc;

				// Logged for every call instruction while LogUtils logging is on, whether or not
				// the call is rewritten.
				LogUtils.ILog("HTTP MethodInsnNode : ----------> " + methodInsn.owner + " ----- " + methodInsn.name + " ----- " + methodInsn.desc);
				
				// Only the three HttpClient owners are handled below; other isHttps names reach no
				// branch and their execute calls stay unchanged.
				if(methodInsn.name.equals("execute") && isHttps(owner)){
					for(String sig : executes){
						if(sig.equals(desc)){
                            if(owner.equals(HttpClient)){
            					LogUtils.ILog(" ----------> HttpClient.");
                            	// Turns the virtual or interface call into a static one whose
                            	// first argument is the old receiver; the stack already holds the
                            	// receiver under the arguments, so nothing else has to change.
                            	methodInsn.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
                            	methodInsn.setOpcode(Opcodes.INVOKESTATIC);
				                // A descriptor has exactly one '(', so this puts the receiver type
				                // in front of the arguments, e.g.
				                // "(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;"
				                // becomes
				                // "(Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;".
				                methodInsn.desc = "(L"+HttpClient+desc.replace('(', ';');
            					// The target is a static method on a class, so the interface flag
            					// must be false even though HttpClient is an interface.
            					methodInsn.itf = false;
            				}
            				else if(owner.equals(AbstractHttpClient)){
            					LogUtils.ILog(" ----------> AbstractHttpClient.");
            					
            					methodInsn.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
            					methodInsn.setOpcode(Opcodes.INVOKESTATIC);
				                methodInsn.desc = "(L"+AbstractHttpClient+desc.replace('(', ';');
            					methodInsn.itf = false;
            				}
            				else if(owner.equals(DefaultHttpClient)){
            					LogUtils.ILog(" ----------> DefaultHttpClient.");
            					
            					methodInsn.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
            					methodInsn.setOpcode(Opcodes.INVOKESTATIC);
				                methodInsn.desc = "(L"+DefaultHttpClient+desc.replace('(', ';');
            					methodInsn.itf = false;
            				}
						}
					}
				}
				else if(methodInsn.name.equals("openConnection")){
					// Any of the six isHttps names qualifies as owner here, not only java/net/URL.
					if(isHttps(owner)){
						LogUtils.ILog(" ----------> HttpURLConnection.");
						methodInsn.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
						methodInsn.setOpcode(Opcodes.INVOKESTATIC);
				        // The URL receiver becomes the first argument:
				        // "()Ljava/net/URLConnection;" becomes
				        // "(Ljava/net/URL;)Ljava/net/URLConnection;", and the Proxy overload
				        // becomes "(Ljava/net/URL;Ljava/net/Proxy;)Ljava/net/URLConnection;".
				        methodInsn.desc = "(Ljava/net/URL"+desc.replace('(', ';');
				        // The two overloads also get different target names, so the Proxy form
				        // calls openConnectionWithProxy.
				        if(methodInsn.desc.indexOf("Proxy") >= 0)
				           methodInsn.name = "openConnectionWithProxy";
				        methodInsn.itf = false;
					}
				}
				else if(methodInsn.name.equals("open")){
					if(owner.equals("com/squareup/okhttp/OkUrlFactory")){
					}
				}
			}
		}
		
		return isinj;
	}
	
}
