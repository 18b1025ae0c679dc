/*
 * Lists any plus five HTTP verbs, all in lower case, that a key transaction rule may name.
 */
package com.ixnodor.agent.common.remoteconfig;

public enum RemoteKeyTransMethod {
    any,
    get,
    post,
    put,
    delete,
    head
}
