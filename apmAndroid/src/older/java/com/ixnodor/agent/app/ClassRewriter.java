/*
 * Rewrites one compiled class by running its bytes through a chain of ASM passes; each pass reads
 * the previous pass's output and writes a new array. A class is skipped first by a name taken from
 * its file path, then by the internal name that AdapterCheckout reads from the bytecode. A class
 * skipped by the path name comes back as the input, and one skipped by the internal name comes
 * back as the checkout pass's output. The rest go through ten adapter passes in a fixed order,
 * from AdapterHttp to AdapterApplication.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.app.bitmap.AdapterBitmap;
import com.ixnodor.agent.app.event.AdapterListener;
import com.ixnodor.agent.app.h5.AdapterWebView;
import com.ixnodor.agent.app.http.AdapterHttp;
import com.ixnodor.agent.app.http.AdapterOkhttp;
import com.ixnodor.agent.app.json.AdapterJson;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.socket.AdapterSocket;
import com.ixnodor.agent.app.sqlite.AdapterSQLiteDatabase;
import com.ixnodor.agent.app.thread.AdapterThread;
import com.ixnodor.agent.app.view.AdapterApplication;
import com.ixnodor.agent.deps.asm.ClassReader;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.ClassWriter;

import java.net.URLClassLoader;

public class ClassRewriter {
	// 根据名称过滤的包名
	private static String[] pkgFilters = new String[] { "com/ixnodor/agent/app",
			"jpush/", 
			"com/igexin/",
			"io/bugtags/",
			"com/bugtags/",
			"com/tencent/tinker/",
			"com/growingio/android/sdk/",
			"com/androidquery/",
			"com/bytedance/sdk/openadsdk/",
			"com/samsung/android/sdk/",
			"com/facebook/jni/NativeRunnable",
			"com/facebook/react/bridge/queue/NativeRunnable",
			"com/ss/android/crash",
			"com/umeng",
			"cn/xiaoneng",
			"org/fusesource",
			"com/google/android/exoplayer",
			"com/inuker/bluetooth/library/utils",
			"com/shizhefei/view/largeimage",
			"com/tencent/jp",
			"com/tencent/tpns",
			"com/tencent/bigdata",
			"com/tencent/android",
			"com/faceunity",
			"com/zipow",
			"org/webrtc/voiceengine",
			"us/zoom/", 
			"com/revolverobotics/kubisdk",
			"a/a/a/a",
			"io/agora",
			"com/huawei/"};
	// 根据以xxx开头的路径名
	private static String[] startWithFilters = new String[] {
			"android/",
			"androidx/" 
			};

	/**
	 * Prefix entries are tested first, then package entries anywhere in the name, so 'jpush/' also
	 * excludes 'cn/jpush/x/Y'. A null name is never filtered, and the name must already use '/'
	 * separators.
	 */
	private static boolean isFilter(String className) {
		try {
			if (className == null) {
				return false;
			}

			// 开头的名称这种过滤
			for (int i = 0; i < startWithFilters.length; i++) {
				if (className.startsWith(startWithFilters[i])) {
					return true;
				}
			}

			// 包含包名的过滤
			for (int i = 0; i < pkgFilters.length; i++) {
				if (className.indexOf(pkgFilters[i]) >= 0) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
		}

		return false;
	}

	public static byte[] rewriteBytes(URLClassLoader ucl, String filename,
			byte[] classfileBuffer, boolean logDebug, String mainActivity)
			throws Exception {
		CLog.setLogDebug(logDebug);

		// Cuts everything up to a '/./' marker after mapping backslashes:
		// 'build/classes/./com/foo/Bar.class' becomes 'com/foo/Bar.class'. Only a marker after
		// index 0 is cut.
		filename = filename.replace("\\", "/");
		int first = filename.indexOf("/./");

		if (first > 0) {
			String head = filename.substring(0, first);
			filename = filename.substring(first + 3);
		}

		// Every '.class' occurrence is removed, giving an internal name like 'com/foo/Bar' for the
		// name filter.
		String className = filename.replace(".class", "");

		if (className.startsWith("/") || className.startsWith("\\")) {
			className = className.substring(1);
		}
		className = className.replace("\\", "/");

		if (ClassRewriter.isFilter(className)) {
			CLog.i("Be Filtered out Class Name : ----------> %s", className);
			return classfileBuffer;
		}

		ClassWriter cw = null;
		ClassReader cr = null;
		// 检出
		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		ClassVisitor tca = new AdapterCheckout(cw, ucl);
		ClassVisitor cv = tca;
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);

		classfileBuffer = cw.toByteArray();

		// Checkout 是另外一个对象
		if (((AdapterCheckout) tca).isFiltered()) {
			CLog.i("Be Filtered out Class Name : ----------> %s", className);
			return classfileBuffer;
		}

		CLog.i(" ---------- Class Name : ----------> %s", className);
		// From here each pass parses the previous pass's output, so edits build up and the order
		// decides which inserted code later adapters see.
		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterHttp(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);

		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterListener(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);

		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterSocket(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);

		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterWebView(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);

		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterOkhttp(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);

		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterThread(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);
		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterBitmap(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);
		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterJson(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);
		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cv = new AdapterSQLiteDatabase(cw, ucl);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);
		classfileBuffer = cw.toByteArray();

		cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		// Only this last pass also receives mainActivity.
		cv = new AdapterApplication(cw, ucl, mainActivity);
		cr = new ClassReader(classfileBuffer);
		cr.accept(cv, 0);
		classfileBuffer = cw.toByteArray();

		return classfileBuffer;
	}
}
