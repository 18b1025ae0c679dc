/*
 * Applies upgrade and backoff commands from a heartbeat response by renaming directories next to
 * the agent root, then reports the outcome to a status URL. processJavaAgentUpGrade checks the
 * response and derives the working paths, which it stores in instance and static fields. It then
 * dispatches on the data code: 1 runs UPGRADE and 2 runs BACKOFF. Both build a result map and
 * finish in notifyBackendResult, which posts the map, records the code in plugin.properties and
 * clears the shared busy flag. Each swap first moves the root to a temp sibling so a rollback can
 * rename it back. notifyBackendOnReStart separately sends a one-time status report from a
 * background thread.
 */
package com.ixnodor.agent.core.base;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.FileUtil;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.common.util.MD5Util;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.data.send.HeartBeatDataWorker;
import com.ixnodor.agent.core.httpclient.HTTPSocket;
import com.ixnodor.agent.core.util.HttpUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * UpGrade Manage class
 *
 */
public class UpGradeProcessor {
    private static AgentLog log = IxnodorLogger.getLog(UpGradeProcessor.class);

    /**
     * Installed agent directory; plugin.properties is read from here and every rename moves
     * content into or out of it.
     */
    private String agentRootPath;
    private String agentStatusUrl;
    /**
     * Parent of the root with any trailing separator removed; the zip is saved and unzipped here.
     */
    private String agentParentPath;
    /**
     * Regenerated on every accepted heartbeat, so each download gets a fresh name.
     */
    private String agentDownloadZipFile;
    /**
     * Sibling directory holding the previous version, which BACKOFF renames back into the root.
     */
    private String agentBackPath;

    /**
     * Lazily created by getInstance and reused for every later call.
     */
    private static UpGradeProcessor upGradeProcessor;
    /**
     * Static, not per instance: UPGRADE moves the current root here, and rollBackUpGrade renames
     * it back on failure.
     */
    private static String upGradeBakTemp;
    /**
     * Static counterpart for BACKOFF: the current root is parked here, and rollBackOff restores
     * it.
     */
    private static String backOffBakTemp;

    public static UpGradeProcessor getInstance() {
        if (upGradeProcessor == null) {
            upGradeProcessor = new UpGradeProcessor();
        }

        return upGradeProcessor;
    }

    /**
     * Builds prefix_MD5(root)_yyyyMMddHHmm.zip. The hash segment lets UPGRADE delete earlier
     * downloads for the same root, so agentRootPath must already be set.
     */
    private String genDownloadZipFileName() {
        String rootPathMD5 = StringUtil.MD5(agentRootPath);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(JAVAAGENT_DOWNLOAD_PREIX);
        stringBuilder.append("_");
        stringBuilder.append(rootPathMD5);
        stringBuilder.append("_");
        final SimpleDateFormat ZIP_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
        stringBuilder.append(ZIP_DATE_FORMAT.format(new Date()));
        stringBuilder.append(JAVAAGENT_DOWNLOAD_SUFFIX);

        return stringBuilder.toString();
    }

    /**
     * Busy flag shared by UPGRADE and BACKOFF: each sets it after its early checks, and
     * notifyBackendResult clears it in its finally block.
     */
    private static boolean isUpGradeProcessorWorking = false;

    private static final String JAVAAGENT_DOWNLOAD_PREIX = "JavaAgentDownload";
    private static final String JAVAAGENT_DOWNLOAD_SUFFIX = ".zip";

    //Result codes reported to the backend
    private static final int CODE_UPGRADE_SUCCESS = 5;
    private static final int CODE_BACKOFF_SUCCESS = 6;
    /**
     * plugin.properties key written by recordLastOperation and read back by
     * notifyBackendOnReStart.
     */
    private static final String LAST_OPERATION = "last_operation";

