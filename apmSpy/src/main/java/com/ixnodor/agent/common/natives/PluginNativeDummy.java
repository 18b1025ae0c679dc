/*
 * Implements PluginNativeInterface with empty bodies, so every plugin report is dropped and
 * nothing native has to be loaded. Because no argument is read, nulls, empty arrays and any
 * numbers are all accepted without error. Callers still build and evaluate every argument before
 * the call, so choosing this class skips only the native work, not the cost of gathering the
 * values.
 */
package com.ixnodor.agent.common.natives;

/**
 * Has no fields, so sharing one instance across threads has no effect on the results.
 */
public class PluginNativeDummy implements PluginNativeInterface {
    /**
     * The parameter names follow the consumer and gateway style instead of the interface's; only
     * types and order tie the override, and the body reads none of them.
     */
    @Override
    public void setTomcatPluginInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom) {}

    /**
     * Both key and params are ignored, so a null key or a null array returns normally.
     */
    @Override
    public void setParameters(String key, String[] params) {}

    @Override
    public void setApiUrlPluginInfo(String url) {}

    /**
     * The code is dropped, and the interface offers no getter to read it back.
     */
    @Override
    public void setRespCode(int resp_code) {}

    /**
     * Neither array is read or copied, so large query lists cost only the call itself.
     */
    @Override
    public void setMysqlPluginInfo(String[] strings, String[] sqlArr, String dname, String schema, String ip, int port, String url) {}

    @Override
    public void setJedisPluginInfo(String[] strings, String ip, int port, String db, String sn, String oper_type) {}

    @Override
    public void setLettucePluginInfo(String[] strings, String ip, int port, String db, String sn, String oper_type) {}

    @Override
    public void setHttpClientPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id) {}

    /**
     * None of the twenty arguments is used; any string building or id lookup the caller does to
     * fill them still happens before the call.
     */
    @Override
    public void setKafkaConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId) {}

    @Override
    public void setKafkaProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow) {}

    @Override
    public void setRocketMQConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId) {}

    /**
     * As with the other producer forms, the port and flow values are simply discarded.
     */
    @Override
    public void setRocketMQProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow) {}

    @Override
    public void setRabbitMQConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId) {}

    @Override
    public void setRabbitMQProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow) {}


    @Override
    public void setOraclePluginInfo(String[] patternPs, String[] psArr, String dbn, String scheme, String ip, int port, String operType) {}

    /**
     * Same empty handling as the other inbound-request methods; the trace id and span fields are
     * not kept anywhere.
     */
    @Override
    public void setGatewayApplicationInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom) {}

    @Override
    public void setGatewayHttpInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id) {}

    @Override
    public void setActiveMQConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId) {}

    @Override
    public void setActiveMQProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow) {}

    @Override
    public void setDubboProviderPluginInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom) {}

    /**
     * Ignored like the other client forms, even though its argument order differs from theirs.
     */
    @Override
    public void setDubboConsumerPluginInfo(String uri, String scheme, String ip, int port, String spanId, long assumedAppId) {}

    @Override
    public void setJettyPluginInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom) {}

    @Override
    public void setWildflyPluginInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom) {}

    @Override
    public void setFeignPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id) {}

    /**
     * Thread name and id are discarded, so no task timing comes from this class.
     */
    @Override
    public void setQuartzPluginInfo(String uri, String traceId, int sampling, String tName, long tId) {}

    @Override
    public void setElasticsearchPluginInfo(String[] strings, String ip, int port, String db, String sn, String oper_type) {}

    @Override
    public void setHttpUrlConnectionPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id) {}

    /**
     * The url is ignored, so the user-agent value is lost when this class is used.
     */
    @Override
    public void setUserAgent(String url) {}

}
