/*
 * Instruments compiled Android classes by passing their bytes through a chain of ASM visitors.
 * rewriteBytes turns a build path into a dotted class name and skips classes matched by the
 * built-in lists, the extension's package settings or the verifier. It then runs a checkout pass
 * and one read-write pass per enabled module, each pass reading the bytes the previous one wrote.
 * The second overload builds a default extension and verifier and delegates to the first, so both
 * entries share one pipeline.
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
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;
import com.ixnodor.agent.plugin.transformation.IncrementalStateVerifier;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ClassRewriter {


    /**
     * Matched with contains, so an entry hits anywhere in the dotted name, not only at its start:
     * "com.umeng" also matches "org.com.umeng.Bar". Classes hit here are returned untouched,
     * before any visitor runs.
     */
    private static String[] pkgFilters = {
            "com.ixnodor.agent.app",
            "jpush.",
            "com.igexin.",
            "io.bugtags.",
            "com.bugtags.",
            "com.tencent.tinker.",
            "com.growingio.android.sdk.",
            "com.androidquery.",
            "com.bytedance.sdk.openadsdk.",
            "com.samsung.android.sdk.",
            "com.facebook.jni.NativeRunnable",
            "com.facebook.react.bridge.queue.NativeRunnable",
            "com.ss.android.crash",
            "com.umeng",
            "cn.xiaoneng",
            "org.fusesource",
            "com.google.android.exoplayer",
            "com.inuker.bluetooth.library.utils",
            "com.shizhefei.view.largeimage",
            "com.faceunity",
            "com.zipow",
            "org.webrtc.voiceengine",
            "us.zoom.",
            "com.revolverobotics.kubisdk",
            "a.a.a.a",
            "io.agora",
            "com.huawei.",
            "module-info",
            "com.bangcle.",
            "com.coralline.",
            "com.baidu.",
            "vi.com.gdi.bgl.android.",
            "com.iflytek.cloud.",
            "com.tencent.",
            "c.t.m.g.",
            "com.bairong.mobile.",
            "com.netease.",
            "com.meizu.cloud."
    };

    /**
     * Unlike pkgFilters, these must match at the start, so com.example.android.Foo is not excluded
     * by the "android." entry.
     */
    private static String[] startWithFilters = {
            "android.",
            "androidx."
    };


    /**
     * Returns true when the class should be skipped; a single match in either list is enough.
     */
    private static boolean isFilter(String className) {
        try {
            // A null name counts as not filtered, and any exception also falls back to false, so
            // errors here let the class be instrumented rather than skipped.
            if (className == null) {
                return false;
            }
            for (int i = 0; i < startWithFilters.length; i++) {
                if (className.startsWith(startWithFilters[i])) {
                    return true;
                }
            }
            for (int i = 0; i < pkgFilters.length; i++) {
                if (className.contains(pkgFilters[i])) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] rewriteBytes(URLClassLoader ucl, String filename, byte[] classfileBuffer, IxnodorExtension extension,
                                      IncrementalStateVerifier verifier) throws Exception {
        // Normalising to forward slashes first lets the "/./" search and the later replacements
        // deal with one separator style.
        filename = filename.replace("\\", "/");
        // A "/./" marker splits a root directory from the class-relative path, and only the part
        // after it is kept. It must sit past index zero, so a path starting with "/./" keeps its
        // full text. Example: "out/classes/./com/app/Main.class" becomes "com/app/Main.class".
        int first = filename.indexOf("/./");
        if (first > 0) {
            String modelDir = filename.substring(0, first);
            filename = filename.substring(first + 3);
        }

        // Continuing the example, ".class" is removed and slashes become dots, giving
        // "com.app.Main". The leading slash is dropped first so the name cannot begin with a dot.
        String className = filename.replace(".class", "");
        if (className.startsWith("/") || className.startsWith("\\")) {
            className = className.substring(1);
        }

        className = className.replace("\\", ".");
        className = className.replace("/", ".");

        if (isFilter(className)) {
            CLog.i("Be Filtered out Class Name : ----------> %s", true, className);
            return classfileBuffer;
        }
        // Second filter layer, using the build's own exclude and include package lists from the
        // extension.
        if (StringUtil.isFilter(className, extension.getExcludePackage().getFilterPackage(), extension.getExcludePackage().getIncludePackage())) {
            CLog.i("Be Filtered out Class Name : ----------> %s", true, className);
            return classfileBuffer;
        }

        // A false answer from the verifier returns the original bytes, before any visitor has run.
        if(!verifier.verify(className, new ArrayList<>())){
            return classfileBuffer;
        }
        ClassWriter cw = null;
        ClassVisitor cca;
        ClassReader cr = null;

        // COMPUTE_MAXS makes ASM recompute max stack and local sizes, so visitors that add
        // instructions need not track them; stack map frames are not recomputed.
        cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        AdapterCheckout aco = new AdapterCheckout(cw, ucl);
        cca = aco;
        cr = new ClassReader(classfileBuffer);
        cr.accept(cca, 0);
        // The checkout pass output replaces the buffer before the filter check, so a class it
        // flags is returned as written by this pass, not as the input bytes.
        classfileBuffer = cw.toByteArray();
        if (aco.isFiltered()) {
            CLog.i("Be Filtered out Class Name : ----------> %s", className);
            return classfileBuffer;
        }
        CLog.i(" ---------- Class Name : ----------> %s", className);
        ClassVisitor ca = null;
        // Each enabled module runs as its own full read-write pass over the bytes left by the
        // previous one, in this fixed order: HTTP, CLICK, SOCKET, H5, OKHTTP, THREAD, BITMAP,
        // JSON, SQL, APPLICATION. Reordering changes which visitor sees code injected by earlier
        // ones.
        if (extension.isModuleInject("HTTP")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterHttp(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }

        if (extension.isModuleInject("CLICK")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterListener(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }


        if (extension.isModuleInject("SOCKET")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterSocket(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }

        if (extension.isModuleInject("H5")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterWebView(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }

        if (extension.isModuleInject("OKHTTP")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterOkhttp(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }


        if (extension.isModuleInject("THREAD")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterThread(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }

        if (extension.isModuleInject("BITMAP")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterBitmap(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }

        if (extension.isModuleInject("JSON")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterJson(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }

        if (extension.isModuleInject("SQL")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterSQLiteDatabase(cw, ucl);
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }

        // Only this adapter also receives the main activity name from the extension.
        if (extension.isModuleInject("APPLICATION")) {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ca = new AdapterApplication(cw, ucl, extension.getMainActivity());
            cr = new ClassReader(classfileBuffer);
            cr.accept(ca, 0);
            classfileBuffer = cw.toByteArray();
        }
        // With no module enabled, this is just the checkout pass output.
        return classfileBuffer;
    }

    /**
     * The Ant, Eclipse and Maven builds' entry (InjectManager.agentInject): every module is on,
     * with no package lists and no incremental state.
     */
    public static byte[] rewriteBytes(URLClassLoader ucl, String filename,
            byte[] classfileBuffer, boolean logDebug, String mainActivity)
            throws Exception {
        // Set through a static CLog call before delegating, so the log calls in the shared
        // pipeline follow this flag.
        CLog.setLogDebug(logDebug);
        IxnodorExtension extension = new IxnodorExtension(null);
        extension.mainActivity(mainActivity);
        // The anonymous verifier accepts every class name, so on this path only the package
        // filters and the checkout pass can stop instrumentation.
        return rewriteBytes(ucl, filename, classfileBuffer, extension, new IncrementalStateVerifier() {
            @Override
            public boolean verify(String className, List<String> sensorKeys) {
                return true;
            }
        });
    }
}
