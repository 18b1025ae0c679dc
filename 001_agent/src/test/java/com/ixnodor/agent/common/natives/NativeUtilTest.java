package com.ixnodor.agent.common.natives;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class NativeUtilTest {

    @After
    public void tearDown() {
        NativeUtil.shutdown();
    }

    @Test
    public void fallsBackToTheDummiesWhenTheLibraryIsNotLinked() {
        NativeUtil.init(false);
        assertDummies();
        // a call the application's code makes must not fail for want of the library
        NativeUtil.getPluginNativeImpl().setRespCode(200);
        NativeUtil.getTraceNativeImpl().initAgent();
        NativeUtil.getCommonNativeImpl().printInfoLog("x");
    }

    @Test
    public void disabledNativeMethodsGiveTheDummies() {
        NativeUtil.init(true);
        assertDummies();
    }

    private static void assertDummies() {
        assertTrue(NativeUtil.getTraceNativeImpl() instanceof TraceNativeDummy);
        assertTrue(NativeUtil.getCommonNativeImpl() instanceof CommonNativeDummy);
        assertTrue(NativeUtil.getPluginNativeImpl() instanceof PluginNativeDummy);
        assertTrue(NativeUtil.pluginNativeImpl instanceof PluginNativeDummy);
    }
}
