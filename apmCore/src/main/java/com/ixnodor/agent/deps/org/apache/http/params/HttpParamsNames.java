/*
 * Deprecated contract through which a parameter holder reports its parameter names as a set.
 */
package com.ixnodor.agent.deps.org.apache.http.params;

import java.util.Set;

@Deprecated
public interface HttpParamsNames {

    Set<String> getNames();

}