    /**
     * Two levels of code: the envelope code must be 1000, and the code inside data picks the
     * action. Any Throwable, including a missing key or a failed cast, is logged here and never
     * reaches the caller.
     */
    public void processJavaAgentUpGrade(HTTPSocket http, String agentRootPath, String agentStatusUrl) {
        try {
            /*
               HeartBeat 返回结果中 data 的字段
                path  String  下载文件路径
                newVersion  String  最新的远程 javaagent 版本号
                appName String  javaagent 对应的appName
                code  long  返回码 1：有upgrade包 2：需要backoff到之前版本
                md5  String  升级包的md5信息
            */
            log.info("UpGradeProcessor processJavaAgentUpGrade , agentRootPath is :%s ,agentStatusUrl is :%s", agentRootPath, agentStatusUrl);
            String body = http.getBody();
            Map<String, Object> result = null;
            if (StringUtil.isEmpty(body)) {
                log.warn("UpGradeProcessor return empty body:%s,will not execute JavaAgent Upgrade functions", body);
                return;
            } else {
                result = JSONUtil.parseAsMap(body);
                // A missing "code" key throws on toString, and the outer catch handles it.
                int code = Integer.valueOf(result.get("code").toString());
                if (code != 1000) {
                    log.warn(" heartBeat return errorCode :%s,will not execute JavaAgent Upgrade functions", code);
                    return;
                } else {
                    // The cast throws if data is not a map, which the outer catch logs; a null or
                    // empty map stops here.
                    result = (Map<String, Object>) result.get("data");
                    log.info("heartBeat result data----> [%s]", String.valueOf(result));
                    if (result == null || result.size() <= 0) {
                        log.warn("heartBeat parse error result: %s", String.valueOf(result));
                        return;
                    }
                }
                // Fields are assigned only after the response validates, so a rejected heartbeat
                // leaves the previous paths in place.
                this.agentRootPath = agentRootPath;
                // Must follow the agentRootPath assignment, because the name hashes that path.
                this.agentDownloadZipFile = genDownloadZipFileName();
                this.agentStatusUrl = agentStatusUrl;
                final File parentDir = new File(agentRootPath);
                this.agentParentPath = parentDir.getParent();
                // Trimmed so later concatenation with File.separator does not double it. If the
                // root has no parent, getParent returns null, and the outer catch logs the
                // failure.
                if (this.agentParentPath.endsWith(File.separator)) {
                    this.agentParentPath = this.agentParentPath.substring(0, agentParentPath.length() - 1);
                }
                this.agentBackPath = this.agentRootPath + "_bak";
                log.debug("agentParentPath is :%s", this.agentParentPath);
                // Both temp paths are derived here on every heartbeat, before either UPGRADE or
                // BACKOFF runs.
                upGradeBakTemp = agentRootPath + "_bak_upgradeTemp";
                backOffBakTemp = agentRootPath + "_bak_backoffTemp";

                int codeUpGrade = Integer.parseInt(result.get("code").toString());
                if (codeUpGrade == 1) {
                    this.UPGRADE(result);
                } else if (codeUpGrade == 2) {
                    this.BACKOFF(result);
                } else {
                    log.warn("heartBeat return unknown upgrade code : %s", codeUpGrade);
                }
            }
        } catch (Throwable e) {
            log.error("JavaAgent Upgrade execute failed! ", e);
        }
    }

