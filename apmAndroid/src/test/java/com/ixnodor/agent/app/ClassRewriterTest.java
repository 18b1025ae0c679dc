package com.ixnodor.agent.app;

import com.ixnodor.agent.plugin.dsl.IxnodorExtension;
import com.ixnodor.agent.plugin.transformation.IncrementalStateVerifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClassRewriterTest {

    private static final IncrementalStateVerifier ALL = new IncrementalStateVerifier() {
        @Override
        public boolean verify(String className, List<String> sensorKeys) {
            return true;
        }
    };

    private static byte[] rewrite(String className, IxnodorExtension extension) throws Exception {
        return ClassRewriter.rewriteBytes(null, className.replace('.', '/') + ".class", AppClasses.bytes(className), extension, ALL);
    }

    @Test
    public void eachPassInsertsItsCallsAndTheClassesStillVerify() throws Exception {
        Map<String, String[]> expected = new LinkedHashMap<>();
        expected.put("demo.MainActivity", new String[]{"com/ixnodor/agent/app/mobile/view/EventProcessor",
                "com/ixnodor/agent/app/mobile/delegate/CWWebView", "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient",
                "com/ixnodor/agent/app/mobile/delegate/CWWebViewUtil"});
        expected.put("demo.App", new String[]{"com/ixnodor/agent/app/mobile/app/AppProcessor"});
        expected.put("demo.Work", new String[]{"com/ixnodor/agent/app/mobile/thread/ThreadProcessor",
                "com/ixnodor/agent/app/mobile/socket/SocketProcessor", "com/ixnodor/agent/app/mobile/sqlite/SQLiteProcessor",
                "com/ixnodor/agent/app/mobile/bitmap/BitmapProcessor", "com/ixnodor/agent/app/mobile/json/JSONObjectProcessor",
                "mobile/http/okhttp3/Okhttp3Processor"});
        // an abstract run() keeps no code
        expected.put("demo.Task", new String[]{});
        Map<String, byte[]> rewritten = new HashMap<>();
        for (Map.Entry<String, String[]> e : expected.entrySet()) {
            byte[] out = rewrite(e.getKey(), new IxnodorExtension(null));
            for (String owner : e.getValue()) {
                assertTrue(e.getKey() + " calls " + owner, AppClasses.calls(out, owner));
            }
            rewritten.put(e.getKey(), out);
        }
        AppClasses.load(rewritten);
    }

    @Test
    public void filtersAndModuleSwitchesLeaveClassesAlone() throws Exception {
        IxnodorExtension all = new IxnodorExtension(null);
        assertArrayEquals(AppClasses.bytes("com.umeng.demo.Skipped"), rewrite("com.umeng.demo.Skipped", all));

        IxnodorExtension filtered = new IxnodorExtension(null);
        filtered.excludePackage(p -> p.filterPackage(new ArrayList<>(Arrays.asList("demo."))));
        assertArrayEquals(AppClasses.bytes("demo.Work"), rewrite("demo.Work", filtered));

        IxnodorExtension included = new IxnodorExtension(null);
        included.excludePackage(p -> p.includePackage(new ArrayList<>(Arrays.asList("com.other"))));
        assertArrayEquals(AppClasses.bytes("demo.Work"), rewrite("demo.Work", included));

        IxnodorExtension click = new IxnodorExtension(null);
        click.setInjectModule("click | json");
        byte[] work = rewrite("demo.Work", click);
        assertTrue(AppClasses.calls(work, "JSONObjectProcessor"));
        assertFalse(AppClasses.calls(work, "ThreadProcessor"));
        assertFalse(AppClasses.calls(work, "SocketProcessor"));
    }
}
