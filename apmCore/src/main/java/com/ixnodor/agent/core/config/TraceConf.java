/*
 * Turns the trace-stack settings of AgentConfig's trace model into static shared state: a filter
 * mode plus compare lists for default-black, black, white and auto-detected package prefixes.
 * parse reads the mode and the three configured lists, then setModeCompare combines the lists that
 * the mode needs into one ICompare and stores it on that mode's enum constant. setAutoTraceCompare
 * rebuilds the auto list from the package set that it reads and then runs the same assembly. That
 * assembly uses the mode left by the most recent parse, so parse should run first. clear resets
 * every static field.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.compare.CompareFactory;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.enums.TraceStackModeEnum;
import com.ixnodor.agent.core.util.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class TraceConf implements IConf {
    private static final AgentLog log = IxnodorLogger.getLog(TraceConf.class);


    /**
     * A fresh Strack is created per call; this works only because all of its state lives in static
     * fields shared by every instance.
     */
    @Override
    public void parse(AgentConfig config) {
        //跟踪栈配置
        new Strack().parse(config);

    }

    @Override
    public void clear() {
        new Strack().clear();
    }


    /**
     * Holds the trace-stack filter state in static volatile fields that the tracing code reads
     * directly; each list is replaced as a whole rather than changed in place.
     */
    public static class Strack implements IConf {
        /** 栈过滤模式 */
        public static volatile TraceStackModeEnum mode = null;
        /** 自动识别的业务仓配置 */
        public final static ConcurrentHashSet<String> autoTracePkgList = new ConcurrentHashSet<>();
        /** 追踪自动匹配名称 */
        public static volatile List<ICompare> autoTraceList = null;
        /** 追踪默认黑名单匹配 */
        public volatile static List<ICompare> blackDefaultList = null;
        /** 追踪黑名单匹配 */
        public volatile static List<ICompare> blackList = null;
        /** 追踪白名单匹配 */
        public volatile static List<ICompare> whiteList = null;

        @Override
        public void parse(AgentConfig config) {
            //模式解析
            TraceStackModeEnum oldMode = Strack.mode;
            // The previous mode is captured before this so the change check further down can
            // compare old and new.
            Integer mode = config.getTraceModel().getTraceStackMode();
            // Null or out-of-range values fall back to closeBlackWhite, for example a mode of -1
            // or one equal to ENUMS.length.
            if (mode == null || !(0 <= mode && mode < TraceStackModeEnum.ENUMS.length)) {
                Strack.mode = TraceStackModeEnum.closeBlackWhite;
            } else {
                Strack.mode = TraceStackModeEnum.get(mode);
            }

            //黑名单
            blackDefaultList = CompareFactory.analysis(config.getTraceModel().getTraceStackBlackDefault());
            blackList = CompareFactory.analysis(config.getTraceModel().getTraceStackBlack());
            //白名单
            whiteList = CompareFactory.analysis(config.getTraceModel().getTraceStackWhite());

            //提醒
            if (oldMode != null && Strack.mode.isAuto() && !Strack.mode.equals(oldMode)) {
                String notes = "Dynamic automatic trace of business packages is not yet supported !!!";
                log.debug(notes);
                // The message is also echoed to standard output when IxnodorLogger.isLogLevel(16L)
                // holds.
                if (IxnodorLogger.isLogLevel(16L) == true) System.out.println("[ixnodor] " + notes);
            }

            //匹配类生效
            setModeCompare();
        }

        @Override
        public void clear() {
            // Resets the mode to null, so a later setModeCompare before the next parse sees no
            // matching mode.
            mode = null;
            autoTracePkgList.clear();
            autoTraceList = null;
            blackDefaultList = null;
            blackList = null;
            whiteList = null;
        }

        /**
         * Rebuilds autoTraceList from the detected package names, making one prefix compare per
         * name, and then always reassembles the mode compare through the finally block.
         */
        public static void setAutoTraceCompare() {
            try {
                // Cleared first so that an empty package set, or one where no name yields a
                // compare, leaves the auto list null rather than stale.
                autoTraceList = null;
                //如果为空，则不做处理
                if (autoTracePkgList.isEmpty()) return;

                //转换成对象
                List<ICompare> compareList = new ArrayList<>();
                Enumeration<String> values = autoTracePkgList.values();
                String pkgName;
                while (values.hasMoreElements()) {
                    pkgName = values.nextElement();
                    ICompare compare = CompareFactory.startWithCompare(pkgName);
                    // Names for which startWithCompare returns null are skipped rather than added.
                    if(compare == null) continue;
                    compareList.add(compare);
                }
                if (compareList.isEmpty()) return;

                // Assigned only once the list is complete, so readers never see a list that is
                // still being filled.
                autoTraceList = compareList;
            } finally {
                //进行相关的转换
                setModeCompare();
            }
        }

        /**
         * Selects the lists that the current mode needs and stores their combination on that
         * mode's enum constant; the finally block logs the outcome on every path.
         */
        private static void setModeCompare() {
            try {
                // With closeBlackWhite no compare is built or set.
                if (TraceStackModeEnum.closeBlackWhite.equals(mode)) return;

                //自动追踪
                if (TraceStackModeEnum.autoTracer.equals(mode)) {
                    // autoTracer uses only the auto-detected package compare, which may come from
                    // a null list.
                    TraceStackModeEnum.autoTracer.setCompare(CompareFactory.extCompare(false, autoTraceList));
                    return;
                }

                //黑白名单合并
                if (TraceStackModeEnum.blackWhite.equals(mode)) {
                    ICompare white = CompareFactory.extCompare(false, whiteList);
                    // With no usable whitelist the method returns before building the blacklist,
                    // so no compare is set for blackWhite in this call.
                    if (white == null) return;
                    // The default and user blacklists are merged into a single blacklist compare
                    // before it is paired with the whitelist.
                    ICompare black = CompareFactory.extCompare(false, true, new ICompare[]{
                            CompareFactory.extCompare(false, blackDefaultList),
                            CompareFactory.extCompare(false, blackList)
                    });
                    // The final compare pairs the blacklist with the whitelist, in that order.
                    TraceStackModeEnum.blackWhite.setCompare(CompareFactory.extCompare(new ICompare[]{black, white}));
                    return;
                }

                //仅获取黑名单
                if (TraceStackModeEnum.onlyBlack.equals(mode)) {
                    ICompare blackOnly = CompareFactory.extCompare(false, true, new ICompare[]{
                            CompareFactory.extCompare(false, blackDefaultList),
                            CompareFactory.extCompare(false, blackList)
                    });
                    TraceStackModeEnum.onlyBlack.setCompare(blackOnly);
                    return;
                }

                //自定义 且会拼装: (智能追踪|白名单)-黑名单
                if (!TraceStackModeEnum.allConf.equals(mode)) return;
                //自动追踪
                TraceStackModeEnum.autoTracer.setCompare(CompareFactory.extCompare(false, autoTraceList));
                //白名单处理
                ICompare white = CompareFactory.extCompare(false, new ICompare[]{
                        TraceStackModeEnum.autoTracer.getCompare(),
                        CompareFactory.extCompare(false, whiteList)
                });
                // As in blackWhite, an empty combined whitelist returns before the blacklist is
                // built or a compare is set.
                if (white == null) return;
                ICompare black = CompareFactory.extCompare(false, true, new ICompare[]{
                        CompareFactory.extCompare(false, blackDefaultList),
                        CompareFactory.extCompare(false, blackList)
                });
                // The stored allConf compare pairs the merged blacklist with the combined
                // auto-plus-white whitelist.
                TraceStackModeEnum.allConf.setCompare(CompareFactory.extCompare(new ICompare[]{black, white}));
            } finally {
                //相关提醒
                log.debug("config tracer.stack.mode: %s, desc: %s", mode.getIndex(), mode.getDesc());
                log.debug("config tracer.stack.script: %s", mode.getCompare());
                if (IxnodorLogger.isLogLevel(16L) == true) System.out.println("[ixnodor] config tracer.stack.mode: " + mode.getIndex() + ", desc: " + mode.getDesc());
                if (IxnodorLogger.isLogLevel(16L) == true) System.out.println("[ixnodor] config tracer.stack.script: " + mode.getCompare());
            }
        }
    }
}
