package com.ixnodor.agent.dist;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.apusic.web.container.WebContainer;

/**
 * The web applications of the server-side plugin tests, run in a child JVM under the agent.
 * <pre>
 * tomcat [header=IXNODOR-value] path...   embedded Tomcat: pages (*.html, *.json, /page/*; ?split streams one) and Spring MVC
 *                                         (com.example.shop, on /), each path requested once
 * apusic                                  the Apusic stand-in's WebContainer.invoke, called once; prints
 *                                         "TRACES " and the trace records (AgentRun.traceRecords)
 * </pre>
 * Tomcat runs in its own URL class loader, as in a Tomcat installation, whose container classes
 * come from such a loader (JS injection adds the plugin jar to it: on JDK 9+ that takes
 * --add-opens java.base/java.net=ALL-UNNAMED). Each response is printed as "RESPONSE path status [body] IXNODOR_TRACE=value".
 */
public class WebApps {

    public static void main(String[] args) throws Exception {
        if ("apusic".equals(args[0])) {
            apusic();
            return;
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader container = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(container);
        container.loadClass(WebApps.class.getName()).getMethod("tomcat", String[].class).invoke(null, (Object) args);
    }

    public static void tomcat(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        tomcat.getServer().setParentClassLoader(WebApps.class.getClassLoader());
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "pages", new PageServlet());
        context.addServletMappingDecoded("*.html", "pages");
        context.addServletMappingDecoded("*.json", "pages");
        context.addServletMappingDecoded("/page/*", "pages");
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.scan("com.example.shop");
        Tomcat.addServlet(context, "spring", new DispatcherServlet(spring)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "spring");
        tomcat.start();
        int port = tomcat.getConnector().getLocalPort();
        String header = null;
        for (String arg : args) {
            if (arg.startsWith("header=")) {
                header = arg.substring(7);
            } else if (arg.startsWith("/")) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + arg).openConnection();
                if (header != null) {
                    c.setRequestProperty("IXNODOR", header);
                }
                int status = c.getResponseCode();
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                System.out.println("RESPONSE " + arg + " " + status + " ["
                        + new String(body, StandardCharsets.UTF_8) + "] IXNODOR_TRACE="
                        + c.getHeaderField("IXNODOR_TRACE"));
            }
        }
        tomcat.stop();
        tomcat.destroy();
    }

    /** An HTML page and a JSON document. */
    static class PageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (req.getRequestURI().endsWith(".json")) {
                resp.setContentType("application/json");
                resp.getWriter().write("{\"item\":\"" + req.getParameter("item") + "\"}");
            } else if (req.getParameter("split") != null) {
                // a page of declared length, streamed in two writes that split its two-byte character
                byte[] page = "<html><body><p>th\u00e9</p></body></html>".getBytes(StandardCharsets.UTF_8);
                resp.setContentType("text/html;charset=UTF-8");
                resp.setContentLength(page.length);
                resp.getOutputStream().write(page, 0, 18);
                resp.getOutputStream().write(page, 18, page.length - 18);
            } else {
                resp.setStatus(203);
                resp.setContentType("text/html;charset=UTF-8");
                resp.getWriter().write("<html><body><p>shop " + req.getParameter("item") + "</p></body></html>");
            }
        }
    }

    /** Calls the Apusic container stand-in with a request for /shop/cart.html?item=tea from 10.1.2.3 in trace trace-abc. */
    static void apusic() throws Exception {
        ByteArrayOutputStream traces = AgentRun.traceRecords();
        ClassLoader loader = WebApps.class.getClassLoader();
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletRequest.class},
                (proxy, method, a) -> {
                    switch (method.getName()) {
                        case "getRequestURI": return "/shop/cart.html";
                        case "getMethod": return "get";
                        case "getServerName": return "shop.example";
                        case "getServerPort": case "getLocalPort": return 8081;
                        case "getRemoteAddr": return "10.1.2.3";
                        case "getParameter": return "item".equals(a[0]) ? "tea" : null;
                        case "getParameterMap": return Collections.singletonMap("item", new String[]{"tea"});
                        case "getHeader": return "IXNODOR".equals(a[0]) ? "JAVA:1:5:77:88:trace-abc:99:span-1" : null;
                        default: return none(method.getReturnType());
                    }
                });
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletResponse.class},
                (proxy, method, a) -> "getStatus".equals(method.getName()) ? 202 : none(method.getReturnType()));
        new WebContainer().invoke("shop", "/cart.html", request, response, null, null, Boolean.TRUE);
        System.out.println("TRACES " + traces);
    }

    private static Object none(Class<?> type) {
        if (type == Enumeration.class) {
            return Collections.emptyEnumeration();
        }
        return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null;
    }
}
