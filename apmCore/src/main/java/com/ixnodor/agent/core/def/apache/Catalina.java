/*
 * Plugin entry point for Catalina. The constructor keeps the AgentInstance and takes the tracer
 * from it, and init hands the tracer a fixed list of patterns to exclude. Only the instance
 * argument is used; the agent, intercept, util and tracer arguments are ignored.
 */
package com.ixnodor.agent.core.def.apache;

import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.UtilLib;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.TracerLib;

/**
 * 插件向外暴露接口，用于对catalina的拦截
 */
public class Catalina {
    private TracerLib tracer = null;
    private AgentInstance instance;

    public Catalina(AgentInstance instance, AgentLib agent, InterceptLib intercept, UtilLib util, TracerLib tracer){
        this.instance = instance;
        // The tracer comes from the instance, not from the tracer argument, so init needs
        // instance.getTracerLib() to be non-null.
        this.tracer = this.instance.getTracerLib();
    }

    public void init() {
        // All patterns go to TracerLib.exclude in a single varargs call. Each entry is a prefix
        // ending in **, a plain class name, or a class name followed by a slash and a method name
        // or prefix.
        tracer.exclude(
                "com.bea.console.handles.**", "com.bea.jsptools.**", "com.bea.netuix.**",
                "com.bea.p13n.util.**", "com.bea.portlet.adapter.NetuiActionHandler",
                "com.bea.portlet.GenericURL", "com.bea.staxb.**", "com.bea.xbean.**", "com.bea.xml.**",
                "com.octetstring.**", "com.oracle.injection.**", "weblogic.application.ApplicationAcc**",
                "weblogic.application.descriptor.ReaderEvent2", "weblogic.application.io.DescriptorFinder",
                "weblogic.application.io.ManifestFinder", "weblogic.application.utils.**",
                "weblogic.common.internal.PackageInfo", "weblogic.diagnostics.debug.**", "weblogic.diagnostics.instrumentation.**",
                "weblogic.j2ee.ApplicationManager/loadClass", "weblogic.i18ntools.**", "weblogic.jsp.**",
                "weblogic.kernel.FinalThread**", "weblogic.kernel.ResettableThread**", "weblogic.kernel.ThreadLocalStack",
                "weblogic.management.**", "weblogic.rmi.extensions.server.CBV**", "weblogic.rmi.internal.**",
                "weblogic.rmi.utils.io.RemoteObjectReplacer", "weblogic.security.**", "weblogic.servlet.jsp.**",
                "weblogic.servlet.spi.WebServerRegistry/isProductionMode", "weblogic.servlet.utils.**",
                "weblogic.transaction.internal.TransactionManagerImpl/getTransactionManager",
                "weblogic.transaction.TransactionHelp**/get*", "weblogic.utils.**", "weblogic.validation.**",
                "weblogic.work.ExecuteThread", "weblogic.xml.**");

    }

}
