package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

/** Outbound HTTP calls made inside a traced request carry the trace header and reach setHttpClientPluginInfo. */
public class HttpClientPluginTest {

    /** A Tomcat servlet that calls a JDK HTTP server with httpclient 4.x and commons-httpclient 3.1; the server prints the header it got. */
    public static class App {
        public static void main(String[] args) throws Exception {
            HttpServer back = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            back.createContext("/", exchange -> {
                System.out.println("back " + exchange.getLocalAddress().getPort() + " " + exchange.getRequestURI().getPath()
                        + " IXNODOR=" + exchange.getRequestHeaders().getFirst("IXNODOR"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            back.start();
            String backUrl = "http://127.0.0.1:" + back.getAddress().getPort();

            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "tomcat-" + ProcessHandle.current().pid()).getPath());
            tomcat.setPort(0);
            tomcat.getConnector();
            Context ctx = tomcat.addContext("", null);
            Tomcat.addServlet(ctx, "front", new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                    try (CloseableHttpClient client = HttpClients.createDefault()) {
                        client.execute(new HttpGet(backUrl + "/four")).close();
                    }
                    GetMethod get = new GetMethod(backUrl + "/three");
                    new org.apache.commons.httpclient.HttpClient().executeMethod(get);
                    get.releaseConnection();
                    resp.getWriter().print("done");
                }
            });
            ctx.addServletMappingDecoded("/front", "front");
            tomcat.start();
            try (InputStream in = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/front").openStream()) {
                System.out.println("front " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            tomcat.stop();
            back.stop(0);
        }
    }

    @Test
    public void outboundCallsCarryTheHeaderAndReachTheNatives() throws Exception {
        AgentRun run = new AgentRun(App.class).nativeAgent();
        assertEquals(run.output(), 0, run.run(120));
        String out = run.output();
        assertTrue(out, out.contains("front done"));
        String port = out.substring(out.indexOf("back ") + 5).split(" ")[0];
        List<String> calls = run.nativeLog().stream().filter(l -> l.contains("setHttpClientPluginInfo")).collect(Collectors.toList());
        for (String path : new String[]{"/four", "/three"}) {
            String line = "back " + port + " " + path + " IXNODOR=JAVA:";
            assertTrue(out, out.contains(line));
            // the header's last field is the span id handed to the natives
            String header = out.substring(out.indexOf(line)).split("\n")[0];
            String spanId = header.substring(header.lastIndexOf(':') + 1);
            assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.contains("127.0.0.1 " + port + " http " + path + " ")
                    && l.endsWith(" " + spanId)));
        }
    }
}