    /**
     * @param result 心跳返回的升级数据
     */
    public void UPGRADE(Map<String, Object> result) throws IOException {

        //code: 3 下载并解压失败或者被升级应用停止升级
        //code: 5 升级成功

        //初始化JSON参数values
        Map<String, Object> jsonObject = new LinkedHashMap<String, Object>();
        // The report map is filled before the busy check, so even a rejected call can report code
        // 3 with account, agent, version and app name.
        String run_version = AgentConfig.getInstance().getBasicModel().getDataVersion();
        jsonObject.put("account_id", AgentConfig.getInstance().getBasicModel().getAccountId());
        jsonObject.put("agentId", AgentConfig.getInstance().getBasicModel().getAgentId());
        jsonObject.put("ip", AgentConfig.getInstance().getBasicModel().getSip());
        long timeStamp = HeartBeatDataWorker.startTimeStamp;
        jsonObject.put("timestamp", timeStamp);
        jsonObject.put("version", run_version);
        jsonObject.put("downloadedVersion", result.get("newVersion"));
        jsonObject.put("appName", result.get("appName"));

        if (isUpGradeProcessorWorking) {
            log.error("UpGradeProcessor upGrade is still working ! please wait !");
            notifyBackendResult(jsonObject, 3);
            return;
        }
        isUpGradeProcessorWorking = true;
        String path = (String) result.get("path");
        String newVersion = (String) result.get("newVersion");
        // The installed version comes from plugin.properties. If it equals a non-empty newVersion,
        // nothing is downloaded and success is reported. An empty newVersion always goes on to
        // download.
        String version = FileUtil.readFile(agentRootPath + File.separator + "plugin.properties", "plugin.version");
        if (!StringUtil.isEmpty(newVersion) && version.compareTo(newVersion) == 0) {
            log.info("version [%s], newVersion [%s] , will not download ! ", version, newVersion);
            // -1 means no backup directory, or no readable version in it.
            String backupVersion = "-1";
            try {
                final File bakFile = new File(this.agentBackPath);
                if (bakFile.exists()) {
                    log.info("[examplecorp] Current JavaAgent backUp  exists : %s ", this.agentBackPath);
                    backupVersion = FileUtil.readFile(this.agentBackPath + File.separator + "plugin.properties", "plugin.version");
                }
            } catch (Exception e) {
                log.warn("backupVersion failed :%s", e);
            }

            if (StringUtil.isEmpty(backupVersion)) {
                backupVersion = "-1";
            }
            jsonObject.put("backupVersion", backupVersion);

            notifyBackendResult(jsonObject, CODE_UPGRADE_SUCCESS);
            return;
        } else {
            String fileMD5String = "";

            //下载压缩包
            final HTTPSocket http = new HTTPSocket();
            try {
                // Exceptions are only logged; a failed fetch shows up as null body bytes and is
                // handled in the else branch.
                http.lowLevelSend(path, null);
            } catch (Exception e) {
                log.debug("http send exception [%s]", e.toString());
            }

            byte[] bodyBytes = http.getBodyBytes();
            log.debug("http.getBodyBytes() :%s", bodyBytes);

            File zipFile = new File(this.agentParentPath, this.agentDownloadZipFile);
            if (bodyBytes != null) {
                try {
                    // Any file in the parent whose name contains this root's hash is deleted,
                    // which clears earlier downloads for the same root; other roots produce other
                    // hashes.
                    final String rootPathMD5 = StringUtil.MD5(this.agentRootPath);
                    final File parentDir = new File(this.agentParentPath);
                    final File[] files = parentDir.listFiles();
                    for (final File file : files) {
                        try {
                            if (file.getName().contains(rootPathMD5)) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            log.warn("drop pre downloadFile failed: %s,error is:%s", file.getName(), e);
                        }
                    }

                    FileUtil.saveFileData(this.agentParentPath, this.agentDownloadZipFile, bodyBytes);

                    //计算新下载压缩包的MD5信息
                    fileMD5String = MD5Util.getFileMD5String(zipFile);
                } catch (IOException e) {
                    log.warn("saveFileData javaagent.zip failed :%s", e);
                    notifyBackendResult(jsonObject, 3);
                    return;
                }
                // String.valueOf turns a missing md5 into "null", which never matches a computed
                // hash, so the check fails and code 3 is sent.
                String md5 = String.valueOf(result.get("md5"));
                log.info("remote md5 is [%s],fileMD5String = [%s] ", md5, fileMD5String);
                if (!md5.equals(fileMD5String)) {
                    log.error("md5 check failed !remote md5 is [%s],fileMD5String = [%s] ", md5, fileMD5String);
                    notifyBackendResult(jsonObject, 3);
                    return;
                }

                // Read from the root before it is renamed, so this holds the installed version,
                // not the downloaded one; the comparison with run_version below relies on that.
                newVersion = FileUtil.readFile(agentRootPath + File.separator + "plugin.properties", "plugin.version");

                File src = new File(agentRootPath);
                File des = new File(upGradeBakTemp);
                // The current root moves aside first; if that rename fails nothing has changed
                // yet, so code 3 is reported without a rollback.
                if (src.renameTo(des) != true) {
                    log.warn("Failed to renameTo file");
                    notifyBackendResult(jsonObject, 3);
                    return;
                } else {
                    try {
                        //解压下载的javaagent压缩包
                        String agentpath = this.agentParentPath + File.separator;
                        log.info("agentpath---> [ %s]", agentpath);
                        // The returned name is joined to the parent path as the extracted
                        // directory; null counts as failure and the old root is restored.
                        String agentname = FileUtil.unZipFiles(zipFile, agentpath, 1L);
                        if (agentname == null) {
                            rollBackUpGrade();
                            log.warn("Failed to unzip download file");
                            notifyBackendResult(jsonObject, 3);
                            return;
                        }
                        src = new File(agentpath + agentname);
                        des = new File(agentRootPath);
                        // Moves the extracted directory onto the now-vacant root path.
                        if (src.renameTo(des) != true) {
                            rollBackUpGrade();
                            log.warn("Failed to renameTo file");
                            notifyBackendResult(jsonObject, 3);
                            return;
                        }
                        try {
                            String agent_properties_bak_path = upGradeBakTemp + File.separator + "conf" + File.separator + "agent.properties";
                            String agent_properties_path = this.agentRootPath + File.separator + "conf" + File.separator + "agent.properties";
                            log.info("agent_properties_bak_path---> [ %s]\uff0c agent_properties_path---> [ %s]", agent_properties_bak_path, agent_properties_path);
                            // Keeps the old configuration in the new install. A failed copy is
                            // fatal and rolls back, unlike the log copy below, which is only
                            // logged.
                            FileUtil.copyFile(agent_properties_bak_path, agent_properties_path);
                        } catch (Exception e) {
                            log.warn("Failed to copy agent.properties file,will roll back !");
                            rollBackUpGrade();
                            notifyBackendResult(jsonObject, 3);
                            return;
                        }

                        try {
                            String agent_log_bak_path = upGradeBakTemp + File.separator + "logs" + File.separator + "javaagent.log";
                            String agent_log_path = this.agentRootPath + File.separator + "logs" + File.separator + "javaagent.log";
                            FileUtil.copyFile(agent_log_bak_path, agent_log_path);
                        } catch (Exception e) {
                            log.warn("Failed to copy javaagent.log file,will not copy logs");
                        }

                        // A running version that differs from the installed one means an upgrade
                        // already ran since start, so _bak is kept as is and the parked copy is
                        // discarded. When they match, the parked copy becomes the new _bak.
                        if (run_version.compareTo(newVersion) != 0) {
                            log.warn("JavaAgent execute backUp before,will not gen other backUp");
                            FileUtil.delete(upGradeBakTemp);
                            reInitLogger();
                        } else {
                            src = new File(upGradeBakTemp);
                            des = new File(agentBackPath);
                            // The old backup is removed first so the rename can land, leaving only
                            // one prior version in _bak.
                            if (des.exists()) FileUtil.delete(des.getAbsolutePath());

                            if (src.renameTo(des) != true) {
                                rollBackUpGrade();
                                log.warn("Failed to renameTo file");
                                notifyBackendResult(jsonObject, 3);
                                return;
                            }
                            reInitLogger();
                            log.info("JavaAgent execute backUp ,backUp version is: %s", run_version);
                        }

                        log.info("New Version JavaAgent Download Success ,NewVersion is: RunVersion is:%s, ", result.get("newVersion"), run_version);

                        // Read after the swap so the report names the backup that now exists, or
                        // -1.
                        String backupVersion = "-1";
                        try {
                            final File bakFile = new File(this.agentBackPath);
                            if (bakFile.exists()) {
                                log.info("[examplecorp] Current JavaAgent backUp  exists : %s ", this.agentBackPath);
                                backupVersion = FileUtil.readFile(this.agentBackPath + File.separator + "plugin.properties", "plugin.version");
                            }
                        } catch (Exception e) {
                            log.warn("backupVersion failed :%s", e);
                        }

                        if (StringUtil.isEmpty(backupVersion)) {
                            backupVersion = "-1";
                        }

                        jsonObject.put("backupVersion", backupVersion);

                        notifyBackendResult(jsonObject, CODE_UPGRADE_SUCCESS);
                    } catch (Throwable e) {
                        log.warn("Failed to upgrade javaagent file,will roll back :%s", e);
                        rollBackUpGrade();
                        notifyBackendResult(jsonObject, 3);
                    }
                }
            } else {
                // Reached when the download produced no body; nothing on disk was changed, so no
                // rollback runs.
                log.warn("http.getBodyBytes() is null ! will roll back!");
                notifyBackendResult(jsonObject, 3);
                return;
            }
        }

    }

