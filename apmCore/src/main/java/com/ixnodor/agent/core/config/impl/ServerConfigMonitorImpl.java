/*
 * Polls the remote configuration service in two HTTP POST stages and applies the results to the
 * agent. checkConfig builds a JSON body from agentId, accountId, hostId and appId. It then calls
 * checkLastModifyConfig, which stages the returned time and raw text in the temp fields, and after
 * that checkCodeSettingConfig, which fetches the full settings. The staged values are copied into
 * lastModifyTime and lastModifyResponse only after the settings stage succeeds, so a failed
 * settings fetch is tried again on the next poll. One shared instance is kept through getInstance,
 * and reset drops it.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteSyncConfigAdpater;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.def.userdefine.UserDefineMonitor;
import com.ixnodor.agent.core.util.HttpUtil;
import com.ixnodor.agent.core.util.RemoteAgentConfigAdapterUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 服务端配置监听 (详细配置信息)
 */
public class ServerConfigMonitorImpl extends AbstractConfigMonitor {

    /***
     * 最后一次修改时间
     */
    private long lastModifyTime = -2;

    /***
     * 最后一次修改时间,临时存储的
     */
    private long tempLastModifyTime = 0;

    /***
     * 最后一次远程获取 Config 配置响应信息
     */
    private String lastModifyResponse = "";

    /***
     * 最后一次远程获取 Config 配置响应信息,临时存储的，用以判断response信息是否发生变化
     */
    private String tempLastModifyResponse = "a";

    private volatile static ServerConfigMonitorImpl instance;

