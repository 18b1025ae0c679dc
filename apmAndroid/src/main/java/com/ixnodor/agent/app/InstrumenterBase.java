package com.ixnodor.agent.app;

import java.net.URL;

public class InstrumenterBase {

	/**
	 * From "file:/opt/a/agent.jar!/..." returns the jar "/opt/a/agent.jar"; drive paths like "C:/x"
	 * get no leading slash.
	 */
	protected static String ownJar(){
		
		String rtn = null;
		try {
    		URL url = ClassLoader.getSystemClassLoader().getResource(InstrumenterBase.class.getName().replace('.', '/') + ".class");
    		rtn =  url.getPath();
    	    int p = rtn.indexOf("!");
    	    rtn = rtn.substring(0, p);
    	    rtn = rtn.replace("file:/", "");
    	    if(rtn.indexOf(":") < 0)
    	    	rtn = "/" + rtn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
}
