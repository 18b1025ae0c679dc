/*
 * Adds the given package names to TraceConf.Strack.autoTracePkgList, drops every entry that starts
 * with another entry, then calls setAutoTraceCompare.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.TraceConf;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;

/** description 通过业务jar包进行，自动探针 */
public class AutoTraceBusinessPackageUtil {

    private static final AgentLog log = IxnodorLogger.getLog(AutoTraceBusinessPackageUtil.class);

    public static void autoTrace(Instrumentation inst, String... tracePackage) {
        // Null or empty input returns before the list is changed or setAutoTraceCompare runs.
        if (tracePackage == null || tracePackage.length == 0) {
            return;
        }

        for (String pkgName : tracePackage) {
            TraceConf.Strack.autoTracePkgList.add(pkgName);
        }
        removeMulti();
        TraceConf.Strack.setAutoTraceCompare();
    }

    private static void removeMulti() {
        if (TraceConf.Strack.autoTracePkgList.size() >= 2) {
            String[] tracePkgList = TraceConf.Strack.autoTracePkgList.toArray(new String[TraceConf.Strack.autoTracePkgList.size()]);
            // Sorting puts each prefix before the names it starts, so one pass suffices: for
            // com.a, com.a.b, com.b, com.a.b is removed and prePkg moves to com.b. Matching is
            // plain string prefix, so com.ab is also dropped under com.a.
            Arrays.sort(tracePkgList);
            String prePkg = tracePkgList[0];
            for (int i = 1; i < tracePkgList.length; i++) {
                String nextPkg = tracePkgList[i];
                if (nextPkg.startsWith(prePkg)) {
                    TraceConf.Strack.autoTracePkgList.remove(nextPkg);
                } else {
                    prePkg = nextPkg;
                }
            }
        }
    }
}
