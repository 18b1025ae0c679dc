/*
 * Registers tracing for outgoing calls at three Apache HTTP client entry points:
 * HttpClient.execute taking an HttpUriRequest, the 3.1 HttpClient.executeMethod taking host
 * configuration, method and state, and InternalHttpClient.doExecute. For each one, a matcher with
 * the same arguments is passed to the tracer library and to a named instrument, so both select the
 * same methods at priority 100. Each instrument fetches call arguments into a record on enter,
 * runs an HttpClientProcessor or HttpClient31Processor over that record, and adds a TIME string on
 * submit. All registration happens once in setup, after the libraries are read from the agent
 * instance.
 */
package com.ixnodor.agent.plugin.httpclient;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.intercept.IntecerptDefArg;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcher;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.plugin.httpclient.processor.HttpClient31Processor;
import com.ixnodor.agent.plugin.httpclient.processor.HttpClientProcessor;

import java.lang.reflect.Modifier;

public class HttpClientPlugin implements IPlugin {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());


    /**
     * Assigned only in setup; init dereferences tracer and spy, so none of these may be used
     * before setup runs.
     */
    private AgentInstance agentInstance;
    private TracerLib tracer;
    private InterceptLib spy;

    @Override
    public void setup(AgentInstance ai) {
        log.info("HttpClientPlugin setup start.");
        this.agentInstance = ai;
        this.tracer = agentInstance.getTracerLib();
        this.spy = agentInstance.getSpyLib();
        // Must come after tracer and spy are assigned, since init calls both; moving it earlier
        // would hit null fields.
        init();
        log.info("HttpClientPlugin setup end.");
    }

    private void init() {
        // This matcher and the one given to the instrument's include below are built separately
        // with identical arguments; changing only one makes tracing and instrumentation select
        // different methods.
        tracer.include(
                spy.byInterfaceAndMethod(
                        Modifier.PUBLIC,
                        "org.apache.http.client.HttpClient",
                        "execute",
                        "org.apache.http.HttpResponse",
                        "org.apache.http.client.methods.HttpUriRequest"
                ).priority(100)
        );
        // Argument index 1 is stored under REQ, the only key HttpClientProcessor reads; the
        // processor runs on enter, before the intercepted call proceeds, which is when it writes
        // headers onto the request object.
        spy.add(
                spy
                        .instrument("httpClientConnect")
                        .onEnter(
                                spy.fetchArg("REQ", 1),
                                new HttpClientProcessor()
                        )
                        .onSubmit(
                                spy.strTime("TIME")
                        )
                        .include(
                                spy.byInterfaceAndMethod(
                                        Modifier.PUBLIC,
                                        "org.apache.http.client.HttpClient",
                                        "execute",
                                        "org.apache.http.HttpResponse",
                                        "org.apache.http.client.methods.HttpUriRequest"
                                ).priority(100)
                        )
        );


        /*http-client-3.1*/
        tracer.include(
                spy.byMethod(
                        Modifier.PUBLIC,
                        "org.apache.commons.httpclient.HttpClient",
                        "executeMethod",
                        "int",
                        "org.apache.commons.httpclient.HostConfiguration",
                        "org.apache.commons.httpclient.HttpMethod",
                        "org.apache.commons.httpclient.HttpState"
                ).priority(100)
        );
        // Index 0 is fetched as THIS, which HttpClient31Processor only logs, and index 2 as REQ;
        // this processor sets headers through setRequestHeader instead of setHeader.
        spy.add(
                spy
                        .instrument("httpClient_3_1")
                        .onEnter(
                                spy.fetchArg("THIS", 0),
                                spy.fetchArg("REQ", 2),
                                new HttpClient31Processor()
                        )
                        .onSubmit(
                                spy.strTime("TIME")
                        )
                        .include(
                                spy.byMethod(
                                        Modifier.PUBLIC,
                                        "org.apache.commons.httpclient.HttpClient",
                                        "executeMethod",
                                        "int",
                                        "org.apache.commons.httpclient.HostConfiguration",
                                        "org.apache.commons.httpclient.HttpMethod",
                                        "org.apache.commons.httpclient.HttpState"
                                ).priority(100)
                        )
        );


        /*http-client-closeable*/
        tracer.include(
                spy.byMethod(
                        Modifier.PROTECTED,
                        "org.apache.http.impl.client.InternalHttpClient",
                        "doExecute",
                        null,
                        new String[0]
                ).priority(100)
        );
        // Reuses HttpClientProcessor with REQ taken from index 2, and matches a protected method
        // with a null return type and an empty parameter-type array, both passed here exactly as
        // given.
        spy.add(
                spy
                        .instrument("httpClient_closeable")
                        .onEnter(
                                spy.fetchArg("REQ", 2),
                                new HttpClientProcessor()
                        )
                        .onSubmit(
                                spy.strTime("TIME")
                        )
                        .include(
                                spy.byMethod(
                                        Modifier.PROTECTED,
                                        "org.apache.http.impl.client.InternalHttpClient",
                                        "doExecute",
                                        null,
                                        new String[0]
                                ).priority(100)
                        )
        );





    }
}
