package com.ixnodor.agent.common.log;

import com.ixnodor.agent.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Logger's class, create, can be cached
 * This log is only supported in agent's internal use
 *
 */
public class IxnodorLogger implements AgentTrapper {

	/**
	 * Log level repositories
	 */
	public static final long LOG_ERROR = 0x00000001L;
	public static final long LOG_WARN = 0x00000002L;
	public static final long LOG_INFO = 0x00000004L;
	public static final long LOG_DEBUG = 0x00000008L;
	public static final long LOG_TRACE = 0x00000010L;
	public static final long LOG_SEND = 0x00000020L;
	public static final long LOG_MONITOR = 0x00000040L;

	/**
	 * Log level accept, each bit accept corresponding log level, when deny level corresponds to a log level of 0, All log levels are truly logged
	 */
	private static final long LEVEL_NONE = 0x00000000L; // 不输出
	/**
	 * The presets are cumulative masks: LEVEL_WARN = 0x01|0x40|0x02 = 0x43 and LEVEL_DEBUG = 0x4F.
	 * MONITOR is in every preset from ERROR up, while TRACE and SEND are in none and must be named
	 * separately.
	 */
	private static final long LEVEL_MONITOR = LOG_MONITOR;
	private static final long LEVEL_ERROR = LOG_ERROR | LOG_MONITOR;
	private static final long LEVEL_WARN = LEVEL_ERROR | LOG_WARN;
	private static final long LEVEL_INFO = LEVEL_WARN | LOG_INFO;
	private static final long LEVEL_DEBUG = LEVEL_INFO | LOG_DEBUG;
	private static final long LEVEL_TRACE = LOG_TRACE;
	private static final long LEVEL_SEND = LOG_SEND;

	/**
	 * 默认日志级别为error
	 */
	private static long logLevel = LEVEL_ERROR;

	private static LogResult logResult = LogResult.ACCEPT;

	/**
	 * True if any bit of level is enabled; under the default LEVEL_ERROR (0x41), both ERROR and
	 * MONITOR pass.
	 */
	public static boolean isLogLevel(long level) {
		return 0 != (logLevel & level);
	}

	public static long getLogLevel() {
		return logLevel;
	}

	/**
	 * reset logLevel to default
	 */
	public static void resetLogLevel() {
		logLevel = LEVEL_ERROR;
	}

	/**
	 * log level flags by name
	 */
	private static Map<String, Long> flags = new HashMap<String, Long>();
	static {		
		flags.put("LEVEL_ACCEPT_NONE", LEVEL_NONE);
		flags.put("LEVEL_ACCEPT_ERROR", LEVEL_ERROR);
		flags.put("LEVEL_ACCEPT_WARN", LEVEL_WARN);
		flags.put("LEVEL_ACCEPT_INFO", LEVEL_INFO);
		flags.put("LEVEL_ACCEPT_DEBUG", LEVEL_DEBUG);		
		flags.put("LEVEL_ACCEPT_TRACE", LEVEL_TRACE);
		flags.put("LEVEL_ACCEPT_SEND", LEVEL_SEND);
		flags.put("LEVEL_ACCEPT_MONITOR", LEVEL_MONITOR);
		
		flags.put("LEVEL_DENY_NONE", LEVEL_NONE);
		flags.put("LEVEL_DENY_ERROR", LOG_ERROR);
		flags.put("LEVEL_DENY_WARN", LOG_WARN);
		flags.put("LEVEL_DENY_INFO", LOG_INFO);
		flags.put("LEVEL_DENY_DEBUG", LOG_DEBUG);
		flags.put("LEVEL_DENY_TRACE", LEVEL_TRACE);
		flags.put("LEVEL_DENY_SEND", LEVEL_SEND);
		flags.put("LEVEL_DENY_MONITOR", LOG_MONITOR);
	}

	/**
	 * Builds keys like LEVEL_ACCEPT_WARN from each comma-separated name and ORs their masks,
	 * ignoring unknown names, so input with no known name gives 0 and nothing is logged. For
	 * example, "warn, trace" under ACCEPT gives 0x43|0x10 = 0x53. Under DENY each name maps only
	 * to its own single bit.
	 */
	public static long parse(String property, String prefix, LogResult logResult, String input) {
		long level = 0;
		String logLevelPrefix = prefix + "_" + logResult.name() + "_";
		for (String segment : StringUtil.split(input, ',')) {
			String attr = logLevelPrefix + segment.trim().toUpperCase();
			Long flag = flags.get(attr);
			if (flag != null) {
				level |= flag;
			}
		}
		return level;
	}

