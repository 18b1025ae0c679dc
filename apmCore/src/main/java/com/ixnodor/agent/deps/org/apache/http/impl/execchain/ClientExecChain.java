/*
 * Declares one step of the classic HTTP client execution chain. execute sends the wrapped request
 * over the given route, using the client context and an execution-aware hook. It returns a
 * closeable response or fails with an I/O or HTTP protocol exception.
 */
package com.ixnodor.agent.deps.org.apache.http.impl.execchain;

import com.ixnodor.agent.deps.org.apache.http.HttpException;
import com.ixnodor.agent.deps.org.apache.http.client.methods.CloseableHttpResponse;
import com.ixnodor.agent.deps.org.apache.http.client.methods.HttpExecutionAware;
import com.ixnodor.agent.deps.org.apache.http.client.methods.HttpRequestWrapper;
import com.ixnodor.agent.deps.org.apache.http.client.protocol.HttpClientContext;
import com.ixnodor.agent.deps.org.apache.http.conn.routing.HttpRoute;

import java.io.IOException;

/**
 * Request execution handler in the classic request execution chain,
 * executing the given request over the given route.
 */
public interface ClientExecChain {

    CloseableHttpResponse execute(
            HttpRoute route,
            HttpRequestWrapper request,
            HttpClientContext clientContext,
            HttpExecutionAware execAware) throws IOException, HttpException;

}
