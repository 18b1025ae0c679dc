/*
 * Declares the plugin reporting calls that instrumentation makes for each traced interaction:
 * inbound requests, message consumers and producers, database and cache clients, outbound HTTP,
 * RPC and scheduled tasks. PluginNative sends each call to native code and PluginNativeDummy
 * ignores it. Every method is void, so nothing comes back to the caller, and the interface has no
 * way to read reported values back. Implementations are bound by argument types and order, not by
 * the parameter names shown here.
 */
package com.ixnodor.agent.common.natives;

public interface PluginNativeInterface {

    /**
     * This fourteen-argument inbound form is shared by setGatewayApplicationInfo,
     * setDubboProviderPluginInfo, setJettyPluginInfo and setWildflyPluginInfo.
     */
    void setTomcatPluginInfo(String domain, String client_ip, int client_port, int server_port, String method, String url, String uri, long source_instance_id, String type_from, int app_id_from, long instance_id_from, long span_id, long span_id_from, String proxy_client_ip);

    /**
     * Carries one key with an array of values, such as a request parameter that has several
     * entries.
     */
    void setParameters(String key, String[] value);

    void setApiUrlPluginInfo(String http_url);

    /**
     * Takes only the code, with no id linking it to a particular request.
     */
    void setRespCode(int resp_code);

    /**
     * Same argument types as setOraclePluginInfo: two string arrays followed by name, schema, ip,
     * int port and a method string.
     */
    void setMysqlPluginInfo(String[] queries, String[] inputs, String dname, String schema, String ip, int port, String db_method);

    void setJedisPluginInfo(String[] inputs, String ip, int port, String db, String sn, String oper_type);

    void setLettucePluginInfo(String[] inputs, String ip, int port, String db, String sn, String oper_type);

    void setHttpClientPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    /**
     * The same twenty-argument form is used by the RocketMQ, RabbitMQ and ActiveMQ consumers, so a
     * change here needs matching changes in all four methods and in both implementations.
     */
    void setKafkaConsumerInfo(String ip, int port, String sn, int resp_code, String uri, String url, String proxy_client_ip, String client_ip, int client_port, long kafka_differ, String type_from, long app_id_from, String proxy_instance_id, String parent_span_id, int call_type, long assumed_app_id, long instance_id, long traceFlag, String span_id, long applicationId);

    /**
     * In the producer form port is a long, while the other forms use int; an int port passed here
     * widens without a cast.
     */
    void setKafkaProducerInfo(String ip, long port, String schema, String url, String proxy_client_ip, int kafka_differ, long assumed_app_id);

    void setRocketMQConsumerInfo(String ip, int port, String sn, int resp_code, String uri, String url, String proxy_client_ip, String client_ip, int client_port, long kafka_differ, String type_from, long app_id_from, String proxy_instance_id, String parent_span_id, int call_type, long assumed_app_id, long instance_id, long traceFlag, String span_id, long applicationId);

    void setRocketMQProducerInfo(String ip, long port, String schema, String url, String proxy_client_ip, int kafka_differ, long assumed_app_id);

    void setRabbitMQConsumerInfo(String ip, int port, String sn, int resp_code, String uri, String url, String proxy_client_ip, String client_ip, int client_port, long kafka_differ, String type_from, long app_id_from, String proxy_instance_id, String parent_span_id, int call_type, long assumed_app_id, long instance_id, long traceFlag, String span_id, long applicationId);

    void setRabbitMQProducerInfo(String ip, long port, String schema, String url, String proxy_client_ip, int kafka_differ, long assumed_app_id);



    void setOraclePluginInfo(String[] queries, String[] inputs, String dname, String schema, String ip, int port, String db_method);


    void setGatewayApplicationInfo(String domain, String client_ip, int client_port, int server_port, String method, String url, String uri, long source_instance_id, String type_from, int app_id_from, long instance_id_from, long span_id, long span_id_from, String proxy_client_ip);

    void setGatewayHttpInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    void setActiveMQConsumerInfo(String ip, int port, String sn, int resp_code, String uri, String url, String proxy_client_ip, String client_ip, int client_port, long kafka_differ, String type_from, long app_id_from, String proxy_instance_id, String parent_span_id, int call_type, long assumed_app_id, long instance_id, long traceFlag, String span_id, long applicationId);

    void setActiveMQProducerInfo(String ip, long port, String schema, String url, String proxy_client_ip, int kafka_differ, long assumed_app_id);

    void setDubboProviderPluginInfo(String domain, String client_ip, int client_port, int server_port, String method, String url, String uri, long source_instance_id, String type_from, int app_id_from, long instance_id_from, long span_id, long span_id_from, String proxy_client_ip);

    /**
     * Port is a String here, unlike every other method, which takes it as an int or long.
     */
    void setDubboConsumerPluginInfo(String ip, String port, String schema, int kafka_differ, String url, long assumed_app_id);

    void setJettyPluginInfo(String domain, String client_ip, int client_port, int server_port, String method, String url, String uri, long source_instance_id, String type_from, int app_id_from, long instance_id_from, long span_id, long span_id_from, String proxy_client_ip);

    void setWildflyPluginInfo(String domain, String client_ip, int client_port, int server_port, String method, String url, String uri, long source_instance_id, String type_from, int app_id_from, long instance_id_from, long span_id, long span_id_from, String proxy_client_ip);

    void setFeignPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    /**
     * The only method without an address; it reports a method name, a trace id and the current
     * thread's name and id.
     */
    void setQuartzPluginInfo(String method, String trace_id, int start_time, String thread_name, long thread_id);

    /**
     * Same argument types as setJedisPluginInfo and setLettucePluginInfo.
     */
    void setElasticsearchPluginInfo(String[] queries, String ip, int port, String schema, String url, String request);

    void setHttpUrlConnectionPluginInfo(String ip, int port, String schema, String url, long assumed_app_id, String span_id);

    /**
     * Takes a single string, like setApiUrlPluginInfo.
     */
    void setUserAgent(String url);



}