    /**
     * 上报升级结果消息的函数
     *
     * @param jsonObject jsonObject结果
     * @param code       状态值
     */
    public void notifyBackendResult(Map<String, Object> jsonObject, int code) {
        // Codes 5 and 6 count as success. For any other code, downloadedVersion is overwritten
        // with the version now on disk, so after a rollback the backend sees what is installed.
        try {
            if (CODE_BACKOFF_SUCCESS != code && CODE_UPGRADE_SUCCESS != code) {
                String agentHomeVersion = FileUtil.readFile(this.agentRootPath + File.separator + "plugin.properties", "plugin.version");
                jsonObject.put("downloadedVersion", agentHomeVersion);
                log.info("current operation is not success,will reset downloadedVersion to: %s", agentHomeVersion);
            }
            jsonObject.put("code", code);

            String content = JSONUtil.toJSONString(jsonObject);
            log.info("JavaAgent Send result url is [%s], param [%s]", agentStatusUrl, content);
            // Up to three posts, stopping at the first non-null reply; for example null, null,
            // then a reply logs success after 3 tries. The code is recorded whether or not any
            // post succeeds.
            for (int i = 1; i <= 3; i++) {
                String result = HttpUtil.httpPost(agentStatusUrl, content);
                if (result != null) {
                    log.info("notifyUpGradeResult success after %s times !", i);
                    break;
                } else {
                    log.warn("notifyUpGradeResult failed for %s times !", i);
                }
            }
            recordLastOperation(code);
        } finally {
            //finally, reset isUpGradeProcessorWorking = false;
            isUpGradeProcessorWorking = false;
        }
    }

