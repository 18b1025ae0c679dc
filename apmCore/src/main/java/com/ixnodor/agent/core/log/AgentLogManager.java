package com.ixnodor.agent.core.log;

import com.ixnodor.agent.common.log.FileTrapper;
import com.ixnodor.agent.common.log.FileTrapperNative;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.model.ConfigLogModel;

import java.io.File;

/**
 * Applies the log settings (ConfigLogModel) to IxnodorLogger and applies them again after every
 * configuration refresh. The level is applied only when the configured level or mismatch text
 * changes, so a rollback by ConfigMonitorThread stands until the setting itself changes.
 */
public final class AgentLogManager {
    /** Java log file name, under the agent log directory */
    private static final String LOG_FILE_NAME = "javaagent.log";

    private static FileTrapper fileTrapper;
    private static String appliedLevel;

    private static final AgentConfig.IConfigListener LISTENER = new AgentConfig.IConfigListener() {
        @Override
        public void configListener(AgentConfig cfg) {
            apply(cfg);
        }
    };

    private AgentLogManager() {
    }

    public static void logInit() {
        apply(AgentConfig.getInstance());
        AgentConfig.addConfigListener(LISTENER);
    }

    private static synchronized void apply(AgentConfig cfg) {
        ConfigLogModel model = cfg.getLogModel();
        String level = model.getLogLevel() + "/" + model.getLogMisMatch();
        if (!level.equals(appliedLevel)) {
            appliedLevel = level;
            IxnodorLogger.configure(model.getLogLevel(), model.getLogMisMatch());
        }
        File file = new File(cfg.getPathModel().getAgentLogDir(), LOG_FILE_NAME);
        if (model.isLogFileLog() && (fileTrapper == null || !file.equals(fileTrapper.getFile()))) {
            if (fileTrapper != null) {
                fileTrapper.shutdown();
                fileTrapper.close();
            }
            fileTrapper = new FileTrapper(file, model.getLogTakeSize(), model.getLogQueueSize(), model.getLogTakeSleep(), model.isLogFileSync());
            IxnodorLogger.getLogger().addTrapper(fileTrapper);
            fileTrapper.start();
        } else if (!model.isLogFileLog() && fileTrapper != null) {
            fileTrapper.shutdown();
            fileTrapper.close();
            fileTrapper = null;
        }
        IxnodorLogger.getLogger().resetTrapper(model.getLogFileNum(), model.getLogFileSize(), model.isLogStack());
        IxnodorLogger.setTrapper(new FileTrapperNative(model.isLogFileLog() ? fileTrapper : null, model.isLogException()));
    }
}
