/*
 * Pairs each telemetry field name with a fixed numeric code and builds lookup maps between them
 * when the class loads. The static block uses reflection to join each string constant XXX that has
 * a partner XXX_INT, and stores the pair in both str2IntMap and int2StrMap. The pairing therefore
 * rests only on that naming convention, not on declaration order. getKey reads int2StrMap, and
 * main walks the same fields to report codes used twice, then prints the built map. Constants
 * without a partner stay outside both maps.
 */
package com.ixnodor.agent.common.config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 字段名与编号的对照表，不要修改其中的任何字段，避免产生不可预期的问题
 */
public class SymbolConfig {
	/**
	 * Codes are loosely grouped by the first letter of the name and leave gaps, such as 7 then 11;
	 * the maps need each code to be unique, not continuous.
	 */
	public final static String AGENT_ID = "agent_id";
	public final static int AGENT_ID_INT = 1;
	public final static String ACCOUNT_ID = "account_id";
	public final static int ACCOUNT_ID_INT = 2;
	public final static String APP_NAME = "app_name";
	public final static int APP_NAME_INT = 3;
	public final static String APP_ID = "app_id";
	public final static int APP_ID_INT = 4;
	public final static String APP_ID_FROM = "app_id_from";
	public final static int APP_ID_FROM_INT = 5;
	public final static String AGENT_VERSION = "agent_version";
	public final static int AGENT_VERSION_INT = 6;
	public final static String ASSUMED_APP_ID = "assumed_app_id";
	public final static int ASSUMED_APP_ID_INT = 7;

	public final static String COLLECT_TIME = "coll_time";
	public final static int COLLECT_TIME_INT = 11;

	public final static String CALLED_ID = "called_id";
	public final static int CALLED_ID_INT = 12;
	public final static String CLIENT_IP = "client_ip";
	public final static int CLIENT_IP_INT = 13;
	public final static String CPU = "cpu";
	public final static int CPU_INT = 14;
	public final static String CUSTOM = "custom";
	public final static int CUSTOM_INT = 15;
	public final static String CALL_NUM = "call_num";
	public final static int CALL_NUM_INT = 16;
	public final static String CLASS_METHOD_TRANS = "class_method_trans";
	public final static int CLASS_METHOD_TRANS_INT = 17;

	public final static String DB_NAME = "dbn";
	public final static int DB_NAME_INT = 21;

	public final static String EXCEPTION = "exception";
	public final static int EXCEPTION_INT = 25;
	public final static String EXCEPTION_MSG = "exception_msg";
	public final static int EXCEPTION_MSG_INT = 26;
	public final static String EXCEPTION_STACK = "exception_stack";
	public final static int EXCEPTION_STACK_INT = 27;

	public final static String FLOW = "flow";
	public final static int FLOW_INT = 31;
	public final static String FIRE_TIME = "fireTime";
	public final static int FIRE_TIME_INT = 32;

	public final static String HOST_ID = "host_id";
	public final static int HOST_ID_INT = 35;
	public final static String HOST_NAME = "host_name";
	public final static int HOST_NAME_INT = 36;
	public final static String HTTP_HEADER = "http_header";
	public final static int HTTP_HEADER_INT = 37;
	public final static String HTTP_CODE = "http_code";
	public final static int HTTP_CODE_INT = 38;
	public final static String HTTP_METHOD = "http_method";
	public final static int HTTP_METHOD_INT = 39;

	public final static String IP = "ip";
	public final static int IP_INT = 43;
	public final static String INSTANCE_ID = "instance_id";
	public final static int INSTANCE_ID_INT = 44;
	public final static String INSTANCE_ID_FROM = "instance_id_from";
	public final static int INSTANCE_ID_FROM_INT = 45;
	public final static String IS_STATIC_METHOD = "is_static_method";
	public final static int IS_STATIC_METHOD_INT = 46;

	public final static String LOCAL_PORT = "local_port";
	public final static int LOCAL_PORT_INT = 48;
	public final static String LEVEL = "level";
	public final static int LEVEL_INT = 49;

	public final static String MEM_U = "mem_u";
	public final static int MEM_U_INT = 53;
	public final static String MEM_U_P = "mem_u_p";
	public final static int MEM_U_P_INT = 54;

	public final static String MAPS = "maps";
	public final static int MAPS_INT = 55;
	public final static String METHOD_NAME = "method_name";
	public final static int METHOD_NAME_INT = 56;
	public final static String METHOD_DESC = "method_desc";
	public final static int METHOD_DESC_INT = 57;

	public final static String NID = "nid";
	public final static int NID_INT = 61;

	public final static String OPER_TYPE = "oper_type";
	public final static int OPER_TYPE_INT = 64;