    /**
     * UPGRADE失败时的回滚
     */
    private void rollBackUpGrade() {
        // Deletes whatever sits at the root, possibly a partial new install, then renames the
        // parked copy back. The rename result is only logged and exceptions are swallowed, so
        // callers still send their failure report.
        try {
            File src = new File(upGradeBakTemp);
            File des = new File(agentRootPath);
            FileUtil.delete(des.getAbsolutePath());
            boolean result = src.renameTo(des);

            reInitLogger();
            log.info("rollBackUpGrade result :%s", result);
        } catch (Exception e) {
            log.warn("rollBackUpGrade failed :%s", e);
        }
    }

    /**
     * 重置日志，当前不做任何处理
     */
    private void reInitLogger() {
    }

    private void rollBackOff() {
        // Same restore for BACKOFF, but without a catch: exceptions propagate to the calling
        // block.
        File src = new File(backOffBakTemp);
        File des = new File(agentRootPath);
        FileUtil.delete(des.getAbsolutePath());

        boolean result = src.renameTo(des);

        reInitLogger();
        log.info("rollBackOff() result :%s", result);
    }


    /**
     * HeartBeatDataWorker 收到 BACKOFF 消息处理函数
     *
     * @param result 备注信息
     */
    public void BACKOFF(Map<String, Object> result) throws IOException {
        //注意： 如果执行过程中有异常ROLL BACK BACKOFF


        //初始化JSON参数values
        Map<String, Object> jsonObject = new LinkedHashMap<String, Object>();
        // Swap order: root to backOffBakTemp, then _bak to root, then copy the log, then delete
        // the temp. Every failure path reports code 4.
        String run_version = AgentConfig.getInstance().getBasicModel().getDataVersion();
        jsonObject.put("account_id", AgentConfig.getInstance().getBasicModel().getAccountId());
        jsonObject.put("agentId", AgentConfig.getInstance().getBasicModel().getAgentId());
        jsonObject.put("ip", AgentConfig.getInstance().getBasicModel().getSip());
        long timeStamp = HeartBeatDataWorker.startTimeStamp;
        jsonObject.put("timestamp", timeStamp);

        // An unreadable installed version reports 4 before the busy check, so the flag is not set
        // by this call.
        String agentHomeVersion = FileUtil.readFile(agentRootPath + File.separator + "plugin.properties", "plugin.version");
        if (StringUtil.isEmpty(agentHomeVersion)) {
            //查不出本地的版本号，上报回退失败
            jsonObject.put("newVersion", "");
            jsonObject.put("downloadedVersion", "");
            jsonObject.put("appName", result.get("appName"));
            log.warn("parse agentHomeVersion failed :%s", agentHomeVersion);
            notifyBackendResult(jsonObject, 4);
            return;
        }

        jsonObject.put("newVersion", agentHomeVersion);
        jsonObject.put("downloadedVersion", agentHomeVersion);
        jsonObject.put("appName", result.get("appName"));

        // Unlike UPGRADE, a busy rejection sends no report.
        if (isUpGradeProcessorWorking) {
            log.error("UpGradeProcessor backoff is still working ! please wait !");
            return;
        }
        isUpGradeProcessorWorking = true;
        final File JavaAgent_bak = new File(agentBackPath);
        // With no backup there is nothing to restore. If the running and installed versions match,
        // there is nothing to undo and success (6) is reported; otherwise an upgrade is pending
        // that cannot be reverted, so 4 is reported.
        if (!JavaAgent_bak.exists()) {
            //备份目录不存在，无法回退
            log.warn("backup file is not exists! JavaAgent can not backoff :%s", JavaAgent_bak.getAbsolutePath());
            if (run_version.compareTo(agentHomeVersion) == 0) {
                log.info("run_version : %s is not less than agentHomeVersion:%s ,will not back off", run_version, agentHomeVersion);
                jsonObject.put("backupVersion", -1);

                notifyBackendResult(jsonObject, CODE_BACKOFF_SUCCESS);
            } else {
                log.info("run_version : %s is less than agentHomeVersion:%s ", run_version, agentHomeVersion);
                notifyBackendResult(jsonObject, 4);
            }
            return;
        }
        File src = new File(agentRootPath);
        File des = new File(backOffBakTemp);

        try {
            // Clears any temp left by an earlier run so the next rename has a free target.
            FileUtil.delete(backOffBakTemp);
        } catch (Exception e) {
            log.warn("delete agentRootPath_old failed ,will roll back! :%s", e);
            notifyBackendResult(jsonObject, 4);
            return;
        }
        if (src.renameTo(des) != true) {
            log.warn("Failed to JavaAgent renameTo JavaAgent_old");
            notifyBackendResult(jsonObject, 4);
            return;
        }

        try {
            src = new File(agentBackPath);
            des = new File(agentRootPath);
            try {
                // The root was just renamed away, so this normally removes nothing; a failure
                // still restores from the temp.
                FileUtil.delete(agentRootPath);
            } catch (Exception e) {
                log.warn("delete agentRootPath failed ,will roll back! :%s", e);
                rollBackOff();
                notifyBackendResult(jsonObject, 4);
                return;
            }

            // After this rename the _bak directory becomes the root and no longer exists as a
            // backup, which is why backupVersion is sent as -1 below.
            if (src.renameTo(des) != true) {
                log.debug("Failed to JavaAgent_bak renameTo JavaAgent");
                rollBackOff();
                notifyBackendResult(jsonObject, 4);

                return;
            }

            //拷贝日志
            String agent_log_bak_path = backOffBakTemp + File.separator + "logs" + File.separator + "javaagent.log";
            String agent_log_path = agentRootPath + File.separator + "logs" + File.separator + "javaagent.log";

            try {
                // Carries the log from the version being replaced into the restored root; failure
                // is only logged.
                FileUtil.copyFile(agent_log_bak_path, agent_log_path);
            } catch (Exception e) {
                log.warn("copyFile :%s, to %s, failed ,will not copy log:%s", agent_log_bak_path, agent_log_path, e);
            }
        } catch (Exception e) {
            log.warn("javaagent backoff failed   :%s", e);
            rollBackOff();
            notifyBackendResult(jsonObject, 4);
            return;
        }

        try {
            // Failing to delete the parked copy does not undo a backoff that has already
            // completed.
            FileUtil.delete(backOffBakTemp);
        } catch (Exception e) {
            log.warn("delete agentRootPath_old failed  :%s", e);
        }

        reInitLogger();

        // Re-read from the restored root so the success report names the version actually in
        // place.
        agentHomeVersion = FileUtil.readFile(agentRootPath + File.separator + "plugin.properties", "plugin.version");
        jsonObject.put("newVersion", agentHomeVersion);
        jsonObject.put("downloadedVersion", agentHomeVersion);
        jsonObject.put("backupVersion", -1);

        notifyBackendResult(jsonObject, CODE_BACKOFF_SUCCESS);
    }

