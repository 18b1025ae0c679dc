/*
 * Reads and writes the tracing header keyed "IXNODOR" on request, response and message objects
 * whose types are not known at compile time, so every access goes through a Method or Field handed
 * in by the caller and ReflectUtil. Incoming values are fetched from HTTP requests, header
 * holders, no-argument property maps or Kafka header arrays. The colon-separated text is then
 * split into the caller's Map record or a CWInfo, and a fresh trace id is generated when the
 * header is absent or not recognised. Outgoing values are built from thread-local trace state plus
 * the record's span fields, and are written only when end-to-end tracing is enabled. Client IP and
 * configured request headers are extracted the same reflective way.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.config.HeaderConst;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.model.CWInfo;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.js.JSInjectConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HeaderUtil {
	private static final AgentLog log = IxnodorLogger.getLog(HeaderUtil.class);

	/**
	 * Shared cache of resolved get/value/key/toArray methods, handed to
	 * ReflectUtil.getMethodFromCache by every lookup. It is static and touched from many request
	 * threads at once, which is why it is a ConcurrentHashMap.
	 */
	private static Map<String, Method> methodMap = new ConcurrentHashMap<>();

	/**
	 * Calls the caller's single-String header getter, first with X-Real-IP and then with
	 * X-Forwarded-For. A value counts only if it is non-null, non-empty and not "unknown" in any
	 * case. Null inputs, or any reflective failure, are logged and give null.
	 */
	public static String getClientIpFromHeaders(Object req, Method method){
		try {
			if(req == null || method == null){
				log.warn("getClientIpFromHeaders req [%s], method [%s]",
						req == null ? "null" : req,
						method == null ? "null" : method);
				return null;
			}
			// X-Real-IP
			Object xRealIp = ReflectUtil.invokeMethod(req, method, new Object[]{"X-Real-IP"});
			if(xRealIp != null && !StringUtil.isEmpty(xRealIp.toString()) &&
					!"unknown".equalsIgnoreCase(xRealIp.toString())){
				return xRealIp.toString();
			}
			// X-Forwarded-For
			xRealIp = ReflectUtil.invokeMethod(req, method, new Object[]{"X-Forwarded-For"});
			if(xRealIp != null && !StringUtil.isEmpty(xRealIp.toString()) &&
					!"unknown".equalsIgnoreCase(xRealIp.toString())){
				String ip = xRealIp.toString();
				// X-Forwarded-For may list several hops, and only the text before the first comma
				// is returned, untrimmed. For example, "a, b" gives "a" and "a ,b" gives "a ",
				// while a value with no comma is returned whole.
				int index = ip.indexOf(',');
				if(index == -1){
					return ip;
				}
				return ip.substring(0, index);
			}
		} catch (Exception e){
			log.warn("getClientIpFromHeaders exception : %s", e);
		}
		return null;
	}

	/**
	 * 新增http请求headers
	 *
	 * @param rec
	 * @param req
	 * @param method
	 */
	public static void getRequestHeaders(Map<String, Object> rec, Object req, Method method){
		// Always stores a list under http_header, even an empty one. An existing entry is
		// overwritten.
		rec.put("http_header", getRequestHeaders(req, method));
	}

	/**
	 * 新增http请求headers
	 *
	 * @param rec
	 * @param req
	 * @param field
	 */
	public static void getRequestHeaders(Map<String, Object> rec, Object req, Field field){
		// Same as the Method form, but the headers come from a header-holder object held in a
		// field of req.
		rec.put("http_header", getRequestHeaders(req, field));
	}


	/**
	 * 获取http请求headers参数列表
	 *
	 * @param req
	 * @param method
	 * @return
	 */
	private static List<HashMap<String, String>> getRequestHeaders(Object req, Method method){
		List<HashMap<String, String>> lists = new ArrayList<>();
		try {
			// The header names to capture come from trace configuration, not from the request.
			// Each one the request actually carries becomes one {name, value} map, in
			// configuration order.
			List<String> headerItems = AgentConfig.getInstance().getTraceModel().getTraceHeaderItems();
			if(headerItems.size() > 0 && req != null && method != null){
				for(int i = 0; i < headerItems.size(); i++){
					String key = headerItems.get(i);
					// Each key has its own try, so a failing lookup for one header is logged and
					// the remaining keys are still read. Blank values are skipped, so "  " is
					// never recorded.
					try {
						Object obj = ReflectUtil.invokeMethod(req, method, new String[]{key});
						if(obj != null && !StringUtil.isBlank(obj.toString())){
							HashMap<String, String> map = new HashMap<>(4);
							map.put("name", key);
							map.put("value", obj.toString());
							lists.add(map);
						}
					} catch (Exception ex){
						log.warn("getRequestHeaders (%s) exception : %s", key, ex);
					}
				}
			}
		} catch (Exception e){
		}
		return lists;
	}

	/**
	 * 获取http请求headers参数列表
	 *
	 * @param req
	 * @param field
	 * @return
	 */
	private static List<HashMap<String, String>> getRequestHeaders(Object req, Field field){
		List<HashMap<String, String>> lists = new ArrayList<>();
		try {
			if(req == null || field == null){
				return lists;
			}
			// The field holds a header container. Each entry is reached through get(String), which
			// returns an object whose value() gives the text.
			Object headersObj = ReflectUtil.getField(req, field);
			if(headersObj != null){
				// Both methods are resolved lazily on first use and then reused for every later
				// key. This relies on the container and its value objects having the same class
				// within one call.
				Method getMethod = null;
				Method getValue = null;
				List<String> headerItems = AgentConfig.getInstance().getTraceModel().getTraceHeaderItems();
				for(int i = 0; i < headerItems.size(); i++){
					String key = headerItems.get(i);
					try {
						if(getMethod == null){
							getMethod = ReflectUtil.getMethodFromCache(methodMap, headersObj, "get", new Class[]{String.class});
						}
						Object valObj = ReflectUtil.invokeMethod(headersObj, getMethod, new Object[]{key});
						// Unlike the Method variant, only null values are skipped here, so blank
						// values are kept. Any failure outside the per-key try leaves the list
						// with whatever was gathered so far.
						if(valObj != null){
							if(getValue == null){
								getValue = ReflectUtil.getMethodFromCache(methodMap, valObj, "value");
							}
							Object obj = ReflectUtil.invokeMethod(valObj, getValue, null);
							if(obj != null){
								HashMap<String, String> map = new HashMap<>(4);
								map.put("name", key);
								map.put("value", obj.toString());
								lists.add(map);
							}
						}
					} catch (Exception e){
						log.warn("getRequestHeaders (%s) exception : %s", key, e);
					}
				}
			}
		} catch (Exception e){
		}
		return lists;
	}

	/**
	 * Reads the header keyed IXNODOR_REQUEST_INFO through the getter and runs the mobile parser.
	 * rec is left unchanged when that header is absent or lacks an SDK marker.
	 */
	public static void getIxnodorMobileHeader(Map<String, Object> rec, Object req, Method method){
		String ixnodorRequestInfo = null;
		ixnodorRequestInfo = getIxnodorMobileHeader(req, method);
		log.debug("Get ixnodor [Map,Object,Method] header cw [%s]", ixnodorRequestInfo);
		parseIxnodorMobileHeader(rec, ixnodorRequestInfo);
		return;
	}

	/**
	 * 根据Map形式提取CLOUDWISE，并解析cloudwise后将数据填充到rec中。
	 *
	 * @param rec
	 * @param req
	 * @param method
	 */
	public static void getIxnodorHeader(Map<String, Object> rec, Object req, Method method){
		// Because parseIxnodorHeader falls back to defaults, rec always ends up with trace_id and
		// the other *_from keys. A missing or unusable header yields a newly created trace id
		// rather than nothing.
		String cw = getIxnodorHeader(req, method);
		log.debug("Get ixnodor [Map,Object,Method] header cw [%s]", cw);
		parseIxnodorHeader(rec, cw);
		return;
	}

	/**
	 * 根据Map形式提取CLOUDWISE，并解析cloudwise后将数据填充到cwInfo中。
	 *
	 * @param cwInfo 非空
	 * @param req
	 * @param method
	 */
	public static void getIxnodorHeader(CWInfo cwInfo, Object req, Method method){
		// Same flow as the Map overload, but the fields are set on cwInfo. cwInfo must be
		// non-null, or the fallback assignments throw outside the parser's try.
		String cw = getIxnodorHeader(req, method);
		log.debug("Get ixnodor [Map,Object,Method] header cw [%s]", cw);
		parseIxnodorHeader(cwInfo, cw);
		return;
	}

	/**
	 * 以无参形式的Map获取CLOUDWISE，并解析cloudwise后将数据填充到rec中。
	 *
	 * @param rec
	 * @param req
	 * @param method
	 */
	public static void getIxnodorHeaderNoParam(Map<String, Object> rec, Object req, Method method){
		// Used when the caller's method takes no arguments and returns a property Map, from which
		// the IXNODOR entry is taken.
		String cw = null;
		cw = getIxnodorHeaderNoParam(req, method);
		log.debug("Get ixnodor [Map,Object,Method] header(no param) cw [%s]", cw);
		parseIxnodorHeader(rec, cw);
		return;
	}


	/**
	 * CWInfo counterpart of the no-argument Map lookup. The fallback fills cwInfo whenever the
	 * entry is missing.
	 */
	public static void getIxnodorHeaderNoParam(CWInfo cwInfo, Object req, Method method){
		String cw = null;
		cw = getIxnodorHeaderNoParam(req, method);
		log.debug("Get ixnodor [Map,Object,Method] header(no param) cw [%s]", cw);
		parseIxnodorHeader(cwInfo, cw);
		return;
	}


	/**
	 * 以kafka形式的Map获取CLOUDWISE，并解析cloudwise后将数据填充到rec中。
	 *
	 * @param rec
	 * @param req
	 * @param method
	 */
	public static void getIxnodorHeaderKafka(Map<String, Object> rec, Object req, Method method){
		// The header is read from a Kafka-style headers object and decoded from bytes before
		// parsing.
		String cw = null;
		cw = getIxnodorHeaderKafka(req, method);
		log.debug("Get ixnodor [Map,Object,Method] header(kafka) cw [%s]", cw);
		parseIxnodorHeader(rec, cw);
		return;
	}

	/**
	 * Kafka lookup feeding a CWInfo. cwInfo must be non-null for the same reason as the other
	 * CWInfo overloads.
	 */
	public static void getIxnodorHeaderKafka(CWInfo cwInfo, Object req, Method method){
		String cw = null;
		cw = getIxnodorHeaderKafka(req, method);
		log.debug("Get ixnodor [Map,Object,Method] header(kafka) cw [%s]", cw);
		parseIxnodorHeader(cwInfo, cw);
		return;
	}

	/**
	 * 以Map形式提取CLOUDWISE，并解析cloudwise后将数据填充到输入的Map中。
	 *
	 * @param rec
	 * @param req
	 * @param field
	 */
	public static void getIxnodorHeader(Map<String, Object> rec, Object req, Field field){
		// Field-based lookup through get("IXNODOR").value(). As with the other getIxnodorHeader
		// forms, the fallback still fills rec when nothing is found.
		String cw = getIxnodorHeader(req, field);
		log.debug("Get ixnodor [Map,Object,Field] header cw [%s]", cw);

		parseIxnodorHeader(rec, cw);
		return;
	}

	/**
	 * Field-based counterpart of the mobile lookup. It also accepts the CLOUDWISEREQUESTINFO key
	 * as a second spelling.
	 */
	public static void getIxnodorMobileHeader(Map<String, Object> rec, Object req, Field field){
		String cw = getIxnodorMobileHeader(req, field);
		log.debug("Get ixnodor [Map,Object,Field] header cw [%s]", cw);
		parseIxnodorMobileHeader(rec, cw);
		return;
	}


	/**
	 * 以Map形式根据CLOUDWISE获取Header中相应的值，并转为字符串输出。
	 *
	 * @param req
	 * @param method
	 * @return
	 */
	private static String getIxnodorHeader(Object req, Method method){
		try {
			if(req == null || method == null){
				return null;
			}
			// The getter is expected to take one String header name and return the raw value,
			// whose toString() is used as-is.
			Object obj = ReflectUtil.invokeMethod(req, method, new String[]{"IXNODOR"});
			if(obj == null){
				return null;
			}
			return obj.toString();
		} catch (Exception e){
			log.warn("getIxnodorHeader [Object,Method] exception : %s", e);
			return null;
		}
	}

	private static String getIxnodorMobileHeader(Object req, Method method){
		try {
			if(req == null || method == null){
				return null;
			}
			Object reqInfo = ReflectUtil.invokeMethod(req, method, new String[]{"IXNODOR_REQUEST_INFO"});
			if(reqInfo == null){
				return null;
			}
			return reqInfo.toString();
		} catch (Exception e){
			log.warn("getIxnodorMobileHeader [Object,Method] exception : %s", e);
			return null;
		}
	}

	/**
	 * 以Map形式根据CLOUDWISE获取Header中相应的值，并转为字符串输出。（field）
	 *
	 * @param req
	 * @param field
	 * @return
	 */
	private static String getIxnodorHeader(Object req, Field field){
		try {
			if(req == null || field == null){
				return null;
			}
			// A null field value or a missing get(String) makes ReflectUtil throw or return null.
			// Either way the catch logs it and the method gives null.
			Object headerObj = ReflectUtil.getField(req, field);
			Method getMethod = ReflectUtil.getMethodFromCache(methodMap, headerObj, "get", new Class[]{String.class});
			Object valObj = ReflectUtil.invokeMethod(headerObj, getMethod, new Object[]{"IXNODOR"});
			if(valObj == null){
				return null;
			}
			Method valMethod = ReflectUtil.getMethodFromCache(methodMap, valObj, "value");
			Object obj = ReflectUtil.invokeMethod(valObj, valMethod, null);
			if(obj == null){
				return null;
			}
			return obj.toString();
		} catch (Exception e){
			log.warn("getIxnodorHeader [Object,Field] exception : %s", e);
			return null;
		}
	}

	private static String getIxnodorMobileHeader(Object req, Field field){
		try {
			if(req == null || field == null){
				return null;
			}
			Object headerObj = ReflectUtil.getField(req, field);
			// The resolved get method is reused for the second key, which assumes both lookups run
			// against the same container object.
			Method getMethod = ReflectUtil.getMethodFromCache(methodMap, headerObj, "get", new Class[]{String.class});
			Object valObj = ReflectUtil.invokeMethod(headerObj, getMethod, new Object[]{"IXNODOR_REQUEST_INFO"});
			if(valObj != null){
				Method valMethod = ReflectUtil.getMethodFromCache(methodMap, valObj, "value");
				Object obj = ReflectUtil.invokeMethod(valObj, valMethod, null);
				if(obj != null){
					return obj.toString();
				}
				return null;
			}

			// The second spelling is tried only when the first key is absent. If
			// IXNODOR_REQUEST_INFO is present but its value() is null, the result is null with
			// no fallback.
			valObj = ReflectUtil.invokeMethod(headerObj, getMethod, new Object[]{"CLOUDWISEREQUESTINFO"});
			if(valObj == null){
				return null;
			}

			Method valMethod = ReflectUtil.getMethodFromCache(methodMap, valObj, "value");
			Object obj = ReflectUtil.invokeMethod(valObj, valMethod, null);
			if(obj == null){
				return null;
			}
			return obj.toString();
		} catch (Exception e){
			log.warn("getIxnodorHeader [Object,Field] exception : %s", e);
			return null;
		}
	}

	/**
	 * 以无参形式的Map获取CLOUDWISE，如果key存在取value，如果不存在返回空。
	 *
	 * @param req
	 * @param method
	 * @return
	 */
	private static String getIxnodorHeaderNoParam(Object req, Method method){
		try {
			if(req == null || method == null){
				return null;
			}
			// The method is invoked with no arguments and its result is cast unchecked to Map. A
			// non-Map result throws ClassCastException, which is caught, logged, and gives null.
			Object obj = ReflectUtil.invokeMethod(req, method, null);
			if(obj == null){
				return null;
			}
			Map<String, Object> propMap = (Map<String, Object>) obj;
			Object cw = propMap.get("IXNODOR");
			log.debug("getIxnodorHeaderNoParam [Object,Method] cw [%s]", cw);

			return cw == null ? null : cw.toString();
		} catch (Exception e){
			log.warn("getIxnodorHeaderNoParam [Object,Method] exception : %s", e);
			return null;
		}
	}

	/**
	 * 获取kafka header数据
	 *
	 * @param req
	 * @param method
	 * @return
	 */
	public static String getIxnodorHeaderKafka(Object req, Method method){
		try {
			if(req == null || method == null){
				return null;
			}
			// The returned headers object must expose toArray() returning Object[], and each
			// element must expose key() and value().
			Object headers = ReflectUtil.invokeMethod(req, method, null);
			if(headers == null){
				return null;
			}
			Method kafkaToArrayMethod = ReflectUtil.getMethodFromCache(methodMap, headers, "toArray");
			Object[] objs = (Object[]) ReflectUtil.invokeMethod(headers, kafkaToArrayMethod, null);
			if(objs == null || objs.length <= 0){
				return null;
			}
			for(int i = 0; i < objs.length; i++){
				Object obj = objs[i];
				// The method is looked up per element through the cache, because elements need not
				// share a class. A null element throws and makes the whole lookup return null.
				Method kafkaKeyMethod = ReflectUtil.getMethodFromCache(methodMap, obj, "key");
				Object keyObj = ReflectUtil.invokeMethod(obj, kafkaKeyMethod, null);
				if(keyObj != null && keyObj.toString().equals("IXNODOR")){
					Method kafkaValueMethod = ReflectUtil.getMethodFromCache(methodMap, obj, "value");
					Object valueObj = ReflectUtil.invokeMethod(obj, kafkaValueMethod, null);
					if(valueObj != null){
						// Kafka header values are byte[]. They are decoded with the platform
						// default charset, matching cw.getBytes() in setIxnodorHeaderKafka. Only
						// the first header keyed IXNODOR is used.
						return new String((byte[]) valueObj);
					}
				}
			}
			return null;
		} catch (Exception e){
			log.warn("getIxnodorHeaderKafka [Object,Method] exception : %s", e);
			return null;
		}
	}

	/**
	 * 解析mobile的cloudwise中的类型和各项参数，并填充到Map对象中。
	 *
	 * @param rec
	 * @param cw (nullable）
	 */
	public static void parseIxnodorMobileHeader(Map<String, Object> rec, String cw){
		try {
			// Unlike parseIxnodorHeader, there is no fallback here: on a missing or unmatched
			// value, rec is left untouched.
			if(cw == null || cw.trim().equals("")){
				return;
			}
			String spl = "";
			// When both markers appear, "@sdk_ios:" wins. Only the text before the marker is used,
			// and the part after its last underscore becomes the id. For example,
			// "x_y_42@sdk_android:..." stores 42 as span_id_from and trace_id, with type_from SDK.
			if(cw.contains("@sdk_ios:") || cw.contains("@sdk_android:")){
				if(cw.contains("@sdk_ios:")){
					spl = "@sdk_ios:";
				} else {
					spl = "@sdk_android:";
				}
				int index = cw.indexOf(spl);
				if(index != -1){
					cw = cw.substring(0, index);
					// With no underscore before the marker, nothing is written.
					index = cw.lastIndexOf("_");
					if(index != -1){
						cw = cw.substring(index + 1);
						rec.put("span_id_from", cw);
						rec.put("trace_id", cw);
						rec.put("type_from", "SDK");
					}
				}
			}
		} catch (Exception ex){
			log.error("parseIxnodorMobileHeader exception : %s", ex);
		}
	}

	/**
	 * [Explanation]解析cloudwise中的类型和各项参数，并填充到CWInfo对象中。
	 *
	 * @param cwInfo
	 * @param cw     (nullable : 当出现空情况时，填充必要的类型和值）
	 */
	public static void parseIxnodorHeader(CWInfo cwInfo, String cw){
		try {
			if(cw == null || cw.trim().equals("")){
			} else {
				// 类型:采样率:发送端的hostId:发送端的appId:发送端实例Id:traceId:callId:发送端的spanId
				String[] arrs = cw.split(":");
				// The type is normalised only for the check: a leading dot is dropped and the text
				// is upper-cased. The stored type is the raw field, so ".java:..." is checked as
				// JAVA but stored as ".java".
				String type = arrs[0];
				type = type.startsWith(".") ? type.substring(1) : type;
				type = type.toUpperCase();
				if(HeaderConst.hasTypeFrom(type)){
					// Fields are read by position, and arrs[2], the sender host id, is skipped.
					// With fewer than eight fields an index exception is thrown part-way, and the
					// catch leads to the fallback, which overwrites everything already set.
					cwInfo.setTypeFrom(ifIsNull(arrs[0], null));
					cwInfo.setSampling(parseInt(ifIsNull(arrs[1], "0")));
					cwInfo.setAppIdFrom(parseLong(ifIsNull(arrs[3], "-1")));
					//此处取的是发送端传递过来的实例id
					cwInfo.setInstanceIdFrom(parseLong(ifIsNull(arrs[4], "-1")));
					cwInfo.setTraceId(ifIsNull(arrs[5], null));
					cwInfo.setCallId(parseLong(ifIsNull(arrs[6], "-1")));
					cwInfo.setSpanIdFrom(ifIsNull(arrs[7], null));
					// Returning here is the only way to skip the fallback. An empty, unsplittable
					// or unrecognised-type header falls through to the defaults below.
					return;
				}
			}

		} catch (Exception e){
			log.warn("parseIxnodorHeader exception : %s", e);
		}
		// Defaults mark this hop as a trace root: no sender type, app, instance, call or span.
		// Sampling is decided locally through SampleUtil, and a new trace id is created.
		cwInfo.setTypeFrom("");
		cwInfo.setSampling(SampleUtil.parseSample(SampleUtil.isSample()));
		cwInfo.setAppIdFrom(-1L);
		cwInfo.setInstanceIdFrom(-1L);
		//重新分配traceId
		cwInfo.setTraceId(IDUtil.createTraceID());

		cwInfo.setCallId(-1L);
		cwInfo.setSpanIdFrom("");
	}

	/**
	 * [Explanation]解析cloudwise中的类型和各项参数，并填充到Map对象中。
	 *
	 * @param rec
	 * @param cw  (nullable : 当出现空情况时，填充必要的类型和值）
	 */
	public static void parseIxnodorHeader(Map<String, Object> rec, String cw){
		try {
			if(cw == null || cw.trim().equals("")){
			} else {
				// 类型:采样率:发送端的hostId:发送端的appId:发送端实例Id:traceId:callId:发送端的spanId
				String[] arrs = cw.split(":");
				String type = arrs[0];
				type = type.startsWith(".") ? type.substring(1) : type;
				type = type.toUpperCase();
				// Same positional layout as the CWInfo overload, written under record keys. Field
				// 6 is stored as called_id, and a header written by assembleIxnodorHeader carries
				// assumed_app_id in that slot.
				if(HeaderConst.hasTypeFrom(type)){
					rec.put("type_from", ifIsNull(arrs[0], null));
					rec.put("sampling", parseInt(ifIsNull(arrs[1], "0")));
					rec.put("app_id_from", parseLong(ifIsNull(arrs[3], "-1")));
					//此处取的是发送端传递过来的实例id
					rec.put("instance_id_from", parseLong(ifIsNull(arrs[4], "-1")));
					rec.put("trace_id", ifIsNull(arrs[5], null));
					rec.put("called_id", parseLong(ifIsNull(arrs[6], "-1")));
					rec.put("span_id_from", ifIsNull(arrs[7], null));
					return;
				}
			}

		} catch (Exception e){
			log.warn("parseIxnodorHeader exception : %s", e);
		}
		//重新分配traceId
		rec.put("type_from", "");
		rec.put("sampling", SampleUtil.parseSample(SampleUtil.isSample()));
		// These -1 literals box as Integer, while the parsed path above stores Long values from
		// parseLong.
		rec.put("app_id_from", -1);
		rec.put("instance_id_from", -1);
		rec.put("trace_id", IDUtil.createTraceID());
		rec.put("called_id", -1);
		rec.put("span_id_from", "");
	}

	/**
	 * The literal "null" counts as absent because assembleIxnodorHeader appends missing
	 * thread-local values through StringBuffer.append(Object). For example "JAVA:null:…" gives
	 * sampling "0" here, then 0.
	 */
	private static String ifIsNull(String o, String defaultValue){
		return (o == null || o.trim().equals("") || o.equalsIgnoreCase("null")) ? defaultValue : o;
	}

	/**
	 * [Explanation]远程调用设置cloudwise
	 * 未开启端到端、method为空、req为空或ThreadLocal中的实例Id为空时直接返回，否则写入CLOUDWISE头。
	 * <p>
	 * parameter		[hostId] / [appId] / [instanceId] / [traceId] / [spanId]
	 * span				assumedAppId				STRING-UUID
	 * local {@link ThreadLocalUtil} 	[hostId] / [appId] / [instanceId] / [traceId]
	 *
	 * @param rec    (nullable Map<String, Object>) : 含有必要数据的Map
	 * @param req    (nullable Object) : http实体，具体类型待定
	 * @param method (nullable Method) : http实体、操作map或者其它的函数
	 */

	public static void setIxnodorHeader(Map<String, Object> rec, Object req, Method method){
		try {
			if(!AgentConfig.getInstance().getTraceModel().isTraceEndtoendEnable()){
				log.warn("[Map,Object,Method] Do not add EndToEnd.");
				return;
			}

			if(method == null){
				log.warn("setIxnodorHeader [Map,Object,Method] method is null ! !");
				return;
			}
			if(req == null){
				log.warn("setIxnodorHeader [Map,Object,Method] req  is null ! !");
				return;
			}

			// A thread-local instance_id that is unset, blank or the text "null" means no local
			// trace context exists, so no header is propagated.
			Object traceId = ThreadLocalUtil.get("instance_id");
			if(traceId == null || traceId.toString().trim().equals("") || traceId.toString().equalsIgnoreCase("null")){
				return;
			}

			// rec must hold assumed_app_id and span_id for the last two fields. A null rec throws,
			// and the exception is logged below.
			String cw = assembleIxnodorHeader(rec);
			log.debug("Set ixnodor [Map,Object,Method] header cw [%s]", cw);
			// The method is called as a two-argument setter, (name, value), on req.
			ReflectUtil.invokeMethod(req, method, new Object[]{"IXNODOR", cw});

		} catch (Exception e){
			log.error("Occur exception : %s", e);
		}
		return;
	}

	/**
	 * 设置cloudwise kafka map
	 *
	 * @param rec    (nullable Map<String, Object>) : 含有必要数据的Map
	 * @param req    (nullable Object) : http实体，具体类型待定
	 * @param method (nullable Method) : http实体、操作map或者其它的函数
	 */
	public static void setIxnodorHeaderKafka(Map<String, Object> rec, Object req, Method method){
		try {
			if(!AgentConfig.getInstance().getTraceModel().isTraceEndtoendEnable()){
				log.warn("[Map,Object,Method] Do not add EndToEnd.");
				return;
			}
			if(req == null || method == null){
				log.warn("setIxnodorHeaderKafka [Map,Object,Method] req [%s], method [%s]",
						req == null ? "null" : req,
						method == null ? "null" : method);
				return;
			}
			// Unlike the HTTP Method variant, this does not check the thread-local instance_id.
			// Missing thread-local values therefore appear as "null" fields, which ifIsNull treats
			// as absent when the header is read back.
			String cw = assembleIxnodorHeader(rec);
			log.debug("Set ixnodor [Map,Object,Method] header(kafka) cw [%s]", cw);
			// Encoded with the default charset. getIxnodorHeaderKafka decodes with the same
			// default.
			ReflectUtil.invokeMethod(req, method, new Object[]{"IXNODOR", cw.getBytes()});
		} catch (Exception e){
			log.error("Occur exception : %s", e);
		}
	}

	/**
	 * [Explanation]远程调用设置cloudwise
	 * 未开启端到端、req为空、field为空或字段值为空时直接返回，否则将CLOUDWISE放入字段对应的Map中。
	 * <p>
	 * parameter		[hostId] / [appId] / [instanceId] / [traceId] / [spanId]
	 * span				assumedAppId				STRING-UUID
	 * local {@link ThreadLocalUtil} 	[hostId] / [appId] / [instanceId] / [traceId]
	 *
	 * @param req   (nullable Object) : http实体请求，具体类型待定
	 * @param field (nullable Field) : http实体字段、操作map或者其它的变量
	 */
	public static void setIxnodorHeader(Map<String, Object> rec, Object req, Field field){
		try {
			if(!AgentConfig.getInstance().getTraceModel().isTraceEndtoendEnable()){
				log.warn("[Map,Object,Field] Do not add EndToEnd.");
				return;
			}
			if(req == null || field == null){
				log.warn("setIxnodorHeader [Map,Object,Field] req [%s], method [%s]",
						req == null ? "null" : req,
						field == null ? "null" : field);
				return;
			}
			// The header is built before the field is read, so a null field value discards it. The
			// field value is cast unchecked to a Map, and a non-Map value throws into the catch.
			String cw = assembleIxnodorHeader(rec);
			log.debug("Set ixnodor [Map,Object,Field] header cw [%s]", cw);
			Object obj = ReflectUtil.getField(req, field);
			if(obj == null){
				return;
			}
			Map<String, Object> maps = (Map<String, Object>) obj;
			maps.put("IXNODOR", cw);
		} catch (Exception e){
			log.error("Occur exception", e);
		}
	}

	/**
	 * [Explanation] 组装CLOUDWISE
	 *
	 * @return
	 */
	public static String assembleIxnodorHeader(Map<String, Object> rec){
		// Produces eight colon-separated fields in the order parseIxnodorHeader reads them: type,
		// sampling, host, app, instance, trace, assumed_app_id and span_id. For example,
		// "JAVA:1:h:10:20:t:30:s" parses back as app 10, instance 20, trace t, call 30 and span s,
		// and h is ignored.
		StringBuffer sb = new StringBuffer();
		sb.append("JAVA");
		sb.append(":");
		sb.append(ThreadLocalUtil.get("sampling"));
		sb.append(":");
		sb.append(AgentConfig.getInstance().getBasicModel().getHostId());
		sb.append(":");
		sb.append(ThreadLocalUtil.get("app_id"));
		sb.append(":");
		sb.append(ThreadLocalUtil.get("instance_id"));
		sb.append(":");
		sb.append(ThreadLocalUtil.get("trace_id"));
		sb.append(":");
		// Values come from StringBuffer.append(Object), so a missing entry becomes the text "null"
		// rather than an empty field.
		sb.append(rec.get("assumed_app_id"));
		sb.append(":");
		sb.append(rec.get("span_id"));
		return sb.toString();
	}

	/**
	 * 组装cloudwiseheader为browser所使用
	 *
	 * @param rec
	 * @return
	 */
	public static String assembleIxnodorHeaderForBrowser(Map<String, Object> rec){
		StringBuffer sb = new StringBuffer();
		sb.append("JAVA");
		sb.append(":");
		sb.append(ThreadLocalUtil.get("sampling"));
		sb.append(":");
		sb.append(AgentConfig.getInstance().getBasicModel().getHostId());
		sb.append(":");
		sb.append(ThreadLocalUtil.get("app_id"));
		sb.append(":");
		sb.append(ThreadLocalUtil.get("instance_id"));
		sb.append(":");
		sb.append(ThreadLocalUtil.get("trace_id"));
		sb.append(":");
		// The call and span slots are fixed at -1, so a parser reading this value gets call id -1
		// and span "-1".
		sb.append("-1");
		sb.append(":");
		sb.append("-1");
		sb.append(":");
		// A ninth field, the account id, follows the eight standard ones. parseIxnodorHeader never
		// reads it.
		sb.append(AgentConfig.getInstance().getBasicModel().getAccountId());
		return sb.toString();
	}

	/**
	 * 获取http请求头cloudwise数据
	 *
	 * @param req
	 * @param method
	 * @return
	 */
	public static String getIxnodorRequestHeader(Object req, Method method){
		// Same lookup as getIxnodorHeader(Object, Method), but failures are not logged.
		try {
			if(req == null || method == null){
				return null;
			}
			Object obj = ReflectUtil.invokeMethod(req, method, new String[]{"IXNODOR"});
			if(obj == null){
				return null;
			}
			return obj.toString();
		} catch (Exception e){
			return null;
		}
	}

	/**
	 * 获取http消息头cloudwise数据
	 *
	 * @param req
	 * @param field
	 * @return
	 */
	public static String getIxnodorRequestHeader(Object req, Field field){
		// Same as getIxnodorHeader(Object, Field), but failures are not logged.
		try {
			if(req == null || field == null){
				return null;
			}
			Object headerObj = ReflectUtil.getField(req, field);
			Method getMethod = ReflectUtil.getMethodFromCache(methodMap, headerObj, "get", new Class[]{String.class});
			Object valObj = ReflectUtil.invokeMethod(headerObj, getMethod, new Object[]{"IXNODOR"});
			if(valObj == null){
				return null;
			}
			Method valMethod = ReflectUtil.getMethodFromCache(methodMap, valObj, "value");
			Object obj = ReflectUtil.invokeMethod(valObj, valMethod, null);
			if(obj == null){
				return null;
			}
			return obj.toString();
		} catch (Exception e){
			return null;
		}
	}

	/**
	 * 获取mq cloudwise数据
	 *
	 * @param req
	 * @param method
	 * @return
	 */
	public static String getIxnodorMqHeader(Object req, Method method){
		try {
			if(req == null || method == null){
				return null;
			}
			// Same no-argument Map lookup as getIxnodorHeaderNoParam, but it returns the entry's
			// toString() directly.
			Object obj = ReflectUtil.invokeMethod(req, method, null);
			if(obj == null){
				return null;
			}
			Map<String, Object> propMap = (Map<String, Object>) obj;
			// A missing IXNODOR key throws NullPointerException here, which is caught and
			// logged, so the result is null. getIxnodorHeaderNoParam returns null without a
			// warning in the same case.
			String cw = propMap.get("IXNODOR").toString();
			log.debug("getIxnodorMqHeader mq cw [%s]", cw);
			return cw;
		} catch (Exception e){
			log.warn("getIxnodorMqHeader exception : %s", e);
			return null;
		}
	}

	/**
	 * [Explanation] 设置cloudwiseResponseHeader
	 *
	 * @param resp
	 * @param method
	 */
	public static void setIxnodorResponseHeader(Object resp, Method method){
		// Sets four response headers through the same two-argument setter: three script-injection
		// values from JSInjectConfig and the browser form of the trace header. There is no try
		// here, so any exception from these calls reaches the caller.
		ReflectUtil.invokeMethod(resp, method, new Object[]{HeaderConst.JS, JSInjectConfig.js});
		ReflectUtil.invokeMethod(resp, method, new Object[]{HeaderConst.JSENVADD, JSInjectConfig.jsEnvAdd});
		ReflectUtil.invokeMethod(resp, method, new Object[]{HeaderConst.JS_INJECT_POSITION, JSInjectConfig.js_inject_position});
		// Passing null is fine because the browser assembler never reads its rec argument.
		ReflectUtil.invokeMethod(resp, method, new Object[]{HeaderConst.IXNODOR, assembleIxnodorHeaderForBrowser(null)});
	}

	/**
	 * 解析int，失败时返回0
	 *
	 * @param str
	 * @return
	 */
	public static int parseInt(String str){
		try {
			// Null or non-numeric text, such as "abc" or "1.5", gives 0.
			return Integer.parseInt(str);
		} catch (Exception e){
			return 0;
		}
	}

	/**
	 * 解析long，失败时返回-1
	 *
	 * @param str
	 * @return
	 */
	public static long parseLong(String str){
		try {
			// Null, non-numeric or out-of-range text gives -1, the same value the parsers use for
			// "absent".
			return Long.parseLong(str);
		} catch (Exception e){
			return -1;
		}
	}
}
