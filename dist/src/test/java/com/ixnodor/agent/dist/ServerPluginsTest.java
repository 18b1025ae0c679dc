package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The plugins on the server side of a web request (Tomcat with JS injection, Spring API URL,
 * Apusic, business packages), each run in a child JVM under the agent with the native stand-in;
 * the tests read what reached the natives (and, for Apusic, the trace record the app prints).
 */
public class ServerPluginsTest {

    private static final String HEADER = "header=JAVA:1:5:77:88:trace-abc:99:span-1";

    /** Runs WebApps with the arguments; arguments holding "=" (but no header) are setting lines. */
    private static AgentRun web(String... args) throws Exception {
        List<String> appArgs = new ArrayList<>();
        List<String> conf = new ArrayList<>();
        for (String a : args) {
            (a.contains("=") && !a.startsWith("header=") && !a.startsWith("/") ? conf : appArgs).add(a);
        }
        if (appArgs.isEmpty() || !"apusic".equals(appArgs.get(0))) {
            appArgs.add(0, "tomcat");
        }
        AgentRun run = new AgentRun(WebApps.class, appArgs.toArray(new String[0])).nativeAgent()
                .jvm("--add-opens=java.base/java.net=ALL-UNNAMED"); // JS injection opens the container loader
        for (String line : conf) {
            run.conf(line);
        }
        assertEquals(run.output(), 0, run.run(90));
        return run;
    }

    private static List<String> calls(AgentRun run, String name) throws Exception {
        return run.nativeLog().stream().filter(l -> l.startsWith(name + " ")).collect(Collectors.toList());
    }

    private static String response(AgentRun run, String path) {
        for (String line : run.output().split("\n")) {
            if (line.startsWith("RESPONSE " + path + " ")) {
                return line.substring(("RESPONSE " + path + " ").length());
            }
        }
        throw new AssertionError("no response for " + path + " in\n" + run.output());
    }

    @Test
    public void tomcatReportsEachRequestAndTakesOverAnIncomingTrace() throws Exception {
        AgentRun run = web("/data.json?item=tea", HEADER, "/page.html?item=tea");
        List<String> entries = calls(run, "PluginNative.setTomcatPluginInfo");
        assertEquals(run.nativeLog().toString(), 2, entries.size());
        assertTrue(entries.get(0), entries.get(0).matches(
                "\\S+ /data.json 127.0.0.1 \\d+ \\d+ GET 127.0.0.1 \\S+ -?\\d+ \\S* \\d+ -1 -1 -1 \\S*"));
        assertFalse(entries.get(0), entries.get(0).contains("trace-abc"));
        assertTrue(entries.get(1), entries.get(1).startsWith("PluginNative.setTomcatPluginInfo /page.html "));
        assertTrue(entries.get(1), entries.get(1).endsWith(" GET 127.0.0.1 trace-abc "
                + entries.get(1).split(" ")[8] + " JAVA 1 77 88 99 span-1"));
        assertTrue(run.nativeLog().toString(), calls(run, "PluginNative.setRespCode").contains("PluginNative.setRespCode 203"));
        assertTrue(run.nativeLog().toString(), calls(run, "PluginNative.setParameters").stream().anyMatch(l -> l.contains("[tea]")));
        // injection is off by default: the page is served as written
        assertEquals("203 [<html><body><p>shop tea</p></body></html>] IXNODOR_TRACE=null", response(run, "/page.html?item=tea"));
    }

    @Test
    public void sdkCallerThatDoesNotSampleIsToldSoInTheResponse() throws Exception {
        AgentRun run = web("header=SDK:0:5:77:88:trace-sdk:99:span-1", "/data.json");
        assertTrue(response(run, "/data.json"), response(run, "/data.json").endsWith(" IXNODOR_TRACE=true"));
    }