    /**
     * Static guard so only the first call in this process starts a report thread.
     */
    private static boolean hasNotifyBackendOnReStart = false;

    /**
     * Java进程重启时向引擎发送心跳函数
     *
     * @param agentStatusUrl 升级数据url
     * @param agentRootPath  agentRootPath路径
     */
    public void notifyBackendOnReStart(final String agentStatusUrl, final String agentRootPath) {
        // The flag is set before the thread starts, so a report that fails all three posts is not
        // retried by later calls.
        if (UpGradeProcessor.hasNotifyBackendOnReStart)
            return;
        hasNotifyBackendOnReStart = true;
        new Thread() {
            public void run() {
                try {
                    String rootPath = agentRootPath;
                    // Trimmed here separately because agentRootPath is not assumed to be
                    // normalized yet on this path.
                    if (rootPath.endsWith(File.separator)) {
                        rootPath = rootPath.substring(0, rootPath.length() - 1);
                    }
                    final String bakFilePath = rootPath + "_bak";
                    final File bakFile = new File(bakFilePath);

                    final Map<String, Object> jsonObject = new HashMap<String, Object>();
                    String backupVersion = "-1";
                    String downloadedVersion = "";
                    // 获取JavaAgent版本号
                    String run_version = AgentConfig.getInstance().getBasicModel().getDataVersion();
                    if (bakFile.exists()) {
                        log.monitor("[examplecorp] Current JavaAgent backUps exists:%s ", bakFilePath);
                        backupVersion = FileUtil.readFile(bakFilePath + File.separator + "plugin.properties", "plugin.version");
                    } else {
                        log.monitor("[examplecorp] Current JavaAgent backUps will gen :%s  ", bakFilePath);
                    }

                    //读取上次记录的操作结果
                    String code = FileUtil.readFile(rootPath + File.separator + "plugin.properties", LAST_OPERATION);
                    if (StringUtil.isEmpty(code)) {
                        code = "-1";
                    }

                    //记录过上次操作结果，说明发生过升级或回退
                    if (!"-1".equals(code)) {
                        // After a recorded operation, the version now running is reported as the
                        // downloaded one; otherwise the field stays empty.
                        downloadedVersion = run_version;
                    }

                    // Sent as the string "-1", where notifyBackendResult sends an integer code.
                    jsonObject.put("code", "-1");
                    jsonObject.put("account_id", AgentConfig.getInstance().getBasicModel().getAccountId());
                    jsonObject.put("agentId", AgentConfig.getInstance().getBasicModel().getAgentId());
                    jsonObject.put("ip", AgentConfig.getInstance().getBasicModel().getSip());
                    long timeStamp = HeartBeatDataWorker.startTimeStamp;
                    jsonObject.put("timestamp", timeStamp);

                    jsonObject.put("version", run_version);
                    jsonObject.put("downloadedVersion", downloadedVersion);

                    if (StringUtil.isEmpty(backupVersion)) {
                        backupVersion = "-1";
                    }
                    jsonObject.put("backupVersion", backupVersion);

                    String content = JSONUtil.toJSONString(jsonObject);
                    log.info("JavaAgent Send result url is [%s], param [%s]", agentStatusUrl, content);
                    // Same three-try policy as notifyBackendResult; returning from run ends the
                    // thread on the first non-null reply.
                    for (int i = 1; i <= 3; i++) {
                        String result = HttpUtil.httpPost(agentStatusUrl, content);
                        if (result != null) {
                            log.info("notifyBackendOnReStart success after %s times !", i);
                            return;
                        } else {
                            log.warn("notifyBackendOnReStart failed for %s times !", i);
                        }
                    }
                } catch (Exception e) {
                    log.warn("notifyBackendOnReStart error :%s", e);
                }
            }
        }.start();
    }

