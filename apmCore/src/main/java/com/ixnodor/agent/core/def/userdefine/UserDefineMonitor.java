/*
 * Registers user-defined method interceptors built from the remote agent configuration, and
 * re-registers them whenever addIntercept is called again. addIntercept first calls reset to
 * remove every definition recorded in the static interceptLists. It then turns each key-trans rule
 * of rule type Class into a RemoteCustomKeyTransConfig and hands it to addInterceptMatcher, which
 * uses getInterceptMatcher to build one matcher per method rule and registers one named definition
 * per matcher. Each new matcher is collected into a set that, together with the static
 * oldMatcherSet, is passed to the retransformer. At runtime, UserDefineProcessor compares captured
 * arguments with the configured values and records the rule id in the top trace attributes.
 */
package com.ixnodor.agent.core.def.userdefine;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteCustomKeyTransConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteCustomKeyTransMethod;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransConfig;
import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransRuleType;
import com.ixnodor.agent.common.remoteconfig.RemoteMethodType;
import com.ixnodor.agent.common.remoteconfig.RemoteParamType;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcher;
import com.ixnodor.agent.core.intercept.InterceptMatcherForParam;
import com.ixnodor.agent.core.intercept.InterceptMatcherSet;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.intercept.TracerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDefineMonitor {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    private AgentInstance agentInstance;
    private RemoteAgentConfig remoteAgentConfig;
    private TracerLib tracer;
    private InterceptLib spy;
    /**
     * Static, so it is shared by every instance; it holds each definition added by
     * addInterceptMatcher so the next reset can remove it from the intercept library.
     */
    public static List<InterceptDefinition> interceptLists = new ArrayList<InterceptDefinition>();
    /**
     * The remote config is read once here, so every later addIntercept on this object works from
     * the config object captured at construction.
     */
    public UserDefineMonitor(AgentInstance instance){
        agentInstance = instance;
        tracer = agentInstance.getTracerLib();
        spy = agentInstance.getSpyLib();
        remoteAgentConfig = AgentInstance.getRemoteAgentConfig();
        log.info("UserDefineMonitor -------- .");
    }

	/**
	 * Rebuilds all user-defined intercepts from the remote key-trans rules and then asks the
	 * retransformer to apply the change.
	 */
	public void addIntercept() {
        log.info("UserDefineMonitor -------- addIntercept.");
        // 删除上一次装载的规则
		reset();
		// With no config, the method returns after the reset, so all user-defined intercepts are
		// removed and no retransform happens.
		if(remoteAgentConfig == null){
			return;
		}
		
		InterceptMatcherSet newMatcherSet = new InterceptMatcherSet();
		
		// Only rules whose rule type is Class are copied into a custom config (id, type, class
		// name, method rules); rules of any other type, or with no type, are skipped.
		if(remoteAgentConfig.getKeyTrans()!= null && remoteAgentConfig.getKeyTrans().length >0){
            for (int i = 0; i < remoteAgentConfig.getKeyTrans().length; i++) {
                RemoteKeyTransConfig rtc = remoteAgentConfig.getKeyTrans()[i];
                if(rtc.getRuleType() != null && rtc.getRuleType().equals(RemoteKeyTransRuleType.Class)){
                    RemoteCustomKeyTransConfig rct = new RemoteCustomKeyTransConfig();
                    rct.setId(rtc.getId());
                    rct.setType(rtc.getType());
                    rct.setClassName(rtc.getClassName());
                    rct.setMethodRules(rtc.getMethodRules());
                    addInterceptMatcher(rct, newMatcherSet);
                }
            }
		}

		// 打印 newMatcherSet 契约条数
		if(newMatcherSet != null && newMatcherSet.getMatchers() != null){
            log.info("UserDefineMonitor addIntercept -------- newMatcherSet size : %s", newMatcherSet.getMatchers().size());
        }
        // The previous matcher set (null on the first call) is passed with the new one; the new
        // set then becomes oldMatcherSet, so this call must come after every matcher has been
        // added.
        agentInstance.getRetransformer().retransform(oldMatcherSet, newMatcherSet,true);
		oldMatcherSet = newMatcherSet;
        // 打印 oldMatcherSet 契约条数
        if(oldMatcherSet != null && oldMatcherSet.getMatchers() != null){
            log.info("UserDefineMonitor addIntercept -------- oldMatcherSet size : %s", oldMatcherSet.getMatchers().size());
        }
	}

	/**
	 * 删除规则
	 */
	public void reset(){
		// 删除原有的配置
		if(interceptLists.size() >0){
			for (int i = 0; i < interceptLists.size(); i++) {
                log.info("UserDefineMonitor ------- remove ------ interceptName : %s", interceptLists.get(i).getName());
                spy.remove(interceptLists.get(i));
			}
		}
        interceptLists.clear();
	}
	
	/**
	 * For each method rule that has a rule type, splits its parameter types and expected values on
	 * commas and builds a matcher; rules whose matcher comes back null are dropped, and every
	 * remaining matcher gets its own definition.
	 */
	private void addInterceptMatcher(RemoteCustomKeyTransConfig rct, InterceptMatcherSet newMatcherSet){
    	List<InterceptMatcherForParam> interceptMatchers = null;
    	if(rct.getMethodRules() != null && rct.getMethodRules().size() > 0){
    		interceptMatchers = new ArrayList<InterceptMatcherForParam>();
    		for (int i = 0; i < rct.getMethodRules().size(); i++) {
				RemoteCustomKeyTransMethod rcm = rct.getMethodRules().get(i);
				if(rcm.getMethodRuleType() != null){
					String[] params = getArgTypes(rcm.getParameters());
					String[] parmsValues = getArgTypes(rcm.getParameterValues());
					InterceptMatcher im = getInterceptMatcher(rct.getType(),rcm.getMethodRuleType(), rct.getClassName(), params,rcm.getMethodRuleValue());
					if(im!=null){
						InterceptMatcherForParam impm = new InterceptMatcherForParam();
						impm.setMatcher(im);
						impm.setParamValues(parmsValues);
						interceptMatchers.add(impm);
					}
				}
			}
    	}

    	if(interceptMatchers!=null && interceptMatchers.size()>0){
    		InterceptMatcherForParam[] arrs = new InterceptMatcherForParam[interceptMatchers.size()];
    		for (int i = 0; i < arrs.length; i++) {
				arrs[i] = interceptMatchers.get(i);
			}
    		// The counter gives each definition a unique name: rule id 42 with two matchers yields
    		// AGENT_USER_DEFINE_42_1 and AGENT_USER_DEFINE_42_2.
    		int i = 0;
        	for (InterceptMatcherForParam arr: arrs) {
        		i++;
                // On entry, arguments 0 to 9 are captured as m0 to m9 for UserDefineProcessor to
                // compare; the subchain stores trans_id under tracer attribute 96.
                InterceptDefinition id = spy.instrument("AGENT_USER_DEFINE_" + rct.getId() + "_" + i)
                        .onEnter(spy.fetchArg("m0", 0), spy.fetchArg("m1", 1),
                                spy.fetchArg("m2", 2), spy.fetchArg("m3", 3),
                                spy.fetchArg("m4", 4),spy.fetchArg("m5", 5),
                                spy.fetchArg("m6", 6), spy.fetchArg("m7", 7),
                                spy.fetchArg("m8", 8),spy.fetchArg("m9", 9),
                                new UserDefineProcessor(rct.getId(),arr.getParamValues(),rct), // 当前 自定义记录点 ID
                                spy.subchain(tracer.attr(96, "trans_id"))) // 返回上一个链路ID
                        .onReturn(spy.put("ERR", ""))
                        .onSubmit(spy.strTime("TIME"))
                        .include(arr.getMatcher()); // 加上匹配规则
                // If building the definition fails, it is logged and not registered, so its
                // matcher also never reaches the retransform set.
                if(id!=null){
                	InterceptMatcher matcher = arr.getMatcher();
                	// The tracer is given each matcher at most once, even if a rule reload
                	// produces the same matcher again.
                	if(!tracer.isInIncludesByMatcher(matcher)){
                        log.info("add new trace :%s",matcher.getClassMethod());
                        tracer.include(matcher);
                    }else {
                        log.info("trace has been added :%s", matcher.getClassMethod());
                    }

                	// The definition is registered, its matcher is queued for retransform, and it
                	// is remembered so the next reset can remove it.
                	spy.add(id);

                	newMatcherSet.add(matcher);

                	interceptLists.add(id);

                    log.info("UserDefineMonitor ---- addInterceptMatcher --- roles.id : %s ------ methodRoles.size : %s", rct.getId(), interceptMatchers.size());
                    log.info("UserDefineMonitor ------- add ------ interceptName : %s", "AGENT_USER_DEFINE_" + rct.getId());
                }else{
                    log.error("UserDefineMonitor ------- add ------ id is null.");
                }
        	}
    	}
	}

	/**
	 * Name rules match exactly by class, method and, when params is non-null, parameter types;
	 * ReturnType and Annotation rules ignore params. The retType argument carries the rule value.
	 * Class and BaseClass share the same calls, and Interface uses the interface variants. Any
	 * other combination returns null, and the caller then skips the rule.
	 */
	private InterceptMatcher getInterceptMatcher(RemoteParamType classType, RemoteMethodType methodType, String className, String[] params, String retType){
		log.debug("RemoteClassType=%s, RemoteMethodType=%s, className=%s, params=%s, retType=%s",classType, methodType, className, params, retType);
		if(methodType.equals(RemoteMethodType.Name)){
			// 精准匹配
			if(classType.equals(RemoteParamType.Class)){
				if(params == null){ // 空参匹配
                    return spy.byAccurateMethod(0, className, retType, null);
                }else { // 有参匹配
                    return spy.byAccurateMethod(0, className, retType, null, params);
                }
			}else if(classType.equals(RemoteParamType.Interface)){
                // 接口
                if(params == null){ // 空参匹配
                    return spy.byAccurateInterfaceAndMethod(0, className, retType, null);
                }else { // 有参匹配
                    return spy.byAccurateInterfaceAndMethod(0, className, retType, null, params);
                }

            }else if(classType.equals(RemoteParamType.BaseClass)){
                if(params == null){ // 空参匹配
                    return spy.byAccurateMethod(0, className, retType, null);
                }else { // 有参匹配
                    return spy.byAccurateMethod(0, className, retType, null, params );
                }
			}
		}else{ // 模糊匹配
			if(methodType.equals(RemoteMethodType.ReturnType)){
                if(classType.equals(RemoteParamType.Class)){
                    return spy.byMethod(0, className, null, retType);
                }else if(classType.equals(RemoteParamType.Interface)){
                    // 接口
                    return spy.byInterfaceAndMethod(0, className, null, retType);
                }else if(classType.equals(RemoteParamType.BaseClass)){
                    return spy.byMethod(0, className, null, retType);
                }
			}else if(methodType.equals(RemoteMethodType.Annotation)){
				// 注解+基类
				if(classType.equals(RemoteParamType.Class)){
					return spy.byMethodAnnotation(className, retType);
				}else if(classType.equals(RemoteParamType.Interface)){
					return spy.byInterfaceMethodAnnotation(className, retType);
				}else if(classType.equals(RemoteParamType.BaseClass)){
					return spy.byMethodAnnotation(className, retType);
				}
			}
		}
		return null;
	}
    /**
     * Runs on each intercepted call: checks captured arguments against the configured values and,
     * on a match, tags the record and trace with the rule id.
     */
    class UserDefineProcessor implements InterceptProcessor{
		public long tid;
    	public String[] pvalues;
    	public RemoteCustomKeyTransConfig rct;
        public UserDefineProcessor(long tid, String[] pvalues,RemoteCustomKeyTransConfig rct){
        	this.tid = tid;
        	this.pvalues = pvalues;
        	this.rct = rct;
        }
        @Override
        public Map<String, Object> process(Map<String, Object> record) {
        	// Starts as a match, so a rule with no expected values always matches.
        	boolean flag = true;
            log.info("--------- tid : %s, className: %s", tid, rct.getClassName());
            log.info("--------- pvalues length : %s", pvalues == null ? "" : pvalues.length);
            // 打印参数组装内容
            for(int i = 0; i <= 9; i++){
                Object actualValue = record.get("m" + i);
                log.debug(" -------- actualValue : %s", actualValue);
            }
            StringBuffer sb = new StringBuffer();
            if(pvalues != null){
                // 判断是否为 static 方法
                Object isStaticMethod = record.get("IS_STATIC_METHOD");
                int isStatic = 0;
                log.debug("isStaticMethod [%s]", isStaticMethod);
                if(isStaticMethod != null && !isStaticMethod.equals("")){
                    isStatic = Integer.parseInt(isStaticMethod.toString());
                }
                if (isStatic == 1){
                    // For static methods m0 holds the first argument, so pvalues[0] is compared
                    // with m0, pvalues[1] with m1, and so on, up to ten values.
                    for (int i = 0; i <= 9 && i < pvalues.length; i++) {
                        Object actualValue = record.get("m" + i);
                        sb.append(i + ":" + actualValue + ",");
                        String pvalue = pvalues[i];
                        log.debug("------i: [%s], actualValue: [%s], pvalue: [%s]", i, actualValue, pvalue);
                        // A null, empty or "*" expected value is a wildcard, and a null actual
                        // value also passes; otherwise the values are compared as strings, and the
                        // first mismatch ends the loop.
                        if (pvalue != null && !pvalue.equals("") && !pvalue.equals("*")) {
                            if (actualValue != null && !String.valueOf(pvalue).equals(actualValue.toString())) {
                                log.debug("------ false");
                                flag = false;
                                break;
                            }
                        }
                    }
                }else {
                    // For other methods the first argument is in m1, so pvalues[i-1] is compared
                    // with m{i}, and at most nine expected values are checked. Example: pvalues
                    // {"a","*"} with m1="a" and m2="x" matches and builds "1:a,2:x,".
                    for (int i = 1; i <= 9 && i < pvalues.length + 1; i++) {
                        Object actualValue = record.get("m" + i);
                        sb.append(i + ":" + actualValue + ",");
                        String pvalue = pvalues[i - 1];
                        log.debug("------i: [%s], actualValue: [%s], pvalue: [%s]", i, actualValue, pvalue);
                        if (pvalue != null && !pvalue.equals("") && !pvalue.equals("*")) {
                            if (actualValue != null && !String.valueOf(pvalue).equals(actualValue.toString())) {
                                log.debug("------ false");
                                flag = false;
                                break;
                            }
                        }
                    }
                }
            }

            // The argument summary is recorded even when the arguments did not match. It is
            // appended to the list at top attribute 67, and a new list is created if none exists
            // there.
            if(sb.toString().length() > 0){
                // 收集用户自定义方法参数
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("class_method_param", sb);
                Object parameters = tracer.getTopAttr(67);
                if (parameters != null && parameters instanceof List) {
                    ((List<Map<String, Object>>)parameters).add(map);
                }else{
                    List<Map<String, Object>> p2 = new ArrayList<Map<String, Object>>();
                    p2.add(map);
                    tracer.newAttrTop(67, p2);
                }
            }
            log.debug("sb.toString=%s", sb);
            // On a match, the record's trans_id becomes this rule id, and the id is added once to
            // the list at top attribute 97; the list is written back even when the existing list
            // was changed in place.
            if(flag){
                record.put("trans_id", tid);
                Object classMethodTid = tracer.getTopAttr(97);
                log.debug("CLASS_METHOD_TID: %s", classMethodTid);
                List<Long> classMethodTidList = null;
                if (classMethodTid != null && classMethodTid instanceof List) {
                    classMethodTidList = (List<Long>)classMethodTid;
                    if(!classMethodTidList.contains(tid)){
                        classMethodTidList.add(tid);
                    }
                }else {
                    classMethodTidList = new ArrayList<Long>();
                    classMethodTidList.add(tid);
                }
                tracer.newAttrTop(97, classMethodTidList);
            }
            log.info("  --------- tid : %s, match : %s", tid, flag);
        	return record;
        }
    }
    
    /**
     * Returns null for null or blank input, which makes getInterceptMatcher pick its no-parameter
     * overload; otherwise it splits the trimmed text on commas.
     */
    public String[] getArgTypes(String str){
    	if(str==null)
    		return null;
    	if(str.trim().equals(""))
    		return null;
    	return StringUtil.split(str.trim(), ",");
    }

    /**
     * Static and null until the first addIntercept; it holds the matcher set from the last load so
     * the next retransform can see what was instrumented before.
     */
    public static InterceptMatcherSet oldMatcherSet;
}
