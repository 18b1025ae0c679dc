/*
 * Holds the JS injection settings: the container type, the script URL, the injection position
 * (head, body or html), and flags for strict placement, spacing and the WebLogic Content-Length
 * reset. resetConfig reads them from Properties through stringCfg, intCfg and boolCfg with fixed
 * defaults, and the getters return them unchanged. toString lists them only at log level 4. A
 * static set of container names is filled once when the class loads.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * JS配置
 */
public class ConfigJSModel extends AbstractBaseConfig implements IConfigBase {

    //默认为false，需要控制范围：tomcat7, tomcat8, tomcat9, weblogic10, weblogic12, jboss7, resin3
    private boolean jsCanInject = false;

    //JS类型，需要知道js容器类型：tomcat7, tomcat8, tomcat9, weblogic10, weblogic12, jboss7, resin3   对应配置项:js
    private String jsType = null;

    //JS地址                                                                                           对应配置项:jsEnvAdd
    private String jsUrl = null;

    private String jsIxnodorEnv;
    //JS注入点，head、body、html，默认：html                                                             对应配置项:js.inject.position
    private String jsInjectPosition = "html";

    //如果JS自动注入在</html>之后，这时候如果还有客户自己的</script>也在</html>之后，会有谁先谁后的位置要求   对应配置项:js.debug.inject.strict
    private boolean jsInjectStrict = false;

    //如果JS自动注入在</html>之后，指定点s打印这个js的代码                                    对应配置项:js.debug.inject.space
    private int jsInjectSpace = 2;

    //是否由agent来控制关闭weblogic的Content - Length强校验，默认为：false                    对应配置项:js.weblogic.reset
    private boolean jsWeblogicReset = false;

    /**
     * Static, so it is shared by all instances and filled a single time by the initializer below
     * when the class is loaded.
     */
    private static Set<String> jsInjectSupports = new HashSet<>();

    static {
        //声明js可插入的范围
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

    /**
     * The defaults passed for the two string keys differ: js falls back to null and jsEnvAdd to an
     * empty string, so getJsType may return null when js is not set, while getJsUrl gets a
     * non-null fallback.
     */
    @Override
    public void resetConfig(Properties properties) {
        // As in the other config models, an exception during a read is only logged, leaving the
        // earlier fields updated and the later ones at their previous values.
        try {

            //JS自动注入                               对应配置:js
            jsType = stringCfg(properties, "js", null);
            //JS链接地址                               对应配置:jsEnvAdd
            jsUrl = stringCfg(properties, "jsEnvAdd", "");

            //JS注入点，head、body、html                对应配置:js.inject.position
            jsInjectPosition = stringCfg(properties, "js.inject.position", "html");
            //如果JS自动注入在</html>之后，指定点s打印   对应配置:js.debug.inject.space
            jsInjectSpace = intCfg(properties, "js.debug.inject.space", 2);
            //如果JS自动注入在</html>之后               对应配置:js.debug.inject.strict
            jsInjectStrict = boolCfg(properties, "js.debug.inject.strict", false);
            //由agent来控制关闭weblogic的Content-Length  对应配置:js.weblogic.reset
            jsWeblogicReset = boolCfg(properties, "js.weblogic.reset", false);
        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
    }

    /**
     * May be null, because null is the default handed to stringCfg for the js key.
     */
    public String getJsType() {
        return jsType;
    }

    public String getJsUrl() {
        return jsUrl;
    }

    public String getJsIxnodorEnv() {
        return jsIxnodorEnv;
    }

    public String getJsInjectPosition() {
        return jsInjectPosition;
    }

    public boolean isJsInjectStrict() {
        return jsInjectStrict;
    }

    public int getJsInjectSpace() {
        return jsInjectSpace;
    }

    public boolean isJsWeblogicReset() {
        return jsWeblogicReset;
    }

    /**
     * Returns an empty string unless isLogLevel(4L) holds. jsType prints as null when unset, and
     * jsIxnodorEnv is not included.
     */
    @Override
    public String toString() {
        StringBuilder objValue = new StringBuilder();
        if (IxnodorLogger.isLogLevel(4L)) {
            objValue.append("\r\n");
            objValue.append("jsType                        = [" + jsType + "] ----（JS容器类型：tomcat7, tomcat8, tomcat9, weblogic10, weblogic12, jboss7, resin3, wildfly10,tongweb5,tongweb6,tongweb7）" + "\r\n");
            objValue.append("jsUrl                         = [" + jsUrl + "] ----（JS链接地址）" + "\r\n");
            objValue.append("jsInjectPosition              = [" + jsInjectPosition + "] ----（JS注入位置，可为：head、body、html，默认：html）" + "\r\n");
            objValue.append("jsInjectStrict                = [" + jsInjectStrict + "] ----（如果JS自动注入在</html>之后，这时候如果还有客户自己的</script>也在</html>之后，会有谁先谁后的位置要求）" + "\r\n");
            objValue.append("jsInjectSpace                 = [" + jsInjectSpace + "] ----（如果JS自动注入在</html>之后，这时候如果还有客户自己的</script>也在</html>之后，会有谁先谁后的位置要求）" + "\r\n");
            objValue.append("jsWeblogicReset               = [" + jsWeblogicReset + "] ----（是否由agent来控制关闭weblogic的Content-Length强校验，默认为：false）" + "\r\n");
        }
        return objValue.toString();
    }
}
