/*
 * Keeps the agent's browser-script injection settings in static fields that request-handling code
 * reads directly. jsInit loads them once and registers a config listener, so every later config
 * change reruns setJsConfig. setJsConfig reads the container type, the script address and the
 * injection options from AgentConfig, and appends account and app identifiers to the address. It
 * sets jsCanInject only when the type is in a fixed set of supported names. The jsInject* checks
 * then match the type by substring to pick a container-specific path.
 */
package com.ixnodor.agent.core.js;

import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.util.HashSet;
import java.util.Set;

public class JSInjectConfig {
    public static String js = "";
    public static String jsEnvAdd = "";
    public static volatile String js_inject_position = "html";
    /**
     * True only when js exactly equals a name in jsInjectSupports, so a type such as "tomcat10"
     * leaves this false even though jsInjectTomcat would still return true for it.
     */
    public static boolean jsCanInject = false;
    public static boolean resetWeblogicContentLength = false;

    /**
     * Filled once in the static block and compared by exact string in setJsConfig, so the names
     * must match the configured type character for character.
     */
    private static Set<String> jsInjectSupports = null;

    static {
        //初始化可支持注入列表
        jsInjectSupports = new HashSet<>();
        jsInjectSupports.add("tomcat7");
        jsInjectSupports.add("tomcat8");
        jsInjectSupports.add("tomcat9");
        jsInjectSupports.add("weblogic10");
        jsInjectSupports.add("weblogic12");
        jsInjectSupports.add("jboss7");
        jsInjectSupports.add("wildfly10");
        jsInjectSupports.add("resin3");
        jsInjectSupports.add("tomcat");
        jsInjectSupports.add("mobile");
        jsInjectSupports.add("jetty9");
        jsInjectSupports.add("jetty8");
        jsInjectSupports.add("jetty7");
        jsInjectSupports.add("tomcat6");
        jsInjectSupports.add("tongweb5");
        jsInjectSupports.add("tongweb6");
        jsInjectSupports.add("tongweb7");
    }

    public static void jsInit(){
        setJsConfig();
        AgentConfig.IConfigListener jsConfigListener = new AgentConfig.IConfigListener() {
            @Override
            public void configListener(AgentConfig config) {
                setJsConfig();
            }
        };
        AgentConfig.addConfigListener(jsConfigListener);
    }

    /**
     * Any exception ends the update silently, so fields assigned before the failing step keep
     * their new values and the later ones keep their old values.
     */
    public static void setJsConfig(){
        try {
            js = AgentConfig.getInstance().getJsModel().getJsType();
            jsEnvAdd = AgentConfig.getInstance().getJsModel().getJsUrl();
            if(jsEnvAdd != null){
                jsEnvAdd = jsEnvAdd.trim();

                //去掉地址中已有的license_key参数
                int licenseKeyPosition = jsEnvAdd.indexOf("?license_key");
                if(licenseKeyPosition != -1){
                    jsEnvAdd = jsEnvAdd.substring(0, licenseKeyPosition);
                }

                String appendParam = "account_id=" + AgentConfig.getInstance().getBasicModel().getAccountId() + "&app_id=" +
                        IDUtil.createAppID(AgentConfig.getInstance().getBasicModel().getAppName().trim(), 1);
                // Picks the joiner so the query stays well formed: "h/a.js?" or "h/a.js?x=1&" gets
                // the parameters directly, "h/a.js?x=1" gets "&", and "h/a.js" becomes
                // "h/a.js?account_id=...&app_id=...".
                if(jsEnvAdd.endsWith("?") || (jsEnvAdd.contains("?") && jsEnvAdd.endsWith("&"))){
                    jsEnvAdd += appendParam;
                }else if(jsEnvAdd.contains("?")){
                    jsEnvAdd += "&" + appendParam;
                }else {
                    jsEnvAdd += "?" + appendParam;
                }
            }else {
                // A missing address is replaced with this fixed text instead of being left null.
                jsEnvAdd = "Error JavaAgent JsEnvAddress Config!";
            }
            js_inject_position = AgentConfig.getInstance().getJsModel().getJsInjectPosition();
            jsCanInject = jsInjectSupports.contains(js);
            resetWeblogicContentLength = AgentConfig.getInstance().getJsModel().isJsWeblogicReset();
        }catch (Exception e){
        }
    }

    /**
     * These checks match substrings, so both "tomcat7" and "tomcat" count as Tomcat here.
     */
    public static boolean jsInjectTomcat(){
        return js.contains("tomcat");
    }

    public static boolean jsInjectWeblogic() {
        return js.contains("weblogic");
    }

    public static boolean jsInjectJboss() {
        return js.contains("jboss");
    }

    public static boolean jsInjectTongweb() {
        return js.contains("tongweb");
    }

    public static boolean jsInjectJetty(){
        return js.contains("jetty");
    }
}
