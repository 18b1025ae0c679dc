package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.spy.IxnodorSpy;
import com.ixnodor.agent.spy.SkipFlag;

/**
 * The IxnodorSpy delegate: submits go to the DispatchingSubmitter, enter/return/error to the
 * Tracer. Built without arguments, or after shutdown, it does nothing. A submit made while a
 * processor runs on the same thread is ignored, so processors cannot recurse into themselves.
 */
public class IxnodorSubmitter extends IxnodorSpy.AbstractIxnodorSpy {
    private static volatile AgentInstance agentInstance;
    private volatile DispatchingSubmitter submitter;
    private volatile Tracer tracer;
    private final ThreadLocal<Boolean> submitting = new ThreadLocal<Boolean>();

    public IxnodorSubmitter() {
    }

    public IxnodorSubmitter(DispatchingSubmitter submitter, Tracer tracer, AgentInstance instance) {
        this.submitter = submitter;
        this.tracer = tracer;
        agentInstance = instance;
    }

    public static AgentInstance getAgentInstance() {
        return agentInstance;
    }

    @Override
    public void submit(int stage, int id, int submitFlags, Object[] vals, int begin, int isStaticMethod) {
        DispatchingSubmitter s = submitter;
        if (s != null && submitting.get() == null) {
            submitting.set(Boolean.TRUE);
            try {
                s.submit(stage, id, submitFlags, vals, isStaticMethod);
            } finally {
                submitting.remove();
            }
        }
    }

    @Override
    public void submit(int stage, int id, int submitFlags, Object[] vals, int begin, int isStaticMethod, SkipFlag flag) {
        if (flag == null || !flag.isSkip()) {
            submit(stage, id, submitFlags, vals, begin, isStaticMethod);
        }
    }

    @Override
    public void logEnter(int begin, int classId, int methodId, int signatureId, String className, String methodName) {
        Tracer t = tracer;
        if (t != null) {
            t.enter(begin, classId, methodId);
        }
    }

    @Override
    public void logEnter(int begin, int classId, int methodId, int signatureId, SkipFlag flag, String className, String methodName) {
        if (flag == null || !flag.isSkip()) {
            logEnter(begin, classId, methodId, signatureId, className, methodName);
        }
    }

    @Override
    public void logReturn(int begin, int lineNumber, int whiteList, String className, String methodName, int classId, int methodId) {
        Tracer t = tracer;
        if (t != null) {
            t.exit(null);
        }
    }

    @Override
    public void logReturn(int begin, int lineNumber, int whiteList, SkipFlag flag, String className, String methodName, int classId, int methodId) {
        if (flag == null || !flag.isSkip()) {
            logReturn(begin, lineNumber, whiteList, className, methodName, classId, methodId);
        }
    }

    @Override
    public void logError(Throwable exception, int begin, int whiteList) {
        Tracer t = tracer;
        if (t != null) {
            t.exit(exception);
        }
    }

    @Override
    public void logError(Throwable exception, int begin, int whiteList, SkipFlag flag) {
        if (flag == null || !flag.isSkip()) {
            logError(exception, begin, whiteList);
        }
    }

    @Override
    public void shutdown() {
        submitter = null;
        tracer = null;
        agentInstance = null;
    }
}
