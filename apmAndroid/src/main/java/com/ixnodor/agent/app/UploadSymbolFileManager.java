/*
 * Finds crash-symbol files from an Android build and posts them to a symbol server as multipart
 * form uploads. The Gradle entry point takes the key and URL from the plugin extension. It looks
 * for mapping.txt under the build's outputs and for native libraries under intermediates. The Ant
 * entry point first loads assets/ixnodor-mobile.xml through InjectManager and then reads the
 * version from AndroidManifest.xml. Native libraries are sent only when the bundled crash library
 * sits beside at least one other .so; those others are zipped into local.zip and sent with
 * crash_type 2. The static versionName is how parseManifestXml passes its result to the Ant task,
 * so the parse has to run before the version is read.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.plugin.dsl.IxnodorExtension;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Instances carry no fields of their own, so each task builds a throwaway instance just to reach
 * the private helpers.
 */
public class UploadSymbolFileManager {
	
	private static final String TAG = "[IXNODOR] ";
	/**
	 * Marks that the agent's native library is part of the build; the file itself is left out of
	 * the .so count and of the zip.
	 */
	private static final String soName = "libIxnodorCrash.so";
	private void print(String msg){
		
		System.out.println(TAG+msg);
	}
	
	/**
	 * packMode names the mapping subfolder, such as release, and buildPath is the module's build
	 * directory. The mapping upload and the native upload are independent, so a missing mapping
	 * file does not skip the native step.
	 */
	public static void executeUploadTask(String packMode,String appVersion,String buildPath,
			IxnodorExtension extension){
		UploadSymbolFileManager upload = new UploadSymbolFileManager();
		String appKey = extension.getUploadSymbol().getAppKey();
		
		// Without an explicit URI the default API path is appended to the domain. Otherwise domain
		// and URI are joined with no separator added.
		String uploadUrl = extension.getUploadSymbol().getUploadUri()==null?
				extension.getUploadSymbol().getUploadDomain()+"/mobile/api/SDKAutoAddDictionary":
				extension.getUploadSymbol().getUploadDomain()+extension.getUploadSymbol().getUploadUri();
		
		System.out.println(TAG+"Upload URL : "+uploadUrl);
		
		// createIxnodorDir empties the ixnodor directory beside buildPath, for example /app/build
		// gives /app/ixnodor. It returns null when buildPath does not end in build.
		String cwDir = upload.createIxnodorDir(buildPath);
		
		String mappingDir = buildPath+File.separator+"outputs"+File.separator+"mapping"+File.separator+ packMode;
		
		// Only looks directly inside build/outputs/mapping/<packMode>, e.g.
		// ".../mapping/release/mapping.txt". Subdirectories are not searched.
		String mappingPath = upload.checkGradleMapping(mappingDir, "mapping.txt");
		
		if(mappingPath!=null){
			upload.print("Proguard Mapping file : "+mappingPath);
			upload.print("Upload Proguard Symbol Table file : "+mappingPath);
			upload.print("Uploading ... ");
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("app_key", appKey);
			paramsMap.put("os", "android");
			paramsMap.put("app_version", appVersion);
			// crash_type "1" marks a text mapping file. The native zip upload below sends "2".
			paramsMap.put("crash_type", "1");
			HashMap<String,String> filesMap = new HashMap<String,String>();
			filesMap.put("file", mappingPath);
			String result = upload.upload(uploadUrl, paramsMap, filesMap,"text/plain");
			upload.print("Mapping upload response : "+result);
		}
		
		
		String soDir = buildPath+File.separator+"intermediates"+File.separator+"transforms"+File.separator+"mergeJniLibs";
		String soDir_4x = buildPath+File.separator+"intermediates"+File.separator+"merged_native_libs";
		// Two native-library layouts are probed. The mergeJniLibs one wins when both match, and
		// the merged_native_libs one is used only as a fallback.
		String ndkDir = upload.checkGradleNDK(soDir, "lib", soName, ".so");
		
		String ndkDir_4x = upload.checkGradleNDK(soDir_4x, "lib", soName, ".so");
		
		if(ndkDir!=null){
			// checkGradleNDK returns the lib directory itself, so entries get names like
			// local/arm64-v8a/libfoo.so, with the ABI folder under local.
			String outNDKPath = cwDir+File.separator+"local.zip";
			upload.print("Compress NDK Symbol Table files to "+ outNDKPath);
			boolean compressed = upload.compressDir(outNDKPath, ndkDir, "local",soName, ".so");
			if(compressed){
				uploadNdk(upload,outNDKPath,appVersion,appKey,uploadUrl);
			}
		}else if(ndkDir_4x != null){
			String outNDKPath = cwDir+File.separator+"local.zip";
			upload.print("Compress NDK Symbol Table files to "+ outNDKPath);
			boolean compressed = upload.compressDir(outNDKPath, ndkDir_4x, "local",soName, ".so");
			if(compressed){
				uploadNdk(upload,outNDKPath,appVersion,appKey,uploadUrl);
			}
		}else{
			upload.print("There is no NDK Symbol Table file to upload.");
		}

	}

