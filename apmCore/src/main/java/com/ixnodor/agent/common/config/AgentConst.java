/*
 * Shared constants for the agent: key names tied to WebFlux client calls, Eureka, Netty, Hessian
 * and Solr methods and a thread-pool map, the standard User-Agent header name, and an integer
 * MQ_LOCAL_PORT. Keys are plain case-sensitive strings, so writers and readers must use these
 * constants rather than retyped literals.
 */
package com.ixnodor.agent.common.config;

/**
 * @Description: used in agent
 * @ClassName: AgentConst
*/
public class AgentConst {

    public static final int MQ_LOCAL_PORT = -1;
    public static final String WEBFLUX_CLIENT_OUT = "WEBFLUX_CLIENT_OUT";
    public static final String WEBFLUX_CLIENT_REQUEST = "WEBFLUX_CLIENT_REQUEST";
    public static final String WEBFLUX_IS_IGNORE = "WEBFLUX_IS_IGNORE";
    public static final String IS_EUREKA = "isEureka";
    public static final String NETTY_BASE_KEY = "NettyBaseKey";
    public static final String HESSIAN_METHOD_KEY = "hessianMethod";
    public static final String SOLR_METHOD_KEY = "solrMethod";
    public static final String SOLR_URI_KEY = "solrUri";
    public static final String THREADPOOL_MAP = "threadpoolmap";
    public static final String USER_AGENT = "User-Agent";
}