	public static void configure(Properties properties) {
	}
	
	/**
	 * java agent->jar配置信息中获取
	 * @param level
	 * @param mismatch
	 */
	public static void configure(String level,String mismatch) {
		try {
			// A null or unrecognised mismatch value falls back to ACCEPT.
			logResult = LogResult.valueOf(mismatch.trim().toUpperCase());
		} catch (Exception ex) {
			logResult = LogResult.ACCEPT;
		}
		// level must not be null. Parts joined by "&" are parsed separately and ORed, so
		// "error&trace" gives 0x41|0x10 = 0x51.
		if(level.indexOf("&")==-1){
			logLevel = parse("agent.log.level", "LEVEL", logResult, level);
		}else{//输出多个日志级别
			String[] levels = StringUtil.split(level, "&");
			long temp=0;
			logLevel = 0;
			for(String lev : levels){
				temp = parse("agent.log.level", "LEVEL", logResult, lev.trim());
				logLevel |= temp;
			}
		}
	}

	/**
	 * get the log handler
	 * 
	 * @param clazz
	 */
	public static AgentLog getLog(Class<?> clazz) {
		// The tag is the last segment of the split class name.
		String[] segs = StringUtil.split(clazz.getName(), "\\.");
		return getLog(segs[segs.length - 1]);
	}

	/**
	 * get the log handler
	 * 
	 * @param tag
	 */
	public static AgentLog getLog(String tag) {
		// Logger should not be cached
		return new AgentLog(tag, getLogger());
	}

	/**
	 * log handler, can be cached
	 */
	private static IxnodorLogger logger;

	/**
	 * Get the logger output 
	 */
	public synchronized static IxnodorLogger getLogger() {
		// created lazily on first use
		if (logger == null) {
			logger = new IxnodorLogger();
		}
		return logger;
	}

	/**
	 * log setLogger output.
	 * @param newLogger
	 */
	public synchronized static void setLogger(IxnodorLogger newLogger) {
		// AgentLog instances created earlier keep the logger they were given; only later getLog
		// calls receive the new one.
		logger = newLogger;
	}

	/**
	 * all trappers
	 */
	private List<AgentTrapper> trappers = new ArrayList<AgentTrapper>();

	/*
	 * file log trapper
	 */
	private static FileTrapperNative trapper = new FileTrapperNative();

	protected IxnodorLogger() {
		return;
	}

	/**
	 * 初始化log组件
	 * 
	 */
	public static void setTrapper(FileTrapperNative trapperPara) {
		// Takes effect for every IxnodorLogger at once, because trapper is static.
		trapper = trapperPara;
	}

	/**
	 * Add the trapper
	 * 
	 */
	public synchronized void addTrapper(AgentTrapper trapper) {
		trappers.add(trapper);
	}
	
	/**
	 * reset the trapper, when update log conf
	 * 
	 * @param num
	 * @param size 单位为Byte
	 * @param stack
	 */
	public void resetTrapper(int num, long size, boolean stack) {
		try {
			for (int i = 0; i < trappers.size(); i++) {
				if (trappers.get(i) instanceof FileTrapper) {
					FileTrapper trapper = (FileTrapper) trappers.get(i);
					trapper.reset(num, size, stack);
				}
			}
		} catch (Exception ex) {
			// never call me
		}
	}
	
	/**
	 * Logger shutdown
	 * 
	 */
	public synchronized void shutdown() {
		for (AgentTrapper trapper : trappers) {
			if (trapper instanceof AgentAsyncThread) {
				((AgentAsyncThread) trapper).stop();
			}
		}
		trappers.clear();
	}
	
	/**
	 * Log an event through the file trapper.
	 */
	@Override
	public synchronized void trap(AgentLogLevel logLevel, String tag, StackTraceElement ste, String message,
			Throwable e, Object... args) {
		// Every instance writes through the single static file trapper. The trappers list is not
		// used here, only by resetTrapper and shutdown. Being synchronized, this serializes writes
		// made through one logger instance.
		trapper.trap(logLevel, tag, ste, message, e, args);
	}
	
}
