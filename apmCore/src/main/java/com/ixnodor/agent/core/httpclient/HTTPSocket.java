package com.ixnodor.agent.core.httpclient;

import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.util.CompressUtil;
import com.ixnodor.agent.deps.org.apache.http.HttpResponse;
import com.ixnodor.agent.deps.org.apache.http.client.config.RequestConfig;
import com.ixnodor.agent.deps.org.apache.http.client.methods.HttpGet;
import com.ixnodor.agent.deps.org.apache.http.client.methods.HttpPost;
import com.ixnodor.agent.deps.org.apache.http.client.methods.HttpRequestBase;
import com.ixnodor.agent.deps.org.apache.http.entity.ByteArrayEntity;
import com.ixnodor.agent.deps.org.apache.http.impl.client.CloseableHttpClient;
import com.ixnodor.agent.deps.org.apache.http.impl.client.HttpClients;
import com.ixnodor.agent.deps.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reusable HTTP connection of one sender: its headers stay for every request, and the body of
 * the last response stays readable until the next request.
 */
public class HTTPSocket {
    private CloseableHttpClient client;
    private boolean autoRedirect = true;
    private boolean onlyHeader = false;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] body;

    public void SetAutoRedirect(boolean follow) {
        this.autoRedirect = follow;
    }

    public void setOnlyHeader(boolean onlyHeader) {
        this.onlyHeader = onlyHeader;
    }

    public void addClientHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Posts data, gzip-compressed when send.compress is gzip; throws when the request fails or the
     * server answers outside 2xx.
     */
    public void send(String url, String data) throws Exception {
        if (AgentConfig.getInstance().getSendModel().isCompressSend()) {
            execute(url, CompressUtil.gzipCompress(data), true);
        } else {
            execute(url, data.getBytes("UTF-8"), false);
        }
    }

    /**
     * Posts data as it is; a null data makes a GET, e.g. a download read through getBodyBytes().
     */
    public void lowLevelSend(String url, String data) throws Exception {
        execute(url, data == null ? null : data.getBytes("UTF-8"), false);
    }

    private synchronized void execute(String url, byte[] data, boolean gzip) throws Exception {
        body = null;
        if (url == null) {
            throw new IOException("url is null");
        }
        int timeout = AgentConfig.getInstance().getSendModel().getSendTimeout();
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).setRedirectsEnabled(autoRedirect).build();
        HttpRequestBase request;
        if (data == null) {
            request = new HttpGet(url);
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(new ByteArrayEntity(data));
            post.setHeader("Content-Type", "application/json;charset=UTF-8");
            if (gzip) {
                post.setHeader("Content-Encoding", "gzip");
            }
            request = post;
        }
        request.setConfig(config);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        if (client == null) {
            client = HttpClients.createDefault();
        }
        HttpResponse response = client.execute(request);
        try {
            int status = response.getStatusLine().getStatusCode();
            if (!onlyHeader && response.getEntity() != null) {
                body = EntityUtils.toByteArray(response.getEntity());
            }
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    public String getBody() {
        try {
            return body == null ? null : new String(body, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] getBodyBytes() {
        return body;
    }

    public void close() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        client = null;
    }
}
