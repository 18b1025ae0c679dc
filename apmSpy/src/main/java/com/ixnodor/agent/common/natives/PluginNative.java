/*
 * Passes per-call details gathered by instrumentation to a native library through JNI. Every
 * method is native and void, so the Java side keeps no state and gets nothing back, and each call
 * needs the library linked first or the JVM throws UnsatisfiedLinkError. A few argument shapes
 * repeat across targets: a fourteen-argument inbound-request form, a twenty-argument consumer
 * form, a seven-argument producer form and a six-argument outbound-client form.
 */
package com.ixnodor.agent.common.natives;

public class PluginNative implements PluginNativeInterface {

    @Override
    public native void setTomcatPluginInfo(String domain, String sn, int traceFlag, int applicationId, String httpMethod, String clientIp, String traceId, long sourceInstanceId, String typeFrom, int callType, long assumedAppId, long instanceIdFrom, long calledId, String spanIdFrom);

    @Override
    public native void setParameters(String key, String[] params);

    @Override
    public native void setApiUrlPluginInfo(String url);

    @Override
    public native void setRespCode(int resp_code);

    @Override
    public native void setMysqlPluginInfo(String[] strings, String[] sqlArr, String dname, String schema, String ip, int port, String url);

    @Override
    public native void setJedisPluginInfo(String[] strings, String ip, int port, String db, String sn, String oper_type);
    @Override
    public native void setLettucePluginInfo(String[] strings, String ip, int port, String db, String sn, String oper_type);

    @Override
    public native void setHttpClientPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    @Override
    public native void setKafkaConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId);

    @Override
    public native void setKafkaProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow);

    @Override
    public native void setRocketMQConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId);

    @Override
    public native void setRocketMQProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow);

    @Override
    public native void setRabbitMQConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId);

    @Override
    public native void setRabbitMQProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow);

    @Override
    public native void setOraclePluginInfo(String[] patternPs, String[] psArr, String dbn, String scheme, String ip, int port, String operType);

    @Override
    public native void setGatewayApplicationInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom);

    @Override
    public native void setGatewayHttpInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    @Override
    public native void setActiveMQConsumerInfo(String sn, int sport, String httpMethod, int localPort, String clientIp, String uri, String scheme, String ip, int port, long flow, String spanId, long assumedAppId, String traceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom, long instanceId);

    @Override
    public native void setActiveMQProducerInfo(String spanId, long assumedAppId, String uri, String scheme, String ip, int port, long flow);

    @Override
    public native void setDubboProviderPluginInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom);

    @Override
    public native void setDubboConsumerPluginInfo(String uri, String scheme, String ip, int port, String spanId, long assumedAppId);

    @Override
    public native void setJettyPluginInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom);

    @Override
    public native void setWildflyPluginInfo(String uri, String sn, int sport, int localPort, String httpMethod, String clientIp, String traceId, long instanceId, String typeFrom, int sampling, long appIdFrom, long instanceIdFrom, long calledId, String spanIdFrom);

    @Override
    public native void setFeignPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    @Override
    public native void setQuartzPluginInfo(String uri, String traceId, int sampling, String tName, long tId);

    @Override
    public native void setElasticsearchPluginInfo(String[] strings, String ip, int port, String db, String sn, String oper_type);

    @Override
    public native void setHttpUrlConnectionPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    @Override
    public native void setUserAgent(String url);

}
