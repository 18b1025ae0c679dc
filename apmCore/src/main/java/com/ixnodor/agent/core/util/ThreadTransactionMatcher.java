/*
 * Adds the ids of thread-scoped key transaction rules that apply to one thread to a trace record.
 * Rules whose scope is All always apply. Specific rules apply only when the thread's id or name,
 * as the rule's param type selects, is in the rule's thread list.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransRuleType;
import com.ixnodor.agent.common.remoteconfig.RemoteParamType;
import com.ixnodor.agent.common.remoteconfig.RemoteThreadType;
import com.ixnodor.agent.core.AgentInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThreadTransactionMatcher {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * The trace record; its "trans_ids" entry must be an ArrayList whenever at least one rule
     * matches.
     */
    private Map<String, Object> map;
    /**
     * The thread's id and name as strings; matchThreadInfo compares them against configured thread
     * lists.
     */
    private String id;
    private String name;
    public ThreadTransactionMatcher(Map<String, Object> map, String id, String name) {
        this.map = map;
        this.id = id;
        this.name = name;
    }

    /**
     * Only rules whose rule type is Thread are considered, and rules with an unknown scope are
     * logged and skipped. Any exception is logged rather than thrown.
     */
    public void matchTransaction() {
        try {
            log.debug("match transaction for id [%s], name [%s]", id, name);
            RemoteAgentConfig remoteAgentCofig = AgentInstance.getRemoteAgentConfig();
            if (remoteAgentCofig == null) {
                return;
            }

            RemoteKeyTransConfig[] keyTransArray = remoteAgentCofig.getKeyTrans();
            if (keyTransArray != null && keyTransArray.length > 0) {
                // Ids are collected first, so trans_ids is read only when at least one rule
                // matched.
                List<Long> tmp = new ArrayList<Long>();
                for (RemoteKeyTransConfig keyTrans : keyTransArray) {
                    if (RemoteKeyTransRuleType.Thread.equals(keyTrans.getRuleType())) {
                        // This local id is the rule's id and shadows the thread-id field;
                        // matchThreadInfo still reads the field.
                        long id = keyTrans.getId();
                        RemoteThreadType threadType = keyTrans.getScope();

                        log.debug("Thread trans id [%s], thread type [%s]", id, threadType);
                        if (RemoteThreadType.All.equals(threadType)) {
                            tmp.add(id);
                        } else if (RemoteThreadType.Specific.equals(threadType)) {
                            RemoteParamType paramType = keyTrans.getType();
                            log.debug("Thread param type [%s]", paramType);
                            List<String> threadList = keyTrans.getThreadsList();
                            if (matchThreadInfo(paramType, threadList)) {
                                tmp.add(id);
                            }
                        } else {
                            log.error("Unknow thread type [%s]", threadType);
                        }
                    }
                }

                if (tmp.size() > 0) {
                    @SuppressWarnings("unchecked")
                    List<Object> transIds = (ArrayList<Object>)map.get("trans_ids");
                    transIds.addAll(tmp);
                }
            }
        } catch (Exception e) {
            log.error("Exception", e);
        }
    }

    /**
     * Match for the current thread information
     */
    private boolean matchThreadInfo(RemoteParamType paramType, List<String> threadList) {
        // The comparison is exact string equality through contains, and a param type other than
        // ThreadId or ThreadName never matches.
        if (threadList == null) {
            return false;
        }

        if(RemoteParamType.ThreadId.equals(paramType)) {
            return threadList.contains(id);
        } else if (RemoteParamType.ThreadName.equals(paramType)) {
            return threadList.contains(name);
        } else {
            return false;
        }
    }
}
