/*
 * Filters methods for tracing by name and JVM descriptor. Constructors, static initializers, the
 * common Object-style methods and, unless accessor tracing is enabled, simple getters and setters
 * are excluded, and everything else is traced. A separate exact-match list blocks specific class
 * and method pairs.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TraceBlackWhiteListUtil {

    private static final AgentLog log = IxnodorLogger.getLog(TraceBlackWhiteListUtil.class);

    /**
     * Exclude normal methods
     */
    public static final Set<String> COMMON_METHODS = AgentUtil.set(new String[]{
            "toString",
            "equals",
            "hashCode",
            "valueOf"
    });

    /**
     * Determine if a method can be traced
     */
    public static boolean isTraceMethod(String methodName, String methodDesc) {
        try {
            if ("<init>".equals(methodName) || "<clinit>".equals(methodName)) {
                return false;
            }

            if (COMMON_METHODS.contains(methodName)) {
                return false;

            }
            
            if (!isAccessor(methodName, methodDesc)) {
                return true;
            }
            return  false;
        } catch (Exception ex) {
            log.warn("TraceBlackWhiteListUtil ----- isTraceMethod ---- exception : %s", ex);
           return true;
        }catch (Error e){
            log.warn("TraceBlackWhiteListUtil ----- isTraceMethod ---- error : %s", e);
            return true;
        }
    }

    /**
     * Entries have the form class name, dot, method name, using the binary name with "$" for
     * nested classes; a lookup matches only the exact string.
     */
    public static List<String> specialBlackList = new ArrayList<String>();
    static {
        specialBlackList.add("jersey.repackaged.com.google.common.collect.Iterators$8.transform");
    }

    public static boolean specialBlackList(String className, String methodName){
        try{
            return specialBlackList.contains(className + "." + methodName);
        }catch (Exception ex){
            log.warn("TraceBlackWhiteListUtil ----- specialBlackList ---- exception : %s", ex);
            return false;
        }
    }

    /**
     * Determine if a method is a get, set, is or has accessor,
     * unless accessor tracing is enabled
     */
    private static boolean isAccessor(String methodName, String methodDesc) {
        // When accessor tracing is enabled, nothing counts as an accessor, so getters and setters
        // are traced too.
        Boolean traceAccessor = AgentConfig.getInstance().getTraceModel().isAccessorTrace();
        if (traceAccessor) {
            return false;
        }

        // Descriptors are JVM method descriptors: setName with "(Ljava/lang/String;)V" and getName
        // with "()Ljava/lang/String;" both count as accessors, while getName with
        // "(I)Ljava/lang/String;" does not, since it takes an argument.
        return methodName.startsWith("set") && methodDesc.endsWith(")V")
                || methodName.startsWith("get") && methodDesc.startsWith("()")
                || methodName.startsWith("is") && methodDesc.startsWith("()")
                || methodName.startsWith("has") && methodDesc.startsWith("()");
    }
}