    /**
     * 升级操作后，记录本次执行结果到plugin.properties中
     *
     * @param code 操作结果
     */
    private void recordLastOperation(int code) {
        // Rewrites plugin.properties in full: every line containing the key becomes key=code, and
        // the key is appended if absent. For example, plugin.version=X plus last_operation=3 with
        // code 5 becomes plugin.version=X plus last_operation=5.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        BufferedWriter bufferedWriter = null;
        BufferedReader bufferedReader = null;

        try {
            File file = new File(agentRootPath, "plugin.properties");

            fis = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(fis));

            StringBuilder datas = new StringBuilder();
            String temp = null;
            String lineSeparator = System.getProperty("line.separator", "\n");
            while ((temp = bufferedReader.readLine()) != null) {
                // Matches the key anywhere in a line, not only as a key prefix, so any line
                // mentioning it is replaced.
                if (temp.contains(LAST_OPERATION)) {
                    //replace
                    temp = LAST_OPERATION + "=" + code;
                }
                datas.append(temp);
                datas.append(lineSeparator);
            }

            String result = datas.toString();
            // Checked after replacement, so a file that already has the key gets no second entry;
            // an appended entry has no trailing separator.
            if (!result.contains(LAST_OPERATION)) {
                //not exist add to properties
                datas.append(LAST_OPERATION + "=" + code);
            }
            // The file is truncated only after all of it has been read into memory; read or write
            // failures are only logged.
            fos = new FileOutputStream(file, false);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufferedWriter.write(datas.toString());
            bufferedWriter.flush();
        } catch (Exception e) {
            log.warn("recordLastOperation: %s failed: %s", code, e);
        } finally {
            // Each stream is closed on its own, with close errors ignored, so one failing close
            // does not skip the rest.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
