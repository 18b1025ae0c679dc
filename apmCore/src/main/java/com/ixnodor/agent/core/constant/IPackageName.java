/*
 * Package-name prefixes that end in a dot, for startsWith checks on class names. Nested interfaces
 * build longer prefixes from a parent's "__" constant, so each base package is written once. Two
 * exceptions: Ixnodor.IXNODOR and AGENT have no trailing dot, and Vertx.Core.EVENTBUS is a bare
 * word that is not joined to any prefix.
 */
package com.ixnodor.agent.core.constant;

public interface IPackageName {
    //jdk
    String JAVA_ = "java.";
    String JDK_ = "jdk.";
    String JAVAX_ = "javax.";
    String SCALA_ = "scala.";
    String SUN_MANAGEMENT_ = "sun.management.";
    String SINOSIG_XB_CRMS_COMMON_ENUMS_ = "com.sinosig.xb.crms.common.enums.";
    String REACTOR_CORE_PUBLISHER_ = "reactor.core.publisher.";

    //中间件
    String ELASTICSEARCH_TRANSPORT_ = "org.elasticsearch.transport.";

    interface Jboss {
        /**
         * "__" holds the base prefix of its group; the longer prefixes append to it.
         */
        String __ = "org.jboss.";
        String LOGMANAGER_ = __ + "logmanager.";

    }

    //框架
    interface Spring {
        interface Framework {
            String __ = "org.springframework.";
            String BOOT_ = __ + "boot.";
            String CONTEXT_ = __ + "context.";

            interface WebBind {
                /**
                 * The inner "__" hides Framework.__, so the outer one is named explicitly; ANN_
                 * resolves to "org.springframework.web.bind.annotation.".
                 */
                String __ = Framework.__ + "web.bind.";
                String ANN_ = __ + "annotation.";
            }

            interface WebServlet {
                String __ = Framework.__ + "web.servlet.";

                interface handler {
                    /**
                     * Resolves to "org.springframework.web.servlet.handler.".
                     */
                    String __ = WebServlet.__ + "handler.";
                }
            }

        }
    }

    interface Vertx {
        String __ = "io.vertx.";

        interface Core {
            String __ = Vertx.__ + "core.";
            /**
             * A bare word, not a package prefix, and not joined to Core.__.
             */
            String EVENTBUS = "eventbus";
        }
    }

    interface Ibm {
        String __ = "com.ibm.";
        /**
         * Resolves to "com.ibm.msg.client.".
         */
        String MSG_CLIENT_ = __ + "msg.client.";
    }


    interface Ixnodor {
        /**
         * IXNODOR and AGENT have no trailing dot. Use the "_" variants for prefix checks, so a
         * package like "com.ixnodorX" is not matched.
         */
        String IXNODOR = "com.ixnodor";
        String AGENT = IXNODOR + ".agent";

        String __ = IXNODOR + ".";
        String AGENT_ = AGENT + ".";
    }
    //第三方依赖库
    String NEUSOFT_NDA_ = "com.neusoft.nda.";
    /**
     * A class name followed by a dot rather than a package.
     */
    String RABBITMQ_CLIENT_WORKPOOL_ = "com.rabbitmq.client.impl.WorkPool.";
    String TYPESAFE_CONFIG_IMPL_ = "com.typesafe.config.impl.";
}