    @Test
    public void jsIsInjectedIntoHtmlPagesAtTheConfiguredPosition() throws Exception {
        AgentRun run = web("js=tomcat9", "jsEnvAdd=http://127.0.0.1/probe.js", "js.inject.position=body",
                "/page.html?item=tea", "/page/gifts?item=tea", "/data.json?item=tea", "/page.html?split=1");
        for (String path : new String[] {"/page.html?item=tea", "/page/gifts?item=tea"}) {
            String page = response(run, path);
            assertTrue(page, page.matches("203 \\[<html><body><p>shop tea</p></body><script>var ixnodor = \"JAVA:[^\"]+\"</script>"
                    + "<script src=\"http://127.0.0.1/probe.js\\?account_id=[^\"]*\"></script></html>\\] .*"));
        }
        assertTrue(response(run, "/data.json?item=tea").startsWith("200 [{\"item\":\"tea\"}] "));
        // a two-byte character that two writes of the page's stream split arrives whole
        assertTrue(response(run, "/page.html?split=1"), response(run, "/page.html?split=1")
                .matches("200 \\[<html><body><p>th\u00e9</p></body><script>.*</script></html>\\] .*"));
        // the JBoss setting resets the Content-Length to the bytes written, so a two-byte character keeps the page whole
        run = web("js=jboss7", "jsEnvAdd=http://127.0.0.1/probe.js", "js.inject.position=body", "/page.html?item=th%C3%A9");
        assertTrue(response(run, "/page.html?item=th%C3%A9"), response(run, "/page.html?item=th%C3%A9")
                .matches("203 \\[<html><body><p>shop th[^<]+</p></body><script>.*</script></html>\\] .*"));
    }

    @Test
    public void springMvcReportsTheMappingPattern() throws Exception {
        AgentRun run = web("/orders/7");
        assertEquals("order 7", response(run, "/orders/7").replaceAll("^200 \\[(.*)\\] .*", "$1"));
        assertEquals(Arrays.asList("PluginNative.setApiUrlPluginInfo /orders/{id}"), calls(run, "PluginNative.setApiUrlPluginInfo"));
    }

    @Test
    public void apusicEntryPutsTheRequestAndItsResponseIntoTheTraceRecord() throws Exception {
        AgentRun run = web("apusic");
        String record = run.output().replaceAll("(?s).*\nTRACES ([^\n]*)\n.*", "$1");
        for (String attr : new String[] {"uri\":\"/shop/cart.html\"", "http_method\":\"GET\"", "client_ip\":\"10.1.2.3\"",
                "sn\":\"shop.example\"", "sport\":8081", "local_port\":8081", "service_type\":\"APPLICATION\"",
                "service_name\":\"APUSIC\"", "oper_type\":\"PROVIDER\"", "t_name\":\"main\"", "http_code\":202",
                "trace_id\":\"trace-abc\"", "type_from\":\"JAVA\"", "sampling\":1", "app_id_from\":77", "instance_id_from\":88", "called_id\":99",
                "span_id_from\":\"span-1\"", "app_name\":\"", "app_id\":", "instance_id\":", "sip\":", "t_id\":",
                "parameters\":[{", "name\":\"item\"", "values\":[\"tea\"]"}) {
            assertTrue(attr + " in " + record, record.contains("\"" + attr));
        }
        // the trace node's response code is the http_code attribute of its trace record
        assertTrue(run.nativeLog().toString(), calls(run, "TraceNative.setNodeReturn").get(0).endsWith(" 202"));
        assertTrue(run.nativeLog().toString(), calls(run, "PluginNative.setRespCode").contains("PluginNative.setRespCode 202"));
        assertTrue(run.nativeLog().toString(), calls(run, "PluginNative.setParameters").stream().anyMatch(l -> l.contains("[tea]")));
    }

    @Test
    public void autoModeTracesTheScannedBusinessPackage() throws Exception {
        AgentRun run = web("tracer.stack.mode=1", "/orders/7");
        assertTrue(run.nativeLog().toString(), nodesPerTrace(run).containsValue(2));
        assertTrue(symbols(run).contains("com.example.shop.OrderController"));
    }

    @Test
    public void businessPackagesStayUntracedOutsideTheAutoModes() throws Exception {
        AgentRun run = web("tracer.stack.mode=0", "/orders/7");
        assertFalse(run.nativeLog().toString(), nodesPerTrace(run).containsValue(2));
        assertFalse(symbols(run).contains("com.example.shop.OrderController"));
    }

    /** setNodeEnter calls per trace id. */
    private static Map<String, Integer> nodesPerTrace(AgentRun run) throws Exception {
        Map<String, Integer> nodes = new HashMap<>();
        for (String l : calls(run, "TraceNative.setNodeEnter")) {
            nodes.merge(l.split(" ")[1], 1, Integer::sum);
        }
        return nodes;
    }

    private static String symbols(AgentRun run) throws Exception {
        return calls(run, "CommonNative.setSymbolIdToMap").toString();
    }
}