	public final static String PARAMETERS = "parameters";
	public final static int PARAMETERS_INT = 67;
	public final static String PID = "pid";
	public final static int PID_INT = 68;
	public final static String PS = "ps";
	public final static int PS_INT = 69;
	public final static String PORT = "port";
	public final static int PORT_INT = 70;
	public final static String PARENT_TASK_NAME = "parent_task_name";
	public final static int PARENT_TASK_NAME_INT = 71;
	public final static String PERIOD = "period";
	public final static int PERIOD_INT = 72;
	public final static String PHYSICAL_SIP = "physical_sip"; // 物理ip
	public final static int PHYSICAL_SIP_INT = 73;
	/**
	 * PURE_TIME and PROCESS_JVM_ID have no _INT partner, so the static block never reaches them
	 * and neither map holds their names.
	 */
	public final static String PURE_TIME = "pure_time";
	public final static String PROCESS_JVM_ID = "process_jvm_id";

	public final static String RESP_TIME = "resp_time";
	public final static int RESP_TIME_INT = 75;

	public final static String SPAN_ID_FROM = "span_id_from";
	public final static int SPAN_ID_FROM_INT = 78;

	public final static String SAMPLING = "sampling";
	public final static int SAMPLING_INT = 79;

	public final static String SIP = "sip";
	public final static int SIP_INT = 80;
	public final static String SN = "sn";
	public final static int SN_INT = 81;
	public final static String SPORT = "sport";
	public final static int SPORT_INT = 82;
	public final static String START_TIME = "start_time";
	public final static int START_TIME_INT = 83;
	public final static String SPAN_ID = "span_id";
	public final static int SPAN_ID_INT = 84;

	/**
	 * service_type，是重要字段
	 */
	public final static String SERVICE_TYPE = "service_type";
	public final static int SERVICE_TYPE_INT = 85;
	/**
	 * service_name，是重要字段
	 */
	public final static String SERVICE_NAME = "service_name";
	public final static int SERVICE_NAME_INT = 86;
	public final static String SCHEME = "scheme";
	public final static int SCHEME_INT = 87;

	public final static String TRACE_ID = "trace_id";
	public final static int TRACE_ID_INT = 91;
	public final static String TRANS_IDS = "trans_ids";
	public final static int TRANS_IDS_INT = 92;
	public final static String THREAD_ID = "t_id";
	public final static int THREAD_ID_INT = 93;
	public final static String THREAD_NAME = "t_name";
	public final static int THREAD_NAME_INT = 94;
	public final static String TYPE_FROM = "type_from";
	public final static int TYPE_FROM_INT = 95;
	public final static String TRANS_ID = "trans_id";
	public final static int TRANS_ID_INT = 96;
	public final static String CLASS_TRANS_IDS = "class_trans_ids";
	public final static int CLASS_TRANS_IDS_INT = 97;
	public final static String URI = "uri";
	public final static int URI_INT = 98;
	public final static String USER_DIR = "user_dir";
	public final static int USER_DIR_INT = 99;
	public final static String PATTERN_URI = "pattern_uri";
	public final static int PATTERN_URI_INT = 100;

	public final static String VIP_IDS = "vip_ids";
	public final static int VIP_IDS_INT = 102;

	public final static String WALL_TIME = "wall_time";
	public final static int WALL_TIME_INT = 105;

	public final static String METHOD_SUN = "method_sun";
	public final static int METHOD_SUN_INT = 106;
	public final static String PARAM_SUN = "param_sun";
	public final static int PARAM_SUN_INT = 107;

	public final static String BUSI_TRACE_ID = "busi_trace_id";
	public final static int BUSI_TRACE_ID_INT = 108;

	/**
	 * DB_CONNECION has no _INT partner, so "db_connection" is absent from str2IntMap, while
	 * SQL_EXPLAIN below is mapped to 112.
	 */
	public final static String DB_CONNECION = "db_connection";
	public final static String SQL_EXPLAIN = "sql_explain";
	public final static int SQL_EXPLAIN_INT = 112;

	public final static String GATEWAY_TIME_MERGE = "gateway_time_merge";
	public final static int GATEWAY_TIME_MERGE_INT = 120;

	public final static String SERVER_URI = "server_uri";
	public final static int SERVER_URI_INT = 121;
	public final static String SAVE_POLICY = "save_policy";
	public final static int SAVE_POLICY_INT = 122;

	/** 父线程的id和名称 */
	public final static String PTHREAD_ID = "pt_id";
	public final static int PTHREAD_ID_INT = 123;
	public final static String PTHREAD_NAME = "pt_name";
	public final static int PTHREAD_NAME_INT = 124;

