/*
 * Chooses one key alias from the offered aliases and their key details, given the socket.
 */
package com.ixnodor.agent.deps.org.apache.http.ssl;

import java.net.Socket;
import java.util.Map;

/**
 * Selector for key material.
 */
public interface PrivateKeyStrategy {

    String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket);

}
