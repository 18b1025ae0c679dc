/*
 * Periodically collects connection-pool statistics for registered data sources and posts each set
 * as JSON to the configured send-data URL. Callers register pool objects with their DbcpConf
 * processors through addDataSource, and start launches a daemon thread. While DBCP collection is
 * enabled and the fuse is not tripped, its run loop calls process once per cycle, then sleeps for
 * the configured interval. process asks each processor for a statistics map, and sendDataByProxy
 * adds account and app ids and sends the map through one HTTPSocket whose headers the constructor
 * sets up.
 */
package com.ixnodor.agent.core.base;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.DbcpConf;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.httpclient.HTTPSocket;
import com.ixnodor.agent.deps.com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DbcpDataSend implements Runnable {
    // Dbcp data collect
    private static final AgentLog log = IxnodorLogger.getLog(DbcpDataSend.class);

    /**
     * Static and shared by every instance: keys are data source objects and values their
     * processors, except weblogic keys, whose value is a map holding the processor under
     * "instance".
     */
    public static ConcurrentHashMap<Object,Object> dataSources = new ConcurrentHashMap();
    private static final int MAX_DATASOURCE_TRACE = 20;
    public static boolean flag = false;
    private String sendProxy;
    /**
     * A value of 1 means the fuse warning has not yet been logged for the current fused stretch;
     * it returns to 1 once the fuse clears, so each new trip logs once.
     */
    private int fuseErrorFlag=1;
    private Thread thread;
    HTTPSocket http = new HTTPSocket();
    public static HashMap<String,Object> dbcpInfoCache = new HashMap<String, Object>();
    private final AtomicBoolean running = new AtomicBoolean(true);

    public DbcpDataSend(AgentInstance agentInstance) {
        log.info("=========dbcp init params start=========");
        initHttp();
    }

    public void process(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        log.debug("current time is = [%s] dataSources.size = [%s]",df.format(new Date()),dataSources.size());
        if(dataSources.size() <= 0) {
            return;
        }
        for (Map.Entry<Object,Object> map : dataSources.entrySet()) {
            Object key = map.getKey();
            Object processor = map.getValue();
            log.debug("key--%s,value--%s",key,processor);
            // The processor is taken from the map's "instance" entry, and the whole map, not the
            // original key, is what reflectionMethod receives.
            if(key.toString().contains("weblogic")){
                Map<String,Object> mapWls = (Map) processor;
                processor = mapWls.get("instance");
                key = mapWls;
            }
            // This cast sits outside the try, so a ClassCastException here leaves process and ends
            // the remaining sources for this cycle; run logs it.
            DbcpConf dbcpConf = (DbcpConf)processor;
            HashMap<String,Object> dbcpInfo = null;
            try {
                dbcpInfo = dbcpConf.reflectionMethod(key);
            } catch (Exception e) {
                log.error("--get dbcpInfo error ->%s",e,e.toString());
            }
            // A failed or null reflection result skips only this source; the loop goes on to the
            // others.
            if (dbcpInfo == null){
                log.warn("==========dbcpInfo is null,please check datasource!,%s==============",key);
                continue;
            }
            log.debug("dbcpInfo.size--%s",dbcpInfo.size());
            log.debug("===============enter=================");
            for (Map.Entry<String,Object> hashMap : dbcpInfo.entrySet()) {
                log.debug("key--%s,value--%s",hashMap.getKey(),hashMap.getValue());
            }
            log.debug("===============out=================");
            try {
                if(dbcpInfo != null){
                    sendDataByProxy(dbcpInfo);
                }else {
                    log.debug("do not send ...");
                }
            } catch (Exception ex) {
                log.error("--running error ->%s",ex,ex.toString());
            }
        }
    }


    public static void addDataSource(Object dataSource ,Object processor){
        // Once 20 entries are held, every put is refused, even for a key already present; below
        // the limit, an existing key has its processor replaced.
        if (dataSources.size() < MAX_DATASOURCE_TRACE){
            dataSources.put(dataSource,processor);
        }else{
            log.warn("too much datasource ,will not trace datasource : %s",dataSource);
        }
    }

    private void sendDataByProxy(Map<String,Object> dbcpInfo) {
        try {
            String proxyData = null;
            sendProxy = AgentConfig.getInstance().getUrlModel().getSendDataUrl();
            // These puts change the map handed in by process, so the ids are added to that same
            // object.
            dbcpInfo.put("account_id",AgentConfig.getInstance().getBasicModel().getAccountId());
            dbcpInfo.put("app_id",AgentConfig.getInstance().getBasicModel().getAppId());
            List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
            list.add(dbcpInfo);
            // Wrapping the single map in a list makes the payload a one-element JSON array, in
            // line with the DataCount header of 1.
            proxyData = JSON.toJSONString(list);
            log.info("Send url [%s], data [%s]", sendProxy, proxyData);

            if(proxyData != null) {
                http.send(sendProxy, proxyData);
            }

        } catch(Exception ex) {
            log.error("sendProxy [%s], Exception %s", sendProxy, ex);
        }
    }

    /**
     * These headers are set once at construction and go out with every send on this shared socket.
     */
    private void initHttp() {
        http.SetAutoRedirect(false);
        http.setOnlyHeader(false);
        http.addClientHeader("routingKey","dbPoolTopic");
        http.addClientHeader("DataCount","1");
        http.addClientHeader("Version","v2");
        http.addClientHeader("ApiEnum","1");
    }


    /**
     * The Field is resolved through the caller's cache map before its value is read from the
     * object.
     */
    public Object getFiledAsCacheMethod(Map<String, Field> fieldMap,Object object,String fieldName) {
        Field fieldNameField = ReflectUtil.getFieldFromCache(fieldMap,object,fieldName);
        log.debug("fieldNameField,%s",fieldNameField);
        Object fieldNameAsObject = ReflectUtil.getField(object,fieldNameField);
        log.debug("fieldNameAsObject,%s",fieldNameAsObject);

        return fieldNameAsObject;
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                if (AgentConfig.getInstance().getSqlModel().isDbcpEnable()) {
                    if (!FuseProcessor.getFuse()) {
                        fuseErrorFlag = 1;
                        process();
                    } else {
                        if (fuseErrorFlag == 1) {
                            log.warn("Agent-CONN has been fusing.");
                            fuseErrorFlag = 0;
                        }
                    }
                }
            } catch (Exception ex) {
                log.warn("DBCP run Exception: ", ex);
            }

            try {
                // The sleep runs on every pass, even when collection is disabled or fused, so the
                // settings are read again each interval. An interrupt is only logged, and the loop
                // keeps going.
                Thread.sleep(AgentConfig.getInstance().getSqlModel().getDbcpCycleInterval());
            } catch (InterruptedException e) {
                log.error("InterruptedException of getting DBCP cycle time【%s】",e);
            }
        }
    }

    public void start() {
        // The lock lets concurrent callers create at most one thread. Because the field is never
        // cleared, calling start after stop does not start a new thread.
        synchronized(this) {
            if (thread == null) {
                // create the thread that we will use to poll
                try {
                    thread = new Thread(this);
                    thread.setName("APM-DBCP-Monitor");
                    // As a daemon thread it does not keep the JVM alive.
                    thread.setDaemon(true);
                    thread.start();

                } catch(Exception e){
                    log.error("DBCP start Exception--%s",e);
                }
            }
        }
    }

    public void shutdown() {
        stop();
        close();
    }

    public void stop() {
        // Only the flag changes: the loop ends after finishing its current process call and sleep.
        running.set(false);
    }

    public void close() {
        // Both maps are static, so this clears data for every instance.
        dataSources.clear();
        dbcpInfoCache.clear();
    }
}
