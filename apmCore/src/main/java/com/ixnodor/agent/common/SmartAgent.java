package com.ixnodor.agent.common;

/**
 * @Description: just a mark
 * @ClassName: SmartAgent
*/
public interface SmartAgent {

}
