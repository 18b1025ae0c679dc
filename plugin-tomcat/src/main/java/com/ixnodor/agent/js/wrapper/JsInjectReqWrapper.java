/*
 * Request wrapper that adds a "traced" header whose value comes from setIsTraced rather than from
 * the wrapped request. getHeader and getHeaders return the stored value, which may be null, for
 * that name and pass every other name to the wrapped request. getHeaderNames copies the real names
 * and then appends "traced", wrapping the list's iterator in a HeaderEnumerator.
 */
package com.ixnodor.agent.js.wrapper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class JsInjectReqWrapper extends HttpServletRequestWrapper {
	
	private static String IS_TRACED_HEADER = "traced";
	private String isTraced = null;
	
	public JsInjectReqWrapper(HttpServletRequest request){
	   super(request);
	}
    @Override
    public String getHeader(String name) {
    	if(IS_TRACED_HEADER.equals(name)){
       	 return isTraced;
       }
      return super.getHeader(name);
    }
    @Override
    public Enumeration getHeaders(String name) {
    	List list = new ArrayList();
    	// The list is built on every call but is used only when the name is "traced".
    	list.add(isTraced);
       if(IS_TRACED_HEADER.equals(name)){
    	   Enumeration<String> headersEnum = new HeaderEnumerator<String>(list.iterator());
    	   return headersEnum;
       }
      return super.getHeaders(name);
    }
    @Override
    public Enumeration getHeaderNames() {
    	List list = new ArrayList();
    	Enumeration e = super.getHeaderNames();
    	while(e.hasMoreElements()){
    		list.add(e.nextElement());
    	}
    	list.add(JsInjectReqWrapper.IS_TRACED_HEADER);
    	Enumeration<String> headerNamesEnum = new HeaderEnumerator<String>(list.iterator());
      return headerNamesEnum;
    }

	public String getIsTraced() {
		return isTraced;
	}

	public void setIsTraced(String isTraced) {
		this.isTraced = isTraced;
	}
}
