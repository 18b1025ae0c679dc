/*
 * Derives numeric ids by hashing strings through MD5Util.getMD5String and MD5Util.md5ToLong, and
 * random string ids for traces, spans and data merges from UUIDUtil and FastUUID. App, instance
 * and called ids are cached in concurrent maps keyed by the hashed string, so repeat lookups skip
 * hashing. The service id is computed once from the JVM class path. A synchronized list and a
 * last-registered object record which apps have been registered; which of the two is consulted
 * depends on the autoNaming and backend flags.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一些唯一的id生成
 *
 */
public class IDUtil {

	private static final AgentLog log = IxnodorLogger.getLog(IDUtil.class);
	/**
	 * Because createId is deterministic, two threads missing the cache at once store the same
	 * value, so the non-atomic get-then-put still returns consistent ids.
	 */
	private static Map<String, Long> appids = new ConcurrentHashMap<String, Long>();
	private static Map<String, Long> instanceids = new ConcurrentHashMap<String, Long>();
	private static Map<String, Long> calledids = new ConcurrentHashMap<String, Long>();
	private static volatile List<String> registerAppIds = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Compared by equals only when neither autoNaming nor backend is set; in those modes the list
	 * of toString values is used instead.
	 */
	private static volatile Object lastregisterAppId = null;
	private static long serviceID = -1;
	private static byte[] serviceIDLock = new byte[0];
	private static final String SPLIT = ":";
	private static String app_name = "javaApplication";

	public static void clearRegisterApp() {
		try {
			registerAppIds.clear();
			lastregisterAppId = null;
		} catch (Exception ignored) {
		}
	}

	public static boolean isRegisterApp(Object appInfo, boolean autoNaming, boolean backend) {
		if (appInfo == null) {
			return false;
		}
		// autoNaming or backend mode checks the whole list by string form, so any earlier
		// registration counts; otherwise only the most recent object matches.
		if (autoNaming || backend) {
			return registerAppIds.contains(appInfo.toString());
		} else {
			return appInfo.equals(lastregisterAppId);
		}
	}

	public static boolean addRegisterApp(Object appInfo, boolean autoNaming, boolean backend) {
		if (appInfo == null) {
			return false;
		}
		if (autoNaming || backend) {
		} else {
			lastregisterAppId = appInfo;
		}
		// Every call appends the string form, even in the single-app mode, and duplicates are
		// added again.
		return registerAppIds.add(appInfo.toString());
	}

	public static void setAppName(String appName) {
		if (appName != null && !"".equals(appName)) {
			app_name = appName;
		}
	}

	/**
	 * service id
	 * 
	 * @return
	 */
	public static long getServiceID() {
		// -1 marks the id as not yet computed; the check is repeated inside the lock so only the
		// first caller hashes the class path.
		if (serviceID == -1) {
			synchronized (serviceIDLock) {
				if (serviceID == -1) {
					String classPath = System.getProperty("java.class.path");
					serviceID = createId(classPath);
				}
			}
		}
		return serviceID;
	}

	/**
	 * 创建traceID
	 * 
	 * @return
	 */
	public static String createTraceID() {
		return FastUUID.toString(UUIDUtil.randomUUID());
	}

	/**
	 * 从当前记录信息获取appid用指定类型
	 * 
	 * @param rec
	 * @param type
	 * @return
	 */
	public static long createAppID(Map<String, Object> rec, int type) {
		Object appName = rec.get("app_name");
		// A record without app_name falls back to the name from setAppName, which starts as
		// "javaApplication" and ignores null or empty names.
		if (appName == null) {
			appName = app_name;
		}
		String key = appName.toString();
		return createAppID(key, type);
	}

	/**
	 * 构建AppID
	 * 
	 * @param appName
	 * @param type
	 * @return
	 */
	public static long createAppID(String appName, int type) {
		if (appName == null) {
			appName = app_name;
		}
		Long appid = appids.get(appName);
		if (appid == null) {
			log.info("create app id with app_name [%s]", appName);
			appid = createId(appName);
			appids.put(appName, appid);
		}
		log.info("app_id is [%s]", appid);
		return appid;
	}

	/**
	 * 从当前记录信息获取实例Id
	 * 
	 * @param rec
	 * @return
	 */
	public static long createInstanceID(Map<String, Object> rec) {
		Object sip = rec.get("sip");
		Object lport = rec.get("local_port");
		if (sip == null || lport == null) {
			return -1;
		}
		String key = sip + SPLIT + lport;
		Long instanceid = instanceids.get(key);
		if (instanceid == null) {
			log.debug("create instance id with key [%s]", key);
			instanceid = createId(key);
			instanceids.put(key, instanceid);
		}
		return instanceid;
	}

	/**
	 * spanid
	 * 
	 * @return
	 */
	public static String createSpanID() {
		return FastUUID.toString(UUIDUtil.randomUUID());
	}

	/**
	 * 根据域名和端口获取被调方id
	 * 
	 * @param domain
	 * @param port
	 * @return
	 */
	public static long createCalledID(String domain, String port) {
		// Same scheme as instance ids: -1 when either part is null, else "domain:port" is hashed
		// once and cached.
		if (domain == null || port == null) {
			return -1;
		}
		String key = domain + SPLIT + port;
		Long calledid = calledids.get(key);
		if (calledid == null) {
			log.debug("create called id with key [%s]", key);
			calledid = createId(key);
			calledids.put(key, calledid);
		}
		return calledid;
	}

    /**
     * 创建ID 对内容进行md5，然后转换为long
     * 
     * @return
     */
    public static long createId(String str) {
        return MD5Util.md5ToLong(MD5Util.getMD5String(str));
    }

	/**
	 * 创建UUID Join使用
	 * 
	 * @return
	 */
	public static String createDataMergeUUID() {
		return FastUUID.toString(UUIDUtil.randomUUID());
	}

    private static String getMD5String16(String str) {
        // Keeps characters 8 to 23 of the digest string, the middle sixteen, before conversion to
        // a long.
        return MD5Util.getMD5String(str).substring(8, 24);
    }

    public static long getCreateId16(String... args) {
		try {
			if (args == null) {
				return 0L;
			}

			StringBuilder sb = new StringBuilder();
			int count = args.length;
			// Joins the arguments with ":" and no trailing separator, e.g. ("a","b","c") gives
			// "a:b:c"; a null element becomes "null" and an empty array hashes "".
			for (int i = 0; i < count; i++) {
				if (i < count - 1) {
					sb.append(args[i] + ":");
				} else {
					sb.append(args[i]);
				}
			}
			return MD5Util.md5ToLong(getMD5String16(sb.toString()));

		} catch (Exception ex) {
			return 0L;
		}
	}

    public static long getCreateId(String... args) {
		try {
			if (args == null) {
				return 0L;
			}

			StringBuilder sb = new StringBuilder();
			int count = args.length;
			// Same joining as getCreateId16, but the full digest string is converted rather than
			// its middle part.
			for (int i = 0; i < count; i++) {
				if (i < count - 1) {
					sb.append(args[i] + ":");
				} else {
					sb.append(args[i]);
				}
			}
			return MD5Util.md5ToLong(MD5Util.getMD5String(sb.toString()));
		} catch (Exception ex) {
			return 0L;
		}
	}
}
