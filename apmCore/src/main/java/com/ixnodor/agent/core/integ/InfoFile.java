/*
 * A singleton asynchronous consumer that writes, to a text file in the agent log directory, which
 * jar or class location each application class came from and which ClassLoader loaded it. Creating
 * the instance deletes and recreates that file. Batches of ClassInfo arrive in process. The first
 * batch adds a header with the time, agent data version and JDK version. Each code location is
 * written once, keyed by its URL string in concurrentHashMap. close clears that map and drops the
 * singleton, so the next getInstance builds a fresh instance and empties the file again.
 */
package com.ixnodor.agent.core.integ;

import com.ixnodor.agent.common.log.AgentAsyncThread;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.util.CodeSourceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class InfoFile extends AgentAsyncThread<ClassInfo> {
	private final AgentLog log = IxnodorLogger.getLog(InfoFile.class);

	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile InfoFile infoFile = null;

	private boolean isFirstTime = true;
	private final static byte[] lock = new byte[0];

	private File jarFile = null;

	/**
	 * Keyed by code location URL string. Only the first class seen from a location is recorded,
	 * and later classes from the same jar are skipped.
	 */
	protected ConcurrentHashMap<String,String> concurrentHashMap = new ConcurrentHashMap<>() ;

	private InfoFile(String name) {
		super(name, 30, 10000, 0);
		initFile();
	}
	public static InfoFile getInstance() {
		if(infoFile==null){
			synchronized(lock){
				if(infoFile==null){
					infoFile = new InfoFile("InfoFile");
				}
			}
		}
		return infoFile;
	}

	private void initFile(){
		try {
			jarFile = new File(AgentUtil.path(AgentConfig.getInstance().getPathModel().getAgentLogDir(),
					AgentConfig.getInstance().getLogModel().getLogTxtName()));
			// An existing file is deleted and a new empty one created, so each instance starts
			// with an empty file. If this fails, jarFile may still be set and writes are attempted
			// anyway.
			if(jarFile.exists()){
				jarFile.delete();
			}
			jarFile.createNewFile();
		}catch (Exception ex){
			log.warn("InfoFile initFile Exception = [%s]", ex);
		}
	}

	public void submitV2(String classInfo){}

	@Override
	protected void process(List<ClassInfo> classInfos){
		try {
			// Batches that arrive after the worker has stopped are dropped without writing.
			if(!getRunning().get()){
				return;
			}

			StringBuffer sb = new StringBuffer();
			// The header is written once per instance, before the first batch's entries.
			if(isFirstTime){
				sb.append("**********************************************************************\n");
				sb.append("[1] 打印当前容器所有应用所引用的第三方jar信息；\n");
				sb.append("[2] 打印加载第三方jar的ClassLoader以及Parent-ClassLoader信息；\n");
				sb.append("[3] 以上信息可以用来排查JavaAgent兼容性问题。\n");
				sb.append("**********************************************************************\n");
				sb.append("Current Time = [");
				sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				sb.append("]\n");

				String javaAgentVersion = getJavaAgentVersion();
				sb.append("JavaAgent Version = ["+javaAgentVersion+"]\n");

				String jdkVersion = System.getProperty("java.version");
				sb.append("Jdk Version = ["+jdkVersion+"]\n");

				sb.append("Application Jar Info : \n");
				isFirstTime=false;
			}
			for(int i=0;i<classInfos.size();i++){
				// Entries without a ClassLoader or class name are skipped. For example, a null
				// loader means nothing is written for that class.
				if(classInfos.get(i).getClassLoader()!=null && classInfos.get(i).getClassName()!=null){
					String classLoader = classInfos.get(i).getClassLoader().toString();
					String className = classInfos.get(i).getClassName();
					ProtectionDomain protectionDomain = classInfos.get(i).getProtectionDomain();

					URL codeLocation = CodeSourceUtils.getCodeLocation(protectionDomain);
					// Classes whose protection domain gives no code location are skipped, as are
					// locations already recorded.
					if (null != codeLocation && !concurrentHashMap.containsKey(codeLocation.toString())) {
						log.info("codeLocation = [%s], classLoader = [%s], className = [%s]",
								codeLocation.toString(),
								classLoader,
								className);
						concurrentHashMap.put(codeLocation.toString(), "clssLoader--" + classLoader + "className--" + className);

						sb.append("======================================================================\n");
						sb.append("[File   Path] = ["+codeLocation.toString()+"]\n");
						sb.append("[ClassLoader] = ["+classLoader+"]\n");
						sb.append("[Class  Name] = ["+className+"]\n");
						sb.append("\n");
					}
				}
			}
			// Called for every batch, even when nothing new was appended, in which case an empty
			// string is written.
			outPut(sb);
		}catch (Exception ex){
			log.warn("InfoFile process exception = [%s]", ex);
		}
	}
	public String getJavaAgentVersion(){
		// The value reported as the agent version is the configured data format version.
		String value = AgentConfig.getInstance().getBasicModel().getDataVersion();
		return value;
	}
	public void outPut(StringBuffer string){
		ByteArrayInputStream bis = null;
		FileOutputStream fos = null;
		try {
			if(jarFile==null){
				return;
			}
			String s = string.toString();
			bis = new ByteArrayInputStream(s.getBytes("UTF-8"));
			// Opened in append mode, so each batch adds to the file recreated at construction.
			fos = new FileOutputStream(jarFile,true);
			// Copies the UTF-8 bytes in 1024-byte chunks. A 2500-byte batch takes writes of 1024,
			// 1024 and 452.
			byte[] b = new byte[1024];
			int len = 0;
			while ((len = bis.read(b, 0, b.length)) != -1) {
				fos.write(b,0,len);
			}
			fos.flush();
		} catch (IOException e) {
			log.error("app info exception : %s", e.getMessage());
		} finally {
			try {
				if(fos!=null){
					fos.close();
				}
				if(bis!=null){
					bis.close();
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void submitV2(ClassInfo obj, long index) {
	}
	@Override
	public void shutdown() {
        // Calls the parent shutdown, then stop, then close.
        super.shutdown();
		stop();
		close();
	}
	@Override
	public void close(){
		super.close(); 
		concurrentHashMap.clear();
		// Clearing the singleton lets getInstance construct a new InfoFile, which deletes and
		// recreates the output file.
		infoFile = null;
	}
}
