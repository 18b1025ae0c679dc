/*
 * Converts a remote sync response, made of a code and a data object, into the agent's
 * RemoteAgentConfig. adapt checks the code and then rebuilds user rules into RemoteBusiIdConfig
 * entries and business rules into RemoteKeyTransConfig entries. Each of these two lists has its
 * own try block, so a bad entry drops only that list. The JVM, fuse, SQL, advanced, collect,
 * stack, black/white and request sections are handed to their setters as received, and only when
 * present. Whatever stage fails, the caller still gets a config object, possibly with some or all
 * sections unset.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.remoteconfig.RemoteAdvancedSettingsConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteBlackWhiteSettingConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteBusiIdConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteCollectSettingsConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteFuseRule;
import com.ixnodor.agent.common.remoteconfig.RemoteJvmConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransItem;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransMethod;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransRuleType;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransURLType;
import com.ixnodor.agent.common.remoteconfig.RemoteParamType;
import com.ixnodor.agent.common.remoteconfig.RemoteRequestConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteSessionParamType;
import com.ixnodor.agent.common.remoteconfig.RemoteSqlConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteStackSettingsConfig;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteAgentConfigAdapter;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteBusiIdConfigAdapter;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteKeyTransConfigAdapter;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteKeyTransItemAdpater;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteKeyTransItemRuleAdpater;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteSyncConfigAdpater;
import com.ixnodor.agent.common.util.StringUtil;

import java.util.List;

/**
 * transfer to remote config
 */
public class RemoteAgentConfigAdapterUtil {
	private static final AgentLog log = IxnodorLogger.getLog(RemoteAgentConfigAdapterUtil.class);

