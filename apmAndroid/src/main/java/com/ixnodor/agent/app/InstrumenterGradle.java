/*
 * A hook that receives an intercepted call's target, arguments, class and method names, and adds
 * JVM arguments that start the dx process with this jar as a Java agent.
 */
package com.ixnodor.agent.app;

import java.lang.reflect.Method;
import java.util.List;

public class InstrumenterGradle extends InstrumenterBase {

	/**
	 * Set only after both arguments are added, so later matching setClasspath calls skip the
	 * injection.
	 */
	static boolean ok = false;
	
	public static void instru(Object target, List<Object> args, String className, String methodName){
		try{
            if(args.toString().indexOf("dx.jar") >= 0){
               if(className.endsWith("ProcessInfoBuilder")){
            	   if(methodName.equals("setClasspath") && !ok){
            		   Method m = target.getClass().getDeclaredMethod("addJvmArg", String.class);
            		   m.invoke(target, "-XX:-UseSplitVerifier");
	            	   m.invoke(target, "-javaagent:"+ownJar());
	            	   ok = true;
            	   }
               }
            }
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
