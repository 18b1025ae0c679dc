/*
 * A lazily created singleton that runs the jvm and jboss7 log-manager initialization until one
 * attempt succeeds. tryInitLogManager keeps the two objects and, outside a JBoss environment,
 * initializes them at once. Under JBoss it only extends jboss.modules.system.pkgs and leaves
 * initialization to doInitLogManager, which needs tryInitLogManager to have stored the objects
 * first. Both paths check the static hasInit flag, then check it again under the class lock, so
 * concurrent callers run init once. shutdown drops the instance and clears the flag, so a later
 * getInstance starts over.
 */
package com.ixnodor.agent.core.data.send;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.tracedata.SymbolicRecord;
import com.ixnodor.agent.common.tracedata.TraceRecord;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.def.Jvm;
import com.ixnodor.agent.core.def.jboss.Jboss7;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Observer of LogManager class
 *
 */
public class LogManagerObserver {
    private final AgentLog log = IxnodorLogger.getLog(LogManagerObserver.class);
    /**
     * Volatile lets threads that skip the lock in getInstance see a fully constructed instance.
     */
    private volatile static LogManagerObserver logManagerObserver;
    private volatile static boolean hasInit = false;

    private Jvm jvm;
    private Jboss7 jboss7;

    public static LogManagerObserver getInstance() {
        if (logManagerObserver == null) {
            synchronized (LogManagerObserver.class) {
                if (logManagerObserver == null) {
                    logManagerObserver = new LogManagerObserver();
                }
            }
        }
        return logManagerObserver;
    }

    /**
     * @return 日志管理是否已初始化
     */
    public boolean islogManagerInited() {
        return hasInit;
    }

    /**
     * 收到交互记录后初始化 jvm 和 jboss7 的日志管理，TASK 类型的记录跳过
     *
     * @param record 交互记录
     */
    public void doInitLogManager(SymbolicRecord record) {

        // Lock-free fast path; the second check under the lock stops a racing thread from running
        // init again.
        if (hasInit) {
            return;
        }

        // The cast runs before any try, so a record that is not a TraceRecord throws to the
        // caller.
        TraceRecord traceRecord = (TraceRecord) record;
        Object type = traceRecord.getAttr(85);
        if ("TASK".equals(type)) {
            return;
        }

        synchronized (LogManagerObserver.class) {

            if (hasInit) {
                return;
            }

            try {
                // These are the fields stored by tryInitLogManager. If they are still null, the
                // exception is logged as a failure and hasInit stays false, so a later record
                // tries again.
                jvm.init();
                jboss7.init();
                // If jvm.init() succeeds but jboss7.init() throws, hasInit stays false and the
                // next attempt calls jvm.init() again.
                hasInit = true;
                log.info("doInitLogManager success !");
            } catch (Exception e) {
                log.error("doInitLogManager failed : %s", e);
            }

        }

    }

    /**
     * 尝试初始化日志管理。在 jboss 环境下只补充 jboss.modules.system.pkgs，初始化推迟到 doInitLogManager。
     *
     * @param jvm     jvm
     * @param jboss7  jboss7
     */
    public void tryInitLogManager(Jvm jvm, Jboss7 jboss7) {

        if (hasInit) {
            return;
        }

        if (jvm == null || jboss7 == null) {
            log.error("tryInitLogManager,but jvm or jboss7 is null, jvm: %s, jboss7: %s ", jvm, jboss7);
            return;
        }

        // The fields are replaced only while either is unset, so the first complete pair passed in
        // is kept and later pairs are ignored.
        if (this.jvm == null || this.jboss7 == null) {
            this.jvm = jvm;
            this.jboss7 = jboss7;
        }

        try {

            boolean jbossENV = isJbossENV();
            // Under jboss the agent package is added to jboss.modules.system.pkgs so JBoss Modules
            // loads it from the system class loader, e.g. "a.b" becomes
            // "a.b,com.ixnodor.agent.core.intercept". The uppercase key is read but only the
            // lowercase one is written.
            if (jbossENV) {
                String modulePkgs = System.getProperty("jboss.modules.system.pkgs");
                if (StringUtil.isEmpty(modulePkgs)) {
                    this.log.warn("jboss.modules.system.pkgs is null !");
                    modulePkgs = System.getProperty("JBOSS.MODULES.SYSTEM.PKGS");
                }
                if (StringUtil.isEmpty(modulePkgs)) {
                    this.log.warn("JBOSS.MODULES.SYSTEM.PKGS is null !");
                    System.setProperty("jboss.modules.system.pkgs", "com.ixnodor.agent.core.intercept");
                } else if (!modulePkgs.contains("com.ixnodor.agent.core.intercept")) {
                    System.setProperty("jboss.modules.system.pkgs", modulePkgs + ",com.ixnodor.agent.core.intercept");
                }

                this.log.info("agent is in jbossENV, will init logManager after jboss started,jbossENV: %s ", jbossENV);
                return;
            }

            synchronized (LogManagerObserver.class) {
                if (hasInit) {
                    return;
                }
                // These are the arguments, which equal the fields only when this call is the one
                // that stored them.
                jvm.init();
                jboss7.init();
                hasInit = true;
            }

            this.log.info("tryInitLogManager success !");
        } catch (Exception e) {
            log.error("tryInitLogManager failed : %s", e);
        }
    }

    private boolean isJbossENV() {
        // Any system property key containing lowercase "jboss" returns true at once. Otherwise the
        // result is true when one of the listed properties, checked in order, or APM_ENV_TONGWEB
        // is non-empty. Example: with only APM_ENV_TONGWEB set and no key containing "jboss", the
        // chain falls through to the tongweb value and returns true.
        String jbossEnv = System.getProperty("APM_ENV_JBOSS");
        String tongweb = System.getProperty("APM_ENV_TONGWEB");

        if (StringUtil.isEmpty(jbossEnv)) {
            jbossEnv = System.getProperty("jboss.modules.system.pkgs");
        }

        if (StringUtil.isEmpty(jbossEnv)) {
            jbossEnv = System.getProperty("JBOSS.MODULES.SYSTEM.PKGS");
        }

        if (StringUtil.isEmpty(jbossEnv)) {
           jbossEnv = System.getProperty("jboss.server.default.config");
        }

        if (StringUtil.isEmpty(jbossEnv)) {
            jbossEnv = System.getProperty("JBOSS.SERVER.DEFAULT.CONFIG");
        }

        if (StringUtil.isEmpty(jbossEnv)) {
            jbossEnv = System.getProperty("org.jboss.resolver.warning");
        }

        if (StringUtil.isEmpty(jbossEnv)) {
            jbossEnv = System.getProperty("ORG.JBOSS.RESOLVER.WARNING");
        }

        if (StringUtil.isEmpty(jbossEnv) && !StringUtil.isEmpty(tongweb)) {
            jbossEnv = tongweb;
        }

        try {
            // Iteration walks the live property table. If it throws, for example because a
            // property changes concurrently, the error is logged and the decision falls back to
            // the property checks above.
            Properties properties = System.getProperties();
            Set<Object> keys = properties.keySet();
            Iterator<Object> iterator = keys.iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                if (key.toString().contains("jboss")) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("System.getProperties() failed :", e);
        }

        return !StringUtil.isEmpty(jbossEnv);
    }

    public void shutdown() {
        // Clears the singleton and the flag without locking. An instance a caller still holds
        // keeps its jvm and jboss7 fields but now sees hasInit false, so its next call initializes
        // again.
        logManagerObserver = null;
        hasInit = false;
    }
}
