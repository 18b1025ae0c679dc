package com.ixnodor.agent.deps.org.apache.http.protocol;

import com.ixnodor.agent.deps.org.apache.http.HttpRequestInterceptor;
import com.ixnodor.agent.deps.org.apache.http.HttpResponseInterceptor;

/**
 * HTTP protocol processor combining request and response interception.
 */
public interface HttpProcessor extends HttpRequestInterceptor, HttpResponseInterceptor {

}
