/*
 * Gathers every sub-model of the agent configuration into one abstract holder built on
 * AbstractConfig. Each sub-model is created once in its field initializer and is never reassigned,
 * so the getters keep handing out the same instances. refresh passes the Properties from
 * getProperties into every sub-model's resetConfig, then logs each model's toString text. A caller
 * that kept a sub-model from a getter therefore sees refreshed values without fetching it again.
 * parse is an empty override, so nothing in this class fills the Properties that refresh reads.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.core.config.impl.AbstractConfig;

/**
 * <p/>
 * AgentConfig模型
 * <p/>
 * ========================================================================
 * project AgentCoreConfig
 * <p/>
 * ========================================================================
 */
public abstract class ConfigModel extends AbstractConfig{
    // JVM配置模型
    private ConfigJVMModel          jvmModel = new ConfigJVMModel();
    // 前端页面配置模型
    private ConfigJSModel           jsModel  = new ConfigJSModel();
    // 日志配置模型
    private ConfigLogModel          logModel = new ConfigLogModel();
    // 熔断配置模型
    private ConfigFuseModel         fuseModel = new ConfigFuseModel();
    // 采样配置模型
    private ConfigSampleModel       sampleModel = new ConfigSampleModel();
    // 基本配置模型
    private ConfigBasicModel        basicModel = new ConfigBasicModel();
    // PHP IP地址配置模型
    private ConfigUrlModel          urlModel = new ConfigUrlModel();
    // 序列号配置模型
    private ConfigLicenseModel      licenseModel = new ConfigLicenseModel();
    // 主机配置模型
    private ConfigHostModel         hostModel = new ConfigHostModel();
    // 阿里SmartAgent配置模型
    private ConfigSmartAgentModel   smartAgentModel = new ConfigSmartAgentModel();
    // 目录配置模型
    private ConfigPathModel         pathModel = new ConfigPathModel();
    // 进程配置模型
    private ConfigProcessModel      processModel = new ConfigProcessModel();
    // 心跳配置模型
    private ConfigHeartBeatModel    heartBeatModel = new ConfigHeartBeatModel();
    // trace配置模型
    private ConfigTraceModel        traceModel = new ConfigTraceModel();
    // 上报周期配置模型
    private ConfigCycleIntervalModel cycleIntervalModel = new ConfigCycleIntervalModel();
    // 发送配置模型
    private ConfigSendModel          sendModel = new ConfigSendModel();
    // sql相关配置模型
    private ConfigSQLModel          sqlModel = new ConfigSQLModel();
    // 插件配置模型
    private ConfigPluginModel       pluginModel = new ConfigPluginModel();
    // debug配置模型
    private ConfigDebugModel        debugModel = new ConfigDebugModel();
    // 其他配置模型
    private ConfigOthersModel       othersModel = new ConfigOthersModel();
    // 日志关联配置模型
    private ConfigLogTraceIDModel   configLogTraceIDModel = new ConfigLogTraceIDModel();
    // C端
    private ConfigCppSyncModel      cppSyncModel = new ConfigCppSyncModel();


    // 构造函数
    public ConfigModel() {
    }


    ////////////////////////////////////////////////////////// 重载配置 ////////////////////////////////////////////////////
    @Override
    public void parse(Object o) {
    }