	/**
	 * Same fields as the mapping upload except crash_type "2", with the zipped native libraries as
	 * the file part.
	 */
	private static void uploadNdk(UploadSymbolFileManager upload, String outNDKPath,String appVersion,String appKey,String uploadUrl) {
		upload.print("Uploading ... ");
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("app_key", appKey);
		paramsMap.put("os", "android");
		paramsMap.put("app_version", appVersion);
		paramsMap.put("crash_type", "2");
		HashMap<String,String> filesMap = new HashMap<String,String>();
		filesMap.put("file", outNDKPath);
		String result = upload.upload(uploadUrl, paramsMap, filesMap,"z-zip-compressed");
		upload.print("NDK upload response : "+result);
	}

	/**
	 * Ant layout: the project root holds AndroidManifest.xml, assets/ixnodor-mobile.xml,
	 * proguard/mapping.txt and libs. Each missing prerequisite stops with a message, and any
	 * exception is only printed.
	 */
	public static void executeAntUploadTask(String rootPath){
		UploadSymbolFileManager upload = new UploadSymbolFileManager();
		try{
			// Drops one trailing separator so the joined paths below do not contain a doubled
			// separator.
			if(rootPath.endsWith(File.separator)){
				rootPath = rootPath.substring(0,rootPath.length()-1);
			}
			// checkAntConfig returns false when the config file is absent, when auto upload is
			// off, or when parsing throws. The key and URL used by both uploads below come from
			// what it loaded into InjectManager.
			if(!upload.checkAntConfig(rootPath)){
				return;
			}
			String manifestPath = rootPath+File.separator+"AndroidManifest.xml";
			File mf = new File(manifestPath);
			if(!mf.exists()){
				upload.print("Could not find AndroidManifest.xml file.");
				return;
			}
			// Sets the static versionName, or resets it to null on any failure, so a value from an
			// earlier call is not reused.
			upload.parseManifestXml(manifestPath);
			// The upload needs an app version, so nothing is sent without one.
			if(versionName==null){
				upload.print("App Version name resolution failed.");
				return;
			}
			String mappingPath = rootPath+File.separator+"proguard"+File.separator+"mapping.txt";
			File fm = new File(mappingPath);
			
			if(fm.exists()){
				upload.print("Proguard Mapping file : "+mappingPath);
				upload.print("Upload Proguard Symbol Table file : "+mappingPath);
				upload.print("Uploading ... ");
				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("app_key", InjectManager.getAppKey());
				paramsMap.put("os", "android");
				paramsMap.put("app_version", versionName);
				paramsMap.put("crash_type", "1");
				HashMap<String,String> filesMap = new HashMap<String,String>();
				filesMap.put("file", mappingPath);
				String result = upload.upload(InjectManager.getUploadUrl(), paramsMap, filesMap,"text/plain");
				upload.print("Mapping upload response : "+result);
			}
			
			String ndkPath = rootPath+File.separator+"libs";
			// Requires the bundled library under libs plus at least one other .so to zip.
			if(upload.checkAntNDK(ndkPath, soName, ".so")){
				// Unlike the Gradle path, the zip goes into an ixnodor folder in the project root,
				// which is recreated empty on each run.
				String ixnodorPath = rootPath+File.separator+"ixnodor";
				upload.createAntIxnodorDir(ixnodorPath);
				String outNDKPath = ixnodorPath+File.separator+"local.zip";
				upload.print("Compress NDK Symbol Table files to "+ outNDKPath);
				boolean compressed = upload.compressDir(outNDKPath, ndkPath, "local", soName, ".so");
				if(compressed){
					upload.print("Uploading ... ");
					HashMap<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("app_key", InjectManager.getAppKey());
					paramsMap.put("os", "android");
					paramsMap.put("app_version", versionName);
					paramsMap.put("crash_type", "2");
					HashMap<String,String> filesMap = new HashMap<String,String>();
					filesMap.put("file", outNDKPath);
					String result = upload.upload(InjectManager.getUploadUrl(), paramsMap, filesMap,"z-zip-compressed");
					upload.print("NDK upload response : "+result);
				}
			} else {
				upload.print("There is no NDK Symbol Table file to upload.");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * The same constant is declared in the Content-Type header and written before every part. With
	 * "--" appended it ends the body, so the two uses must stay identical.
	 */
	private static final String BOUNDARY = "--------7d4a6d158c9"; // 数据分隔线

	/**
	 * Runs upload by hand with a single image part and no text fields. The response string is
	 * discarded.
	 */
	public static void main(String[] args) {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		HashMap<String,String> filesMap = new HashMap<String,String>();
		new File("C:\\apk\\head.jpg");
		filesMap.put("file", "C:\\apk\\head.jpg");
		UploadSymbolFileManager um = new UploadSymbolFileManager();
		um.upload("http://192.168.1.106:8810/unsafeInfo/saveUnsafeImg", paramsMap, filesMap,"image/jpg");
	}
	
	/**
	 * Sends one multipart POST: every text field first, then each file part, each opened by CRLF,
	 * "--", BOUNDARY, CRLF. Only file parts carry contentType. Returns the response body, one "\n"
	 * per line, or the exception text on failure, so callers only log the result and the build
	 * goes on.
	 */
	private String upload(String url, HashMap<String, String> paramsMap,
			HashMap<String,String> filesMap,String contentType) {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			// Allows 5 s to connect and 30 s for the server to answer.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);// 允许输入流
			conn.setDoOutput(true);// 允许输出流
			conn.setUseCaches(false);// 不允许使用缓存
			conn.setRequestMethod("POST");// 请求方式
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ BOUNDARY);
			OutputStream out = new DataOutputStream(conn.getOutputStream());
			// Fields are written in HashMap iteration order, not in the order the callers put
			// them.
			StringBuffer sb = new StringBuffer();
			Iterator<Map.Entry<String, String>> it = paramsMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				sb.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"" + key+ "\"\r\n\r\n");
				sb.append(value);
			}
			// getBytes uses the platform default charset, so any non-ASCII field value is encoded
			// according to that setting.
			out.write(sb.toString().getBytes());
			// The closing marker is the boundary followed by "--". It is written right after the
			// file bytes.
			byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();// 数据结束标志

			Iterator<Map.Entry<String, String>> itFile = filesMap.entrySet().iterator();
			while (itFile.hasNext()) {
				Map.Entry<String, String> entry = itFile.next();
				String key = entry.getKey();
				String value = entry.getValue();
				File file = new File(value);
				String fileName = file.getName();
				StringBuffer sbFile = new StringBuffer();
				// The file headers are written before the raw bytes, and they end with a blank
				// line so the server knows where the content starts.
				sbFile.append("\r\n").append("--").append(BOUNDARY).append("\r\n");
				sbFile.append("Content-Disposition: form-data; name=\"" + key+ "\"; filename=\"" + fileName + "\"\r\n");
				sbFile.append("Content-Type:"+contentType+"\r\n\r\n");
				out.write(sbFile.toString().getBytes());
				DataInputStream is = new DataInputStream(new FileInputStream(file));
				try {
					int bytes = 0;
					byte[] bufferOut = new byte[1024];
					// Copies the file in 1024-byte chunks until read returns -1, so a file of any
					// size is streamed without being loaded whole.
					while ((bytes = is.read(bufferOut)) != -1) {
						out.write(bufferOut, 0, bytes);
					}
				} finally {
					is.close();
				}
				// Every caller in this class passes exactly one file, so the body here is the
				// fields, that one file, and then the closing marker, after which the stream is
				// flushed and closed.
				out.write(end_data);
				out.flush();
				out.close();
			}

			StringBuffer sbResult = new StringBuffer();
			// Reading the input stream sends the request and waits for the reply. If the status is
			// 400 or above, HttpURLConnection throws an IOException here, and the catch returns
			// its text.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so each line is rejoined with "\n" whatever the
				// server used.
				sbResult.append(line).append("\n");
			}
			reader.close();
			reader = null;
			return sbResult.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.toString();
		}
	}
	
	

	/**
	 * Static, so it is shared across instances. parseManifestXml sets it, and the Ant task reads
	 * it afterward.
	 */
	private static String versionName = null;
	
	/**
	 * Children are removed before their directory, because File.delete does not remove a non-empty
	 * directory.
	 */
	private void deleteDir(File f){
		if(f.exists()){
			if(f.isDirectory()){
				// Recursion goes down to files first, so by the time f.delete runs on a directory
				// its contents are already gone.
				File[] files = f.listFiles();
				for(int i=0;i<files.length;i++){
					deleteDir(files[i]);
				}
				f.delete();
			}else if(f.isFile()){
				f.delete();
			}
		}
	}

	/**
	 * Always leaves an empty directory at path, deleting an existing one first.
	 */
	private void createAntIxnodorDir(String path) {
		File f = new File(path);
		if (f.exists()) {
			// mkdirs runs after the delete so the path exists again, now empty.
			deleteDir(f);
			f.mkdirs();
		}else{
			f.mkdirs();
		}
	}
	// 创建cloudwise 文件夹
	private String createIxnodorDir(String buildDir){
		// Strips one trailing separator, then swaps the last five characters "build" for
		// "ixnodor". For example /proj/app/build/ gives /proj/app/ixnodor. The check is on the
		// string's ending only.
		if(buildDir.endsWith(File.separator)){
			buildDir=buildDir.substring(0, buildDir.length()-File.separator.length());
		}
		if(buildDir.endsWith("build")){
			// The old directory is removed before being recreated, so a local.zip from an earlier
			// build cannot be uploaded by mistake.
			buildDir=buildDir.substring(0, buildDir.length()-5)+"ixnodor";
			File cwFile=new File(buildDir);
			if(cwFile.exists()){
				deleteDir(cwFile);
				cwFile.mkdirs();
			}else{
				cwFile.mkdirs();
			}
			return buildDir;
		}
		return null;
	}
	
	/**
	 * Reads android:versionName from the root manifest element. Any failure, including a missing
	 * attribute, leaves versionName null.
	 */
	private void parseManifestXml(String path){
		try {
			
			Document doc =StringUtil.getDocument(path);  
			XPath xpath = XPathFactory.newInstance().newXPath();  
			// Evaluated against the document node, the path "manifest" selects the root element.
			Node nodeKey = (Node) xpath.evaluate("manifest", doc, XPathConstants.NODE);
			NamedNodeMap nnm= nodeKey.getAttributes();
			// The lookup uses the prefixed name android:versionName. If the attribute is missing,
			// getNamedItem yields null and the resulting exception falls to the catch.
			versionName=nnm.getNamedItem("android:versionName").getTextContent();
		} catch (Exception e) {
			versionName=null;
		}
	}
	

	// 判断Ant 项目的 ixnodor-mobile.xml 是否开启自动上传符号表
	private boolean checkAntConfig(String rootPath) {
		try {
			
			String configPath =rootPath + File.separator +  "assets" + File.separator+ "ixnodor-mobile.xml";
			File file = new File(configPath);
			if (!file.exists()) {
				return false;
			}
			// The file is passed by absolute path, so parsing does not depend on the working
			// directory.
			InjectManager.parseAntXml(file.getAbsolutePath());
			if (InjectManager.getAutoUpload()) {
				this.print("Open auto upload Symbol Table file.");
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			// Any exception while reading the config is reported as upload being off.
			this.print("Close auto upload Symbol Table file.");
			return false;
		}
	}
	// 获取mapping文件
	private String checkGradleMapping(String path, String fileName) {
		File mappintFile = new File(path);
		if (mappintFile.exists() && mappintFile.isDirectory()) {
			// Only the direct children are checked, with an exact and case-sensitive name match.
			File[] files = mappintFile.listFiles();
			for (File f : files) {
				if (f.getName().equals(fileName)) {
					return f.getAbsolutePath();
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Returns true only when the crash library appears somewhere under path and at least one other
	 * .so exists. For example, libs/armeabi holding only libIxnodorCrash.so gives a count of 0 and
	 * false.
	 */
	private boolean checkAntNDK(String path,String excludeName,String suffixName){
		boolean hasNdk = hasNDK(path,excludeName);
		if(hasNdk){
			int soSize=statisticsCount(path,excludeName,suffixName);
			if(soSize>0){
				return true;
			}
		}
		return false;
	}
	
	// 判断gradle NDK 是否存在
	private String checkGradleNDK(String path,String dirName,String excludeName,String suffixName) {
		// Returns the first lib directory found. It returns null unless that directory holds the
		// crash library and at least one other .so.
		File soFile = new File(path);

		if (soFile.exists() && soFile.isDirectory()) {
			// Only the first directory named dirName is checked. If it fails the tests, other lib
			// folders deeper in the tree are not tried.
			String soLibPath = traverseFolders(path, dirName);
			if(soLibPath != null){
				this.print("NDK file Path : "+soLibPath);
				boolean hasNdk = hasNDK(soLibPath,excludeName);
				if(hasNdk){
					int soSize=statisticsCount(soLibPath,excludeName,suffixName);
					if(soSize>0){
						return soLibPath;
					}else{
						return null;
					}
				}
			}
		}
		return null;

	}
	
	// 压缩文件
	private boolean compressDir(String outFilePath, String inDirPath,
			String fileName,String excludeName,String suffixName) {
		try {
			
			this.print("Start compression.");
			OutputStream os = null;
			BufferedOutputStream bos = null;
			ZipOutputStream zos = null;
			// The streams are chained file, buffer, zip, and closed in the reverse order below, so
			// the zip's central directory is written before the file closes.
			os = new FileOutputStream(outFilePath);
			bos = new BufferedOutputStream(os);
			zos = new ZipOutputStream(bos);
			
			File file = new File(inDirPath);
			compress(file, fileName, zos,excludeName,suffixName);
			// Closes the last open entry before close writes the archive's index.
			zos.closeEntry();
			zos.close();
			bos.close();
			os.close();
			this.print("Compression success.");
			return true;
		} catch (Exception ex) {
			this.print("Compression failure.");
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Entry names start at basePath and join levels with File.separator, e.g.
	 * "local/arm64-v8a/libx.so" on a "/" platform. Subdirectories always get a directory entry.
	 * Files named excludeName, or not ending in suffixName, are skipped.
	 */
	private static void compress(File parentFile, String basePath,
			ZipOutputStream zos,String excludeName,String suffixName) {
		try {
			File[] files = new File[0];
			if (parentFile.isDirectory()) {
				files = parentFile.listFiles();
			} else {
				files = new File[1];
				files[0] = parentFile;
			}
			InputStream is = null;
			BufferedInputStream bis = null;

			byte[] cache = new byte[1024];
			String pathName = "";
			for (File file : files) {
				if (file.isDirectory()) {
					pathName = basePath + File.separator + file.getName()
							+ File.separator;
					// The directory entry name ends in a separator, which zip readers treat as a
					// folder. The files inside are then written under the same prefix by the
					// recursive call.
					zos.putNextEntry(new ZipEntry(pathName));
					compress(file, basePath + File.separator + file.getName(),
							zos,excludeName,suffixName);
				} else {
					// Skipping these keeps the crash library and non-.so files out of the archive.
					// The filter matches the one statisticsCount uses, so a zip is only made when
					// something will go into it.
					if(file.getName().equals(excludeName) || !file.getName().endsWith(suffixName))continue;
					pathName = basePath + File.separator + file.getName();
					is = new FileInputStream(file);
					bis = new BufferedInputStream(is);
					try {
						zos.putNextEntry(new ZipEntry(pathName));
						int nRead = 0;
						while ((nRead = bis.read(cache, 0, 1024)) != -1) {
							zos.write(cache, 0, nRead);
						}
					} finally {
						bis.close();
						is.close();
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// 统计.so个数
	private int statisticsCount(String path,String excludeName,String suffixName) {
		int size = 0;
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					if (f.isDirectory()) {
						size+=statisticsCount(f.getAbsolutePath(),excludeName,suffixName);
					} else {
						if(!f.getName().equals(excludeName) && (f.getName().endsWith(suffixName))){
							size++;
						}	
					}
				}
			} else if (file.isFile()) {
				if(!file.getName().equals(excludeName) && file.getName().endsWith(suffixName)){
					size++;
				}	
			}
		}
		return size;
	}
	
	// 是否含有CloudwiseCrash.so
	private boolean hasNDK(String path,String ndkName) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					if (f.isDirectory()) {
						boolean found = hasNDK(f.getAbsolutePath(),ndkName);
						if(found){
							return true;
						} 
					} else {
						if(f.isFile()){
							if(f.getName().equals(ndkName)){
								return true;
							}
						}
					}
				}
			}
		}else{
			if(file.isFile()){
				if(file.getName().equals(ndkName)){
					return true;
				}
			}
		}
		return false;
	}
	

	// 遍历文件夹
	private String traverseFolders(String path,String dirName) {
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();
			// An empty directory returns null straight away, so the caller's checks see no lib
			// folder.
			if (files.length == 0) {
				return null;
			} else {
				for (File f : files) {
					if (f.isDirectory()) {
						if (f.getName().equals(dirName)) {
							return f.getAbsolutePath();
						} else {
							String ret =traverseFolders(f.getAbsolutePath(),dirName);
							if(ret!=null){
								return ret;
							}
						}
					}
				}
			}
		}
		return null;
	}

}
