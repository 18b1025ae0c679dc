/*
 * Fully qualified class names kept as string constants so other code compares names without
 * repeating literals. Nested interfaces group them by framework, giving qualified access such as
 * IClassPath.Spring.Framework.CONTROLLER. Every member is implicitly public static final. Most
 * values are exact class names for equality checks; LOADER_JAR ends in a dot and is a package
 * prefix instead.
 */
package com.ixnodor.agent.core.constant;

public interface IClassPath {

    String SINOSIG_XB_CRMS_UTILS_PROPERUTILS = "com.sinosig.xb.crms.utils.ProperUtils";
    //获取oracle sql
    String ORACLE_JDBC_DRIVER = "oracle.jdbc.driver.OracleDriver";
    //获取sql
    String LARGESOFT_BOB = "largesoft.bob.BOb";
    /**
     * Tomcat class names: the startup bootstrap, the JSP servlet wrapper and the web app class
     * loader base.
     */
    String TOMCAT_BOOTSTRAP = "org.apache.catalina.startup.Bootstrap";
    String APACHE_JASPER_SERVLET_JSPSERVLETWRAPPER = "org.apache.jasper.servlet.JspServletWrapper";
    String APACHE_CATALINA_LOADER_WEBAPPCLASSLOADERBASE = "org.apache.catalina.loader.WebappClassLoaderBase";

    /**
     * These interfaces hold only constants; each level narrows the group, mirroring the package
     * path.
     */
    interface Spring {
        interface Framework {
            String CONTROLLER = "org.springframework.stereotype.Controller";
            String SERVICE = "org.springframework.stereotype.Service";
            String REPOSITORY = "org.springframework.stereotype.Repository";

            interface WebBind {
                /**
                 * Names of the Spring web annotations for controllers and request mappings.
                 */
                interface Ann {
                    String RESTCONTROLLER = "org.springframework.web.bind.annotation.RestController";
                    String REQUESTMAPPING = "org.springframework.web.bind.annotation.RequestMapping";
                    String GETMAPPING = "org.springframework.web.bind.annotation.GetMapping";
                    String POSTMAPPING = "org.springframework.web.bind.annotation.PostMapping";
                    String DELETEMAPPING = "org.springframework.web.bind.annotation.DeleteMapping";
                    String PUTMAPPING = "org.springframework.web.bind.annotation.PutMapping";
                    String PATCHMAPPING = "org.springframework.web.bind.annotation.PatchMapping";
                }
            }

            interface WebServlet {
                String DISPATCHERSERVLET = "org.springframework.web.bind.DispatcherServlet";
                interface handler{
                    String ABSTRACTHANDLERMETHODMAPPING = "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping";
                }
            }

            interface Context {
                /**
                 * Name of Spring's classpath component scanner.
                 */
                String ANN_CLASSPATHBEANDEFINITIONSCANNER = "org.springframework.context.annotation.ClassPathBeanDefinitionScanner";
            }

            interface Boot {
                String WEB_TOMCAT_TOMCATEMBEDDEDWEBAPPCLASSLOADER = "org.springframework.boot.web.embedded.tomcat.TomcatEmbeddedWebappClassLoader";
                /**
                 * Trailing dot makes this a prefix for startsWith checks, not a full class name.
                 */
                String LOADER_JAR= "org.springframework.boot.loader.";
            }
        }
    }

    /**
     * IBM MQ class names.
     */
    interface Ibm{
        String MQ_MQSIMPLECONNECTIONMANAGER = "com.ibm.mq.MQSimpleConnectionManager";
        String MQ_JMQI_REMOTE_RFP_RFPSTRUCTURE = "com.ibm.mq.jmqi.remote.rfp.RfpStructure";
    }
}