    // 重新刷新配置
    @Override
    public void refresh(){
        // Each resetConfig receives the full Properties from getProperties and picks out its own
        // keys. The path model's reset also hands its log directory to the native layer, so that
        // happens partway through this sequence, after the host and SmartAgent models have been
        // reset.
        jvmModel.resetConfig(getProperties());
        jsModel.resetConfig(getProperties());
        logModel.resetConfig(getProperties());
        fuseModel.resetConfig(getProperties());
        sampleModel.resetConfig(getProperties());
        basicModel.resetConfig(getProperties());
        urlModel.resetConfig(getProperties());
        licenseModel.resetConfig(getProperties());
        hostModel.resetConfig(getProperties());
        smartAgentModel.resetConfig(getProperties());
        pathModel.resetConfig(getProperties());
        processModel.resetConfig(getProperties());
        // The trace model is reset before the heartbeat model, opposite to the field order; the
        // log lines below follow the same trace-then-heartbeat order.
        traceModel.resetConfig(getProperties());
        heartBeatModel.resetConfig(getProperties());
        cycleIntervalModel.resetConfig(getProperties());
        sendModel.resetConfig(getProperties());
        sqlModel.resetConfig(getProperties());
        pluginModel.resetConfig(getProperties());
        debugModel.resetConfig(getProperties());
        othersModel.resetConfig(getProperties());
        configLogTraceIDModel.resetConfig(getProperties());
        cppSyncModel.resetConfig(getProperties());

        // Logging runs only after all resets, so each line shows the values just loaded. The path,
        // plugin, process and others models return empty text unless the logger is at level 4. Any
        // exception while formatting is swallowed, so it cannot stop refresh, but it also ends the
        // logging of the models after it.
        try {
            log.info("JVM Config = [%s]", jvmModel.toString());
            log.info("JS Config = [%s]", jsModel.toString());
            log.info("Log Config = [%s]", logModel.toString());
            log.info("Fuse Config = [%s]", fuseModel.toString());
            log.info("Sample Config = [%s]", sampleModel.toString());
            log.info("Basic Config = [%s]", basicModel.toString());

            log.info("Url Config = [%s]", urlModel.toString());
            log.info("License Config = [%s]", licenseModel.toString());
            log.info("Host Config = [%s]", hostModel.toString());
            log.info("SmartAgent Config = [%s]", smartAgentModel.toString());
            log.info("Path Config = [%s]", pathModel.toString());

            log.info("Process Config = [%s]", processModel.toString());
            log.info("Trace Config = [%s]", traceModel.toString());
            log.info("HeartBeat Config = [%s]", heartBeatModel.toString());

            log.info("CycleInterval Config = [%s]", cycleIntervalModel.toString());
            log.info("Send Config = [%s]", sendModel.toString());
            log.info("Sql Config = [%s]", sqlModel.toString());
            log.info("Plugin Config = [%s]", pluginModel.toString());
            log.info("Debug Config = [%s]", debugModel.toString());
            log.info("Others Config = [%s]", othersModel.toString());

            log.info("LogTraceID Config = [%s]", configLogTraceIDModel.toString());

            log.info("CppSync Config = [%s]", cppSyncModel.toString());
        } catch (Exception e) {}
    }


    ///////////////////////////////////////////////////// getter/setter ///////////////////////////////////////////////


    public ConfigJVMModel getJvmModel() {
        // The getters return the held instances themselves, so a caller's reference stays valid
        // across later refresh calls.
        return jvmModel;
    }

    public ConfigJSModel getJsModel() {
        return jsModel;
    }

    public ConfigLogModel getLogModel() {
        return logModel;
    }

    public ConfigFuseModel getFuseModel() {
        return fuseModel;
    }

    public ConfigSampleModel getSampleModel() {
        return sampleModel;
    }

    public ConfigBasicModel getBasicModel() {
        return basicModel;
    }

    public ConfigUrlModel getUrlModel() {
        return urlModel;
    }

    public ConfigLicenseModel getLicenseModel() {
        return licenseModel;
    }

    public ConfigHostModel getHostModel() {
        return hostModel;
    }

    public ConfigSmartAgentModel getSmartAgentModel() {
        return smartAgentModel;
    }

    public ConfigPathModel getPathModel() {
        return pathModel;
    }

    public ConfigProcessModel getProcessModel() {
        return processModel;
    }

    public ConfigHeartBeatModel getHeartBeatModel() {
        return heartBeatModel;
    }

    public ConfigTraceModel getTraceModel() {
        return traceModel;
    }

    public ConfigCycleIntervalModel getCycleIntervalModel() {
        return cycleIntervalModel;
    }

    public ConfigSendModel getSendModel() {
        return sendModel;
    }

    public ConfigSQLModel getSqlModel() {
        return sqlModel;
    }

    public ConfigPluginModel getPluginModel() {
        return pluginModel;
    }

    public ConfigDebugModel getDebugModel() {
        return debugModel;
    }

    public ConfigOthersModel getOthersModel() {
        return othersModel;
    }

    public ConfigLogTraceIDModel getConfigLogTraceIDModel() {
        return configLogTraceIDModel;
    }

    public ConfigCppSyncModel getCppSyncModel() {
        return cppSyncModel;
    }
}