    public static ServerConfigMonitorImpl getInstance() {
        if (instance == null) {
            synchronized (ServerConfigMonitorImpl.class) {
                if (instance == null) {
                    instance = new ServerConfigMonitorImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean checkConfig(Object object) {
        try {
            // A LinkedHashMap keeps the four identifiers in insertion order in the JSON body, and
            // the same body is posted to both URLs.
            Map<String, Object> jsonObject = new LinkedHashMap<String, Object>();
            jsonObject.put("agentId", AgentConfig.getInstance().getBasicModel().getAgentId());
            jsonObject.put("accountId", AgentConfig.getInstance().getBasicModel().getAccountId());
            jsonObject.put("hostId", AgentConfig.getInstance().getBasicModel().getHostId());
            jsonObject.put("appId", AgentConfig.getInstance().getBasicModel().getAppId());
            String param = JSONUtil.toJSONString(jsonObject);

            // 访问远程配置服务,获取服务端配置的文件
            String lastModifyUrl = AgentConfig.getInstance().getUrlModel().getLastModifyUrl();
            // False means the last-modify request failed or returned a bad code or no data, so
            // nothing is fetched or refreshed.
            boolean isModify = checkLastModifyConfig(lastModifyUrl, param);

            //没更新的情况下不做处理
            if (!isModify) {
                return false;
            }
            // Committed and staged values match only when an earlier settings fetch already
            // succeeded for this same time and response text. In that case the poll reports true
            // without fetching settings again. Until a first success, the committed values are
            // still their start values of -2 and an empty string.
            if (lastModifyTime == tempLastModifyTime && lastModifyResponse.equals(tempLastModifyResponse)) {
                return true;
            }

            //配置文件更新或启动的情况，抓取最新配置
            String codeSettingUrl = AgentConfig.getInstance().getUrlModel().getCodeSettingUrl();
            boolean isCodeSetting = checkCodeSettingConfig(codeSettingUrl, param);

            // Committing the staged time and text here is what lets later identical polls take the
            // early return above.
            if (isCodeSetting) {
                lastModifyTime = tempLastModifyTime;
                lastModifyResponse = tempLastModifyResponse;

                //远程配置有更新，刷新agent配置
                AgentConfig.getInstance().refresh();

                return true;

            } else if (isModify) {

                //配置文件更新了，但配置信息未获取到，刷新agent配置，使相同属性配置替换正常
                AgentConfig.getInstance().refresh();
            }

        } catch (Exception ex) {
            // An exception leaves the committed values untouched, so the next poll runs both
            // stages again.
            log.error("Exception : ", ex);
        }
        return false;
    }

    /***
     * 远程访问 lastModifyTimeUrl
     * @param url      lastModifyTimeUrl
     * @param param    param
     * @return 返回值
     */
    private boolean checkLastModifyConfig(String url, String param) {
        try {
            // 访问远程配置服务,获取服务端配置的文件
            String lastModifyRespData = HttpUtil.httpPost(url, param);

            log.info("LastModifyUrl = [%s], param = [%s], ResponseData = [%s]", url, param, lastModifyRespData);

            RemoteSyncConfigAdpater lastModifyObj = JSONUtil.parseAsBean(lastModifyRespData, RemoteSyncConfigAdpater.class);

            // 远程服务访问结果异常
            if (lastModifyObj == null || lastModifyObj.getCode() != 1000) {
                log.warn("LastModify response or code exception.");
                return false;
            } else if (lastModifyObj.getData() == null) {
                log.warn("LastModify response data is null.");
                return false;
            }

            // 判断服务端远程配置是否已更改
            long modifyTime = lastModifyObj.getData().getLast_modify_time();
            // The time is compared with the committed value but the text with the staged one; when
            // both match, nothing is restaged or reparsed.
            if (modifyTime == lastModifyTime && tempLastModifyResponse.equals(lastModifyRespData)) {
                log.info("LastModify modify time [%s] has not changed.", modifyTime);
                return true;
            }

            // 更改存储远程更改时间
            tempLastModifyTime = modifyTime;
            log.info("LastModify modify time [%s] has been changed and reparsed.", modifyTime);

            // 更改存储远程更改时间响应内容
            tempLastModifyResponse = lastModifyRespData;

            // 解析服务端远程配置的内容
            ServerConfigImpl.getInstance().parse(lastModifyObj.getData());

            return true;

        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
        return false;
    }

    private boolean checkCodeSettingConfig(String url, String param) {
        try {
            // 访问远程配置服务,获取服务端配置的文件
            String respConfigData = HttpUtil.httpPost(url, param);

            log.info("CodeSettingUrl = [%s], param = [%s], ResponseData = [%s]", url, param, respConfigData);
            // Quoted "N.A" values become empty strings before the body is mapped to the adapter.
            respConfigData = respConfigData.replace("\"N.A\"", "\"\"");
            RemoteSyncConfigAdpater remoteAgentConfigAdapter = JSONUtil.parseAsBean(respConfigData, RemoteSyncConfigAdpater.class);
            // 远程服务访问结果异常
            long  code = remoteAgentConfigAdapter.getCode();

            if (code != 1000l) {
                log.warn("CodeSetting response code [%s] exception.", code);
                return false;
            }
            remoteAgentConfigAdapter.getData();

            RemoteAgentConfigAdapterUtil util = new RemoteAgentConfigAdapterUtil();
            RemoteAgentConfig remoteAgentConfig = util.adapt(remoteAgentConfigAdapter);
            // The adapted config is published on AgentInstance and parsed into ServerConfigImpl
            // before the retransformer check, so both happen even when this method then returns
            // false.
            AgentInstance.setRemoteAgentConfig(remoteAgentConfig);

            ServerConfigImpl.getInstance().parse(remoteAgentConfig);

            // Without a retransformer the user-defined intercepts are not added and false is
            // returned, so checkConfig keeps the old committed values and the next poll fetches
            // the settings again.
            if (AgentInstance.getAgentInstance().getRetransformer() != null) {
                UserDefineMonitor udm = new UserDefineMonitor(AgentInstance.getAgentInstance());
                udm.addIntercept();
                return true;
            } else {
                log.warn("agent is not start over........,automatically pull again after one minute");
                return false;
            }
        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
        return false;
    }


    /**
     * The next getInstance builds a fresh monitor with start values, while callers still holding
     * the old object keep its state.
     */
    public void reset() {
        instance = null;

    }
}
