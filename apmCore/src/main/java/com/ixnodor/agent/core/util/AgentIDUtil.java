/*
 * Derives a numeric agent ID by joining the configured local IP, the agentRootPath system property
 * and either the JVM class path or the process path with ":" and passing the string to
 * IDUtil.createId. getAgentIDByRule picks the variant. Only the process-path variant stores its
 * inputs in static fields, which logAgentIDParam reads later.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** description 用户获取agentID的工具类 agentID 合并规则： 1. 按照agent生成目录区分 2. 按照进程地址进行区分 */
public class AgentIDUtil {

	private static final AgentLog log = IxnodorLogger.getLog(AgentIDUtil.class);
	private static final String SPLIT = ":";
	/**
	 * Set only by getAgentIDByProcessPath; the class-path variant uses same-named locals and
	 * leaves these null.
	 */
	private static String localIp;
	private static String agentRootPath;
	private static String processPath;

	/**
	 * 根据规则生成AgentID
	 *
	 * @param rule true为使用进程路径进行区分，false为使用Agent路径与classpath进行区分
	 * @return 生成的AgentID，失败时为 -1
	 */
	public static long getAgentIDByRule(boolean rule) {
		if (rule) {
			return getAgentIDByProcessPath();
		} else {
			return getAgentIDByClassPath();
		}
	}

	/**
	 * 以Agent文件路径和classpath作为参数生成AgentID
	 *
	 * @return 返回合并ID
	 */
	private static long getAgentIDByClassPath() {
		// Read outside the try, so an exception here reaches the caller instead of yielding -1.
		String localIp = AgentConfig.getInstance().getBasicModel().getSip();
		try {
			// A missing property makes endsWith throw, and the catch then turns that into a -1
			// result.
			String agentRootPath = System.getProperty("agentRootPath");
			// 避免获取不一样AgentID，去除最后的 /
			if (agentRootPath.endsWith("/")) {
				agentRootPath = agentRootPath.substring(0, agentRootPath.length() - 1);
			}
			String classPath = System.getProperty("java.class.path");
			return IDUtil.createId(localIp + SPLIT + agentRootPath + SPLIT + classPath);
		} catch (Exception e) {
			log.error("getAgentIDByClassPath failed : ", e);
		}
		return -1L;
	}

	/**
	 * Matches three single digits separated by dots, so 1.2.3 matches but 1.10.2 does not.
	 */
	private static Pattern versionPattern = Pattern.compile("\\d[.]\\d[.]\\d");

	/**
	 * 以程序启动路径作为参数生成AgentID
	 *
	 * @return 返回合并ID
	 */
	private static long getAgentIDByProcessPath() {
		localIp = AgentConfig.getInstance().getBasicModel().getSip();
		long agentIDTemp = -1L;
		try {
			agentRootPath = System.getProperty("agentRootPath");
			// 避免获取不一样AgentID，去除最后的 /
			if (agentRootPath.endsWith("/")) {
				agentRootPath = agentRootPath.substring(0, agentRootPath.length() - 1);
			}
			// 去除路径中最后出现的版本号，使升级后AgentID不变
			Matcher matcher = versionPattern.matcher(agentRootPath);
			int start = -1;
			int end = -1;
			// Loops to the last match so only the rightmost version is cut, for example
			// /opt/agent-1.2.3 becomes /opt/agent-.
			while (matcher.find()) {
				start = matcher.start();
				end = matcher.end();
			}
			if (start != -1 && end != -1) {
				agentRootPath = agentRootPath.substring(0, start) + agentRootPath.substring(end);
			}

			processPath = AgentUtil.getProcessPath();
			log.monitor("AgentID gen, localIp = [%s], agentRootPath = [%s], processPath = [%s]", localIp, agentRootPath, processPath);
			agentIDTemp = IDUtil.createId(localIp + SPLIT + agentRootPath + SPLIT + processPath);
		} catch (Exception e) {
			log.error("getAgentIDByProcessPath failed : ", e);
		}
		return agentIDTemp;
	}

	/**
	 * Logs the values stored by the last process-path run, or nulls if that variant has not run.
	 */
	public static void logAgentIDParam() {
		log.monitor("AgentID gen, localIp = [%s], agentRootPath = [%s], processPath = [%s]", localIp, agentRootPath, processPath);
	}
}
