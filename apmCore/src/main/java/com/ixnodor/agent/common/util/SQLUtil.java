/*
 * Splits JDBC connection URLs into a scheme, host, port and, for Oracle, a database name, returned
 * as string arrays with fixed positions. The MySQL parser memoizes results in a small shared map.
 * The Oracle parser picks a descriptor, slash or colon layout by which separators the url holds.
 * Each parser falls back to a default array for its database when the url cannot be split, and the
 * SQL Server and DB2 parsers return only that default.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLUtil {
	private static final AgentLog log = IxnodorLogger.getLog(SQLUtil.class);
	
	/**
	 * Shared across threads and keyed by the full url. The values are the same arrays handed to
	 * callers, so a caller that changes one changes later results for that url. The map is emptied
	 * whenever it holds more than 20 entries before a new put.
	 */
	private static ConcurrentHashMap<String, String[]> urlInfoCaches = new ConcurrentHashMap<String, String[]>();
	
	public static String[] parseMySQLSchemaIpPort(String url){
		try {
			// A null url makes this lookup throw, which ends in the catch and the default array.
			String[] urlInfos = urlInfoCaches.get(url);
			if(urlInfos != null){
				return urlInfos;
			} else{
				int index = url.indexOf("//");
				log.debug("first index is %s" , index);
				if(index != -1){
					String schema = url.substring(0, index);	
					// 去掉“:”
					if(schema.endsWith(":")){
						schema = schema.substring(0, schema.length()-1);
					}
					
					String ipport = url.substring(index+2);
					index = ipport.indexOf("/");
					if(index != -1){
						ipport = ipport.substring(0, index);
					}
					
					index = ipport.indexOf(":");
					log.debug("twice index is %s" , index);
					if(index != -1){
						urlInfos = new String[]{schema, ipport.substring(0, index), ipport.substring(index+1)};
						if(urlInfoCaches.size() > 20){
							urlInfoCaches.clear();
						}
						urlInfoCaches.put(url, urlInfos);
						return urlInfos;
					} else{
						urlInfos = new String[]{schema,  ipport, "3306"};
						if(urlInfoCaches.size() > 20){
							urlInfoCaches.clear();
						}
						urlInfoCaches.put(url, urlInfos);
						return urlInfos;
					}
				}
			}
		} catch (Exception ex) {
		    log.error("parseMySQLSchemaIpPort error: %s ", ex);
		}
		// Reached on an exception or when the url has no //; this default is not cached.
		return new String[]{"jdbc:mysql","", "3306"};
	}
	
	/**
	 * 对于oracle，因为其url比较复杂，必须要第一个@后的语句来切割
	 * 如：jdbc:oracle:thin:@localhost:1521:testb
	 * jdbc:oracle:thin:@//localhost:1521/testb 
	 */
	public static String[] parseOraclechemaIpPortDbn(String url){
		try {
			// Urls without @ skip all parsing and get the default array.
			if(url.indexOf("@") != -1){
				log.debug( "Already enter @");
				if(url.toLowerCase().contains("connect_data".toLowerCase())){
					log.debug( "Already enter ARC the way");
					log.debug( "url---,%S",url);
					String host = null;
					String port = null;
					String dbname = null;
					// The lookbehind yields the text after (host=, (port= or (service_name=, up to
					// the next ), with group 1 naming the key. A later match overrides an earlier
					// one, and a missing key stays null.
					String regex = "(?<="
							+ "\\((host|port|service_name|HOST|PORT|SERVICE_NAME)"
							+ "[\\s]?=)[^\\)]+";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(url);
					while (matcher.find()) {
						log.debug( "already in matcher");
						if("host".equalsIgnoreCase(matcher
								.group(1))){
							host = matcher.group(0).trim();
						}
						
						if("port".equalsIgnoreCase(matcher.group(1))){
							port = matcher.group(0).trim();	
						}
						
						if("service_name".equalsIgnoreCase(matcher.group(1))){
							dbname = matcher.group(0).trim();	
						}						
					}					
					return new String[]{"jdbc:oracle", host, port, dbname};
				}else{
					log.debug( "Already enter connect_data");
					if(!url.contains("//")){
						log.debug( "Already enter //");
						if(url.contains("/")){
							log.debug( "Already enter /");
							// Example: jdbc:oracle:thin:@localhost:1521/testb splits on ':' into
							// five parts, giving localhost, 1521 and testb. If the fifth part has
							// no /, port and name stay null.
							String[] arrs = StringUtil.split(url, ':');						
							if(arrs.length >= 5){
								String schema = arrs[0] + ":" +arrs[1];
								String ip = arrs[3];
								if(ip.startsWith("@")){
									ip = ip.substring(1);
								}
								String port = null;
								String dbn = null;
								if(arrs[4].contains("/")){
									String[] portDbn = StringUtil.split(arrs[4], '/');
									if(portDbn.length >= 2){
										port = portDbn[0];
										dbn = portDbn[1];
									}
								}
								return new String[]{schema, ip, port, dbn};
							}
						}else{
							// The colon-only form, such as jdbc:oracle:thin:@localhost:1521:testb,
							// needs six parts; host, port and name are parts 3 to 5.
							String[] arrs = StringUtil.split(url, ':');	
							if(arrs.length>= 6){
								String schema2 = arrs[0] + ":" +arrs[1];
								String ip2 = arrs[3];
								if(ip2.startsWith("@")){
									ip2 = ip2.substring(1);
								}
								String port2 = arrs[4];
								String dbn2 = arrs[5];
								return new String[]{schema2, ip2, port2, dbn2};
							}
							
						}
					}else{
						// For jdbc:oracle:thin:@//localhost:1521/testb the fourth part is
						// @//localhost. With no fifth part, the port defaults to 1521 and the name
						// to unknow.
						String[] arrs = StringUtil.split(url, ':');
						if(arrs.length >= 4){
							String schema = arrs[0] + ":" +arrs[1];
							String ip = arrs[3];
							if(ip.startsWith("@//")){
								ip = ip.substring(3);
							}
							
							String port = "1521";
							String dbn = "unknow";
							if(arrs.length >= 5 && arrs[4].contains("/")){
								String[] array = StringUtil.split(arrs[4], "/");
								port = array[0];
								dbn = array[1];
							}		
							return new String[]{schema, ip, port, dbn};
						}
					}
				}
			}	
		} catch (Exception e) {

		}
		// Exceptions above are swallowed without logging and land here, as do layouts with too few
		// parts.
		log.debug( "Already enter default");	
		return new String[]{"jdbc:oracle", "", "1521", ""};
	}
	
	
	
	/**
	 * 目前sqlserver的url只返回默认值
	 */
	public static String[] parseSqlserverchemaIpPortDbn(String url){		
		// The url is ignored; each call builds a fresh array with the default port 1433.
		return new String[]{"jdbc:sqlserver", "", "1433", ""};
	}
	
	/**
	 * 目前db2的url只返回默认值
	 */
	public static String[] parseDb2chemaIpPortDbn(String url){
		// The url is ignored; each call builds a fresh array with the default port 50000.
		return new String[]{"jdbc:db2", "", "50000", ""};
	}
	
}