	/**
	 * Always returns a new RemoteAgentConfig. Sections are filled only when the code is 1000 and
	 * data is present. A user or business rule that throws leaves its own section unset, logged,
	 * and the later sections are still filled.
	 */
	public RemoteAgentConfig adapt(RemoteSyncConfigAdpater remoteAgentConfigAdapter) {
		// Created before the try so that the final return always has an object, even when getCode
		// throws a NullPointerException on a null argument.
		RemoteAgentConfig remoteAgentConfig = new RemoteAgentConfig();
		RemoteAgentConfigAdapter data;
		try {
			int code = remoteAgentConfigAdapter.getCode();
			// Any other code returns the empty config without logging anything.
			if (code == 1000) {
				data = remoteAgentConfigAdapter.getData();
				if (data != null) {
					try {
						List<RemoteBusiIdConfigAdapter> userRules = data.getUser_rules();
						if (userRules != null) {
							log.debug("adapt userRules", userRules.size());
							// There is one slot per rule, and slot i is filled from rule i, so
							// order is kept. A null rule in the list throws a NullPointerException
							// and drops the whole user rule section.
							RemoteBusiIdConfig[] busiIdArray = new RemoteBusiIdConfig[userRules.size()];
							for (int i = 0; i < userRules.size(); i++) {
								RemoteBusiIdConfigAdapter userRule = userRules.get(i);
								RemoteBusiIdConfig busiId = new RemoteBusiIdConfig();
								busiId.setAppId(userRule.getApp_id());
								String name = userRule.getName();
								RemoteParamType paramType = userRule.getType();
								// Exactly one target field gets a one-element array holding the
								// rule name. A type that matches none of these branches, such as
								// Header_Resp, leaves only the app id set on the entry.
								if (paramType == RemoteParamType.URLParam) {
									busiId.setUrls(new String[] { name });
								} else if (paramType == RemoteParamType.FormPost) {
									busiId.setPost(new String[] { name });
								} else if (paramType == RemoteParamType.Header) {
									busiId.setHeader(new String[] { name });
								} else if (paramType == RemoteParamType.Cookie) {
									busiId.setCookie(new String[] { name });
								} else if (paramType == RemoteParamType.Session) {
									// Session rules carry a data type and an expression besides
									// the name, so they become a one-element RemoteKeyTransItem
									// array instead of a String array.
									RemoteKeyTransItem[] sessionArrray = new RemoteKeyTransItem[1];
									RemoteKeyTransItem session = new RemoteKeyTransItem();
									session.setKey(name);
									String dataType = userRule.getSessionDataType();
									// A blank value or "N.A" becomes null. Any other string must match
									// a RemoteSessionParamType constant exactly, or valueOf throws and
									// the user rules are skipped.
									session.setSessionDataType((StringUtil.isBlank(dataType) || dataType.equals("N.A")) ? null : RemoteSessionParamType.valueOf(dataType));
									session.setSessionExpression(userRule.getSessionExpression());
									sessionArrray[0] = session;
									busiId.setSession(sessionArrray);
								}
								busiIdArray[i] = busiId;
							}
							// Set only after every rule has converted, so a failure partway leaves
							// busiIds unset rather than partly filled.
							remoteAgentConfig.setBusiIds(busiIdArray);
						}
					} catch (Exception e) {
						// This section stays unset; the later sections are still read.
						log.error("Exception",e);
					}
	
					try {
						List<RemoteKeyTransConfigAdapter> busiRules = data.getBusiness_rules();
						if (busiRules != null) {
							log.debug("adapt busiRules", busiRules.size());
							RemoteKeyTransConfig[] transArray = new RemoteKeyTransConfig[busiRules.size()];
							for (int i = 0; i < busiRules.size(); i++) {
								RemoteKeyTransConfigAdapter busiRule = busiRules.get(i);
								RemoteKeyTransConfig trans = new RemoteKeyTransConfig();
								// Any other rule type, including a null one, still yields an entry
								// with no fields set, stored at index i.
								if (busiRule.getRule_type() == RemoteKeyTransRuleType.Uri) {
									trans.setRuleType(RemoteKeyTransRuleType.Uri);
									trans.setId(busiRule.getBusiness_id());
									trans.setUrl(busiRule.getUri());
									// Both strings are lowercased before valueOf, so they must match a
									// lowercase constant name. A null match_type or http_method
									// throws, and the business rules are skipped.
									trans.setUrlType(RemoteKeyTransURLType.valueOf(busiRule.getMatch_type().toLowerCase()));
									trans.setMethod(RemoteKeyTransMethod.valueOf(busiRule.getHttp_method().toLowerCase()));
									List<RemoteKeyTransItemAdpater> custom_rules = busiRule.getCustom_rules();
									if (custom_rules != null) {
										for (int j = 0; j < custom_rules.size(); j++) {
											RemoteKeyTransItemAdpater custom_rule = custom_rules.get(j);
											RemoteParamType paramType = custom_rule.getType();
											List<RemoteKeyTransItemRuleAdpater> custom_rule_data = custom_rule
													.getData();
											// A custom rule with no data list is skipped and sets
											// nothing on the entry.
											if (custom_rule_data != null) {
												// The data list maps one-to-one onto items, copying
												// name, value, operator and both session fields.
												RemoteKeyTransItem[] items = new RemoteKeyTransItem[custom_rule_data.size()];
												for (int k = 0; k < custom_rule_data.size(); k++) {
													RemoteKeyTransItemRuleAdpater itemRule = custom_rule_data.get(k);
													RemoteKeyTransItem item = new RemoteKeyTransItem();
													item.setKey(itemRule.getName());
													item.setValue(itemRule.getValue());
													item.setSymbol(itemRule.getOperator());
													item.setSessionDataType(itemRule.getSessionDataType());
													item.setSessionExpression(itemRule.getSessionExpression());
													items[k] = item;
												}
												// The items go to the field named by the custom
												// rule's type. If two custom rules share a type, the
												// later one replaces the earlier array. A type with
												// no branch here discards its items.
												if (paramType == RemoteParamType.URLParam) {
													trans.setUrlParam(items);
												} else if (paramType == RemoteParamType.FormPost) {
													trans.setFormPost(items);
												} else if (paramType == RemoteParamType.Header) {
													trans.setHeader(items);
												} else if (paramType == RemoteParamType.Cookie) {
													trans.setCookie(items);
												} else if (paramType == RemoteParamType.Session) {
													trans.setSession(items);
												} else if (paramType == RemoteParamType.Header_Resp) {
													trans.setHeader_Resp(items);
												}
											}
										}
									}
								} else if (busiRule.getRule_type() == RemoteKeyTransRuleType.Class) {
									trans.setRuleType(RemoteKeyTransRuleType.Class);
									trans.setId(busiRule.getBusiness_id());
									List<RemoteKeyTransItemAdpater> custom_rules = busiRule.getCustom_rules();
									if (custom_rules != null) {
										// Each pass overwrites className, type and methodRules, so
										// when there are several custom rules only the last one's
										// values remain.
										for (RemoteKeyTransItemAdpater custom_rule : custom_rules) {
											String className = custom_rule.getClassName();
											trans.setClassName(className);
											trans.setType(custom_rule.getType());
											trans.setMethodRules(custom_rule.getMethodRules());
										}
									}
								} else if (busiRule.getRule_type() == RemoteKeyTransRuleType.Thread) {
									trans.setRuleType(RemoteKeyTransRuleType.Thread);
									trans.setId(busiRule.getBusiness_id());
									List<RemoteKeyTransItemAdpater> custom_rules = busiRule.getCustom_rules();
									if (custom_rules != null) {
										// As with Class rules, the last custom rule's type, scope
										// and thread list are the ones kept.
										for (RemoteKeyTransItemAdpater custom_rule : custom_rules) {
											trans.setType(custom_rule.getType());
											trans.setScope(custom_rule.getScope());
											trans.setThreadsList(custom_rule.getThreadsList());
										}
									}
								}
								transArray[i] = trans;
							}
							// As with user rules, keyTrans is set only after every business rule
							// has converted.
							remoteAgentConfig.setKeyTrans(transArray);
						}
					} catch (Exception e) {
						// This section stays unset; the later sections are still read.
						log.error("Exception",e);
					}
	
					// From here on there are no per-section try blocks, so an exception reaches
					// the outer catch. Sections already set stay in place and the rest stay unset.
					// A null section is skipped, so no setter is called with null.
					RemoteJvmConfig jvmRule = data.getJvm_rule();
					if (jvmRule != null) {
						remoteAgentConfig.setJvm_rule(jvmRule);
					}
	
					RemoteFuseRule fuseRUle = data.getFuse_rules();
					if (fuseRUle != null) {
						remoteAgentConfig.setFuse_rules(fuseRUle);
					}
	
					RemoteSqlConfig sqlConfig = data.getSql_config();
					if (sqlConfig != null) {
						remoteAgentConfig.setSql_config(sqlConfig);
					}
	
					RemoteAdvancedSettingsConfig advancedSettingsConfig = data.getAdvanced_settings();
					if (advancedSettingsConfig != null) {
						remoteAgentConfig.setAdvanced_settings(advancedSettingsConfig);
					}
	
					RemoteCollectSettingsConfig collectSettingsConfig = data.getCollect_settings();
					if (collectSettingsConfig != null) {
						remoteAgentConfig.setCollect_settings(collectSettingsConfig);
					}
	
					RemoteStackSettingsConfig stackSettingsConfig = data.getStack_settings();
					if (stackSettingsConfig != null) {
						remoteAgentConfig.setStack_settings(stackSettingsConfig);
					}
	
					RemoteBlackWhiteSettingConfig blackWhiteSettingConfig = data.getBlack_white_settings();
					if (blackWhiteSettingConfig != null) {
						remoteAgentConfig.setBlack_white_settings(blackWhiteSettingConfig);
					}
					
					RemoteRequestConfig requestConfig =  data.getRequest_config();
					if(requestConfig != null){
						remoteAgentConfig.setRequest_config(requestConfig);
					}
					
				}
			}
		} catch (Exception e) {
			// Catches a failing getCode or getData and any exception from the pass-through
			// sections; it is logged and the possibly partial config is still returned.
			log.error("Exception",e);
		}

		return remoteAgentConfig;
	}
}
