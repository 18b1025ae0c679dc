package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.common.tracedata.SymbolRegistry;
import com.ixnodor.agent.spy.IxnodorSpy;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InterceptEngineTest {
    private final InterceptMatcherSet includes = new InterceptMatcherSet();
    private final SymbolRegistry symbols = new SymbolRegistry();
    private final Tracer tracer = new Tracer(includes, symbols);
    private final AgentClassTransformer transformer = new AgentClassTransformer(symbols, tracer, null, null);
    private final InterceptLib spy = new InterceptLib(transformer, null);
    private final List<Map<String, Object>> seen = new ArrayList<Map<String, Object>>();

    @After
    public void tearDown() {
        IxnodorSpy.setIxnodorSpy(null);
    }

    @Test
    public void matchersSelectByNamePatternAccessReturnAndArguments() {
        String desc = "(JILjava/lang/String;)Ljava/util/List;";
        assertTrue(spy.byMethod("a.B", "execut*").matchMethod(Modifier.PUBLIC, "executeQuery", desc, null));
        assertFalse(spy.byMethod("a.B", "execut*").matchMethod(Modifier.PUBLIC, "close", desc, null));
        assertFalse(spy.byMethod(Modifier.PROTECTED, "a.B", "run", null).matchMethod(Modifier.PUBLIC, "run", desc, null));
        assertTrue(spy.byMethod(0, "a.B", "run", "java.util.List", "long", "int", "java.lang.String").matchMethod(0, "run", desc, null));
        assertFalse(spy.byMethod(0, "a.B", "run", "int").matchMethod(0, "run", desc, null));
        assertFalse(spy.byAccurateMethod(0, "a.B", "run", null).matchMethod(0, "run", desc, null));
        assertTrue(spy.byAccurateMethod(0, "a.B", "run", null).matchMethod(0, "run", "()V", null));
        assertFalse(spy.byMethod(0, "a.B", null, null).noConstructors().matchMethod(0, "<init>", "()V", null));
        assertFalse(spy.byMethod("a.B", "*").noCommons().matchMethod(0, "toString", "()Ljava/lang/String;", null));
        assertTrue(spy.byMethodAnnotation("a.B", "x.Timed").matchMethod(0, "run", "()V", Collections.singleton("Lx/Timed;")));
        assertTrue(spy.byInterfaceAndMethod(0, "x.Api", "run", null).matchClass("a.Impl", Arrays.asList("a.Base", "x.Api")));
        assertFalse(spy.byMethod("x.Api", "run").matchClass("a.Impl", Arrays.asList("a.Base", "x.Api")));
        // user rules rebuild their matchers on every pull: equal values must count as the same matcher
        assertEquals(spy.byMethod(0, "a.B", "run", null, "int"), spy.byMethod(0, "a.B", "run", null, "int"));
        includes.add(spy.byMethod("a.B", "run"));
        includes.add(spy.byMethod("a.B", "run"));
        assertEquals(1, includes.getMatchers().size());
        assertTrue(includes.pluginClassMatch("a.B", 1));
        tracer.exclude("weblogic.app.**", "weblogic.j2ee.Manager/loadClass", "weblogic.tx.Help**/get*");
        assertTrue(tracer.isExcluded("weblogic.app.X", "run"));
        assertTrue(tracer.isExcluded("weblogic.j2ee.Manager", "loadClass"));
        assertFalse(tracer.isExcluded("weblogic.j2ee.Manager", "run"));
        assertTrue(tracer.isExcluded("weblogic.tx.Helper", "getName"));
        assertFalse(tracer.isExcluded("weblogic.tx.Helper", "setName"));
    }

    @Test
    public void instrumentedMethodsRunTheStagesWithTheFetchedValues() throws Exception {
        includes.add(spy.byMethod("sample.Orders", "*"));
        spy.add(spy.instrument("ORDERS")
                .onEnter(spy.fetchArg("THIS", 0), spy.fetchArg("A1", 1), spy.fetchArg("A9", 9), record("enter"),
                        spy.subchain(stop()), record("enter2"))
                .onReturn(spy.fetchRetVal("RET"), new com.ixnodor.agent.core.intercept.plugins.TimeDiffProcessor("T1", "T2", "T"),
                        record("return"), stop(), record("never"))
                .onSubmit(record("submit"))
                .include(spy.byMethod(0, "sample.Orders", null, null).noConstructors()));
        IxnodorSpy.setIxnodorSpy(new IxnodorSubmitter(new DispatchingSubmitter(transformer), tracer, null));
        Class<?> orders = load("sample.Orders");
        Object o = orders.getConstructor(String.class).newInstance("north");

        assertEquals(6L, orders.getMethod("total", long.class, int.class, double.class).invoke(null, 1L, 2, 3.5));
        Map<String, Object> enter = seen.get(0);
        assertEquals(Arrays.asList("enter", 1L, 2, 1), Arrays.asList(enter.get("stage"), enter.get("THIS"), enter.get("A1"), enter.get("IS_STATIC_METHOD")));
        assertTrue(enter.containsKey("A9") && enter.get("A9") == null);
        assertEquals(Arrays.asList("enter", "enter2", "return"), stages());
        assertEquals(6L, seen.get(2).get("RET"));
        assertTrue(seen.get(2).get("T") instanceof Long);

        seen.clear();
        assertEquals(Collections.singleton("north"), orders.getMethod("pick", int.class, String.class).invoke(o, 5, "x"));
        assertEquals(o, seen.get(0).get("THIS"));
        assertEquals(0, seen.get(0).get("IS_STATIC_METHOD"));

        seen.clear();
        try {
            orders.getMethod("cancel", String.class).invoke(o, "late");
            fail();
        } catch (InvocationTargetException e) {
            assertEquals("late", e.getCause().getMessage());
        }
        assertEquals(Arrays.asList("enter", "enter2", "submit"), stages());
        assertEquals("java.lang.IllegalArgumentException: late", seen.get(2).get("ERR"));
        assertNull(tracer.getTopRecord());
    }

    @Test
    public void bootstrapClassesAreInstrumentedOnlyWhereNamed() throws Exception {
        String pool = "java/util/concurrent/ThreadPoolExecutor";
        byte[] code = bytes(ClassLoader.getSystemResourceAsStream(pool + ".class"));
        spy.add(spy.instrument("EXECUTORS").onReturn(spy.fetchArg("THIS", 0))
                .include(spy.byInterfaceAndMethod(0, "java.util.concurrent.Executor", "<init>", null)));
        assertNull(transformer.transform(null, pool, null, null, code));
        spy.add(spy.instrument("POOLS").onReturn(spy.fetchArg("THIS", 0))
                .include(spy.byMethod(0, "java.util.concurrent.ThreadPoolExecutor", "<init>", null)));
        // frames computed from the super types read through the system resources
        assertTrue(transformer.transform(null, pool, null, null, code) != null);
    }

    private List<Object> stages() {
        List<Object> stages = new ArrayList<Object>();
        for (Map<String, Object> rec : seen) {
            stages.add(rec.get("stage"));
        }
        return stages;
    }

    private InterceptProcessor record(final String stage) {
        return new InterceptProcessor() {
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                Map<String, Object> copy = new HashMap<String, Object>(rec);
                copy.put("stage", stage);
                seen.add(copy);
                return rec;
            }
        };
    }

    private static InterceptProcessor stop() {
        return new InterceptProcessor() {
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                return null;
            }
        };
    }

    /** Loads the class in a fresh loader through the transformer, as the JVM does. */
    private Class<?> load(final String name) throws Exception {
        return new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                try {
                    byte[] code = transformer.transform(this, n.replace('.', '/'), null, null,
                            bytes(getParent().getResourceAsStream(n.replace('.', '/') + ".class")));
                    assertTrue("not transformed", code != null);
                    return defineClass(n, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        }.loadClass(name);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }
}
