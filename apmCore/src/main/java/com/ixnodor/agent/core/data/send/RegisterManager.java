/*
 * Drives application and host registration with the backend. registerInit installs a config
 * listener and starts a daemon thread running AppRegisterWorker over a shared bounded queue. It
 * then either starts a host-registration thread or, when the smart-agent switch is on, queues the
 * app registration directly. registerApp fills that queue from the current config, and shutdown
 * stops the worker and empties the queue.
 */
package com.ixnodor.agent.core.data.send;

import com.ixnodor.agent.common.model.AppRegisterInfo;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 主机注册管理
 **/
public class RegisterManager {

    /**
     * Capacity is 1024, and producers use offer, so entries beyond that are dropped rather than
     * blocking the caller.
     */
    private static LinkedBlockingQueue<AppRegisterInfo> appRegisterQueue = new LinkedBlockingQueue<AppRegisterInfo>(1024);
    /**
     * Set by registerInit and cleared by shutdown; null means no worker has been started or it has
     * been stopped.
     */
    private static AppRegisterWorker appRegisterWorker;

    public static void registerInit() {
        try {

            //增加配置文件扫描,当配置文件Key符合重新注册时重新开启host register
            AgentConfig.IConfigListener agentConfigListener = new AgentConfig.IConfigListener() {
                @Override
                public void configListener(AgentConfig config) {
                    String licenseKey = AgentConfig.getInstance().getBasicModel().getLicenseKey();
                    String preLicenseKey = AgentConfig.getInstance().getBasicModel().getPreLicenseKey();
                    String appName = AgentConfig.getInstance().getBasicModel().getAppName();
                    String preAppName = AgentConfig.getInstance().getBasicModel().getPreAppName();
                    boolean autoNaming = AgentConfig.getInstance().getBasicModel().isAutoNaming();
                    boolean preAutoNaming = AgentConfig.getInstance().getBasicModel().isPreAutoNaming();
                    String sendDomain = AgentConfig.getInstance().getUrlModel().getSendDomain();
                    String preSendDomain = AgentConfig.getInstance().getUrlModel().getPreSendDomain();
                    String configDomain = AgentConfig.getInstance().getUrlModel().getConfigDomain();
                    String preConfigDomain = AgentConfig.getInstance().getUrlModel().getPreConfigDomain();
                    // Each pre-value is compared with its current value, and a null pre-value
                    // counts as unchanged. So only a real change of key, app name, naming mode or
                    // either domain triggers re-registration. For example, preAppName "a" with
                    // appName "b" triggers it, while preAppName null never does.
                    if ((preLicenseKey != null && !preLicenseKey.equals(licenseKey))
                            || (preAppName != null && !preAppName.equals(appName))
                            || (preAutoNaming != autoNaming)
                            || (preSendDomain != null && !preSendDomain.equals(sendDomain))
                            || (preConfigDomain != null && !preConfigDomain.equals(configDomain))) {
                        // The stored app registration is cleared through IDUtil before any new
                        // host registration is started.
                        IDUtil.clearRegisterApp();
                        // A new host thread is started only if HostRegisterWorker.success is set,
                        // meaning a host registration has already completed.
                        if (HostRegisterWorker.success) {
                            HostRegisterWorker hostRegisterWorker = new HostRegisterWorker();
                            Thread hostRegisterWorkerThread = new Thread(hostRegisterWorker);
                            hostRegisterWorkerThread.setDaemon(true);
                            hostRegisterWorkerThread.setName("APM-HOST-REGISTER");
                            hostRegisterWorkerThread.start();
                        }
                    }
                }
            };
            AgentConfig.addConfigListener(agentConfigListener);
            // The worker receives the shared queue and the host cycle interval read from config at
            // this moment.
            appRegisterWorker = new AppRegisterWorker(appRegisterQueue, AgentConfig.getInstance().getHostModel().getHostCycleInterval());
            Thread appRegisterWorkerThread = new Thread(appRegisterWorker);
            appRegisterWorkerThread.setDaemon(true);
            appRegisterWorkerThread.setName("APM-APP-REGISTER");
            appRegisterWorkerThread.start();

            //如果自注册开关开启,则不走这里的注册逻辑
            if (!AgentConfig.getInstance().getBasicModel().isSmartAgentEnable()) {
                HostRegisterWorker hostRegisterWorker = new HostRegisterWorker();
                Thread hostRegisterWorkerThread = new Thread(hostRegisterWorker);
                hostRegisterWorkerThread.setDaemon(true);
                hostRegisterWorkerThread.setName("APM-HOST-REGISTER");
                hostRegisterWorkerThread.start();
            } else {
                registerApp();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Queues this application for registration; the host worker calls it once the host is registered.
     */
    public static void registerApp() {
        AppRegisterInfo appInfo = new AppRegisterInfo();
        appInfo.setServiceType(AgentConfig.getInstance().getBasicModel().getServiceType());
        appInfo.setAppId(AgentConfig.getInstance().getBasicModel().getAppId());
        appInfo.setAppName(AgentConfig.getInstance().getBasicModel().getAppName());
        appInfo.setHostId(AgentConfig.getInstance().getBasicModel().getHostId());
        // offer returns false when 1024 entries are pending, and the new info is then discarded
        // without notice.
        appRegisterQueue.offer(appInfo);
    }

    /**
     * Calling this twice only clears the queue again, because the worker field is nulled after
     * stop.
     */
    public static void shutdown() {
        if (appRegisterWorker != null) {
            appRegisterWorker.stop();
            appRegisterWorker = null;
        }
        appRegisterQueue.clear();
    }

}