	/** server_span_id */
	public final static String SERVER_SPAN_ID = "server_span_id";
	public final static int SERVER_SPAN_ID_INT = 125;

	/** 方法入口埋点生成的span_id */
	public final static String METHOD_SPAN_ID = "method_span_id";
	public final static int METHOD_SPAN_ID_INT = 126;
	/** 方法入口span_id对应的父span_id */
	public final static String METHOD_SPAN_ID_FROM = "method_span_id_from";
	public final static int METHOD_SPAN_ID_FROM_INT = 127;

	/** pattern ps */
	public final static String PATTERN_PS = "pattern_ps";
	public final static int PATTERN_PS_INT = 128;

	/** async grpc custom stack */
	public final static String ASYNC_STACK_ID = "async_stack_id";
	public final static int ASYNC_STACK_ID_INT = 129;

	// 针对webflux的特别处理，能获取到的URI
	public final static String WEBFLUX_URI = "webflux_uri";
	public final static int WEBFLUX_URI_INT = 130;

	/**
	 * No SERVICE_TYPE_FROM or SERVICE_NAME_FROM string field exists, so the partner lookup in the
	 * static block throws and the catch drops these codes; getKey(131) and getKey(132) return
	 * null.
	 */
	public final static int SERVICE_TYPE_FROM_INT = 131;
	public final static int SERVICE_NAME_FROM_INT = 132;

	// 浏览器请求输出的user_agent
	public final static String USER_AGENT = "user_agent";
	public final static int USER_AGENT_INT = 133;

	/**
	 * With no METHOD_DESC_PARSE_INT partner, this name is left out of both maps.
	 */
	public final static String METHOD_DESC_PARSE = "method_desc_parse";

	/**
	 * The static block below fills both maps once, during class initialization; they are public,
	 * mutable HashMaps.
	 */
	public static HashMap<String, Integer> str2IntMap = new HashMap<String, Integer>();
	public static HashMap<Integer, String> int2StrMap = new HashMap<Integer, String>();

	// 通过反射将 XXX_INT 与 XXX 字段的值互相映射
	static {
		Class clazz = SymbolConfig.class;
		// getFields returns every public field in no guaranteed order; only names ending in _INT
		// are used, so the two maps themselves and the unpaired strings are passed over.
		for (Field field : clazz.getFields()) {
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			if (field.getName().endsWith("_INT")) {
				try {
					// For a static field the object argument to get is ignored, and the int value
					// comes back boxed as an Integer.
					int key = (Integer) field.get(clazz);
					String name = field.getName();
					// Dropping the four characters of "_INT" gives the partner's name:
					// APP_NAME_INT (12 characters) becomes APP_NAME, whose value "app_name" is
					// then paired with 3.
					name = name.substring(0, name.length() - 4);
					// getDeclaredField throws NoSuchFieldException when no partner exists; the
					// catch below then skips that code silently.
					Field f = clazz.getDeclaredField(name);
					if (!f.isAccessible()) {
						f.setAccessible(true);
					}
					String val = f.get(clazz).toString();
					// If two _INT fields shared a code, int2StrMap would keep whichever name the
					// unordered loop reached last, which is what main's duplicate check guards
					// against.
					str2IntMap.put(val, key);
					int2StrMap.put(key, val);
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Returns null for any code with no mapping, including unpaired codes such as 131.
	 */
	public static String getKey(int key) {
		return int2StrMap.get(key);
	}

	/**
	 * Verification run by hand: it reflects over the _INT fields again and prints each pair of
	 * field names that share a code, as "A_INT = B_INT", then prints every name,code entry of
	 * str2IntMap.
	 */
	public static void main(String[] args) {
		Class clazz = SymbolConfig.class;
		HashMap<Integer, String> maps = new HashMap<Integer, String>();
		int count = 0;
		for (Field field : clazz.getFields()) {
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			if (field.getName().endsWith("_INT")) {
				try {
					int key = (Integer) field.get(clazz);
					String name = field.getName();
					// The first field seen with a code claims it; each later field with that code
					// is printed as a duplicate and counted.
					if (maps.get(key) == null) {
						maps.put(key, name);
					} else {
						System.out.println(maps.get(key) + " = " + name);
						count++;
					}
				} catch (Exception ex) {

				}
			}
		}
		// The success line prints only when no duplicate was found; otherwise only the duplicate
		// lines appear.
		if (count <= 0) {
			System.out.println("-------- Verify success --------");
		}

		// str2IntMap is already filled here because the class, and so its static block, is
		// initialized before main runs.
		for (Map.Entry<String, Integer> entry : str2IntMap.entrySet()) {
			System.out.println(entry.getKey() + "," + entry.getValue());
		}
	}
}
