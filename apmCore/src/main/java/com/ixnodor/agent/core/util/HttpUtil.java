package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.httpclient.HTTPSocket;

/**
 * One-off JSON posts to the collector/management server (registration, licence, config pull,
 * first heartbeat, fuse state, upgrade notices).
 */
public class HttpUtil {
    private static final AgentLog log = IxnodorLogger.getLog(HttpUtil.class);

    /**
     * Returns the response body, or null when the url is null, the server answers outside 2xx or
     * the request fails; it never throws.
     */
    public static String httpPost(String url, String body) {
        if (url == null) {
            return null;
        }
        HTTPSocket http = new HTTPSocket();
        try {
            http.lowLevelSend(url, body);
            return http.getBody();
        } catch (Exception e) {
            log.warn("httpPost url = [%s] failed : %s", url, e.toString());
            return null;
        } finally {
            http.close();
        }
    }
}
