package stubs.collector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the agent's collector and management server, a separate program that cannot be had
 * here. It serves the endpoints the agent calls, with the JSON shapes the agent reads, and records
 * every request (method, path, headers, body unzipped) for a run to read.
 * <ul>
 * <li>/v2/app/registerHost, /v2/app/create: accepted; the answer carries back the host or app id
 * the request named.</li>
 * <li>/v2/licence/verification: always refused (code 4116, licence expired).</li>
 * <li>/api/v70|v1/agent/getLastModify and getCodeSetting: the configuration it holds (see
 * {@link #configure}); last_modify_time changes only when that configuration does.</li>
 * <li>/api/v1/agent/heartbeat: code 1000 with the heartbeat data it holds (see
 * {@link #heartbeatData}), empty at first.</li>
 * <li>/api/v1/agent/fuseHeart, setJvmEndTime, agentStatus, /api/v2/data/receive: code 1000.</li>
 * </ul>
 * A run may make one path fail ({@link #fail}).
 * Start alone: {@code java -Dcollector.host=127.0.0.1 -Dcollector.port=18080 -jar collector.jar};
 * it then prints each request.
 */
public class Collector {

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private static final Pattern HOST_ID = Pattern.compile("\"host_id\"\\s*:\\s*(-?\\d+)");
    private static final Pattern APP_ID = Pattern.compile("\"appId\"\\s*:\\s*(-?\\d+)");

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private boolean print;
    private long lastModifyTime = 1700000000000L;
    private String syncSettings = "\"agent_state\":\"1\"";
    private String codeSetting = "{}";
    private String heartbeatData = "{}";
    private String failing;

    public Collector(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Collector collector = new Collector(System.getProperty("collector.host", "127.0.0.1"),
                Integer.getInteger("collector.port", 18080));
        collector.print = true;
        System.out.println("collector stand-in listening on " + collector.url());
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * Holds a new configuration: sync are the members of getLastModify's data besides
     * last_modify_time (e.g. {@code "sampling":"50"}), code is getCodeSetting's data object.
     */
    public synchronized void configure(String sync, String code) {
        syncSettings = sync;
        codeSetting = code;
        lastModifyTime++;
    }

    /** The data object of the following heartbeat answers, e.g. an upgrade instruction. */
    public synchronized void heartbeatData(String data) {
        heartbeatData = data;
    }

    /** Answers requests to path with HTTP 500, as a server in trouble does; null ends it. */
    public synchronized void fail(String path) {
        failing = path;
    }

    /** The requests to path so far, in their order; all of them for null. */
    public synchronized List<Request> requests(String path) {
        List<Request> list = new ArrayList<Request>();
        for (Request r : requests) {
            if (path == null || r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits until count requests to path have come, and returns them; fewer after the wait. */
    public List<Request> await(String path, int count, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        List<Request> list = requests(path);
        while (list.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            list = requests(path);
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders(), new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        int status = 200;
        String answer;
        synchronized (this) {
            requests.add(request);
            if (print) {
                System.out.println(request);
            }
            answer = answer(request);
            if (request.path.equals(failing)) {
                status = 500;
                answer = "{\"code\":500}";
            } else if (answer == null) {
                status = 404;
                answer = "{\"code\":404}";
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(Request request) {
        String path = request.path;
        switch (path) {
            case "/v2/app/registerHost":
                return "{\"code\":1000,\"msg\":\"success\",\"data\":{\"host_id\":" + id(HOST_ID, request.body) + "}}";
            case "/v2/app/create":
                return "{\"code\":1000,\"msg\":\"success\",\"data\":{\"app_id\":" + id(APP_ID, request.body) + "}}";
            case "/v2/licence/verification":
                return "{\"code\":4116,\"msg\":\"false\"}";
            case "/api/v1/agent/heartbeat":
                return "{\"code\":1000,\"msg\":\"success\",\"data\":" + heartbeatData + "}";
            case "/api/v1/agent/fuseHeart":
            case "/api/v1/agent/setJvmEndTime":
            case "/api/v1/agent/agentStatus":
            case "/api/v2/data/receive":
                return "{\"code\":1000,\"msg\":\"success\"}";
            default:
        }
        if (path.matches("/api/v(70|1)/agent/getLastModify")) {
            return "{\"code\":1000,\"msg\":\"success\",\"data\":{\"last_modify_time\":" + lastModifyTime
                    + (syncSettings.isEmpty() ? "" : "," + syncSettings) + "}}";
        }
        if (path.matches("/api/v(70|1)/agent/getCodeSetting")) {
            return "{\"code\":1000,\"msg\":\"success\",\"data\":" + codeSetting + "}";
        }
        return null;
    }

    private static String id(Pattern pattern, String body) {
        Matcher m = pattern.matcher(body);
        return m.find() ? m.group(1) : "null";
    }
}
