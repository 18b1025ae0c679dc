/*
 * Lowercase constants whose name() spells a fixed brand or library word.
 */
package com.ixnodor.agent.core.constant;

public enum BrandName {

	/**
	 * agent字符串和普通字符串区分开
	 */
	agent,
	bonree,
    tingyun,
    pinpoint,
    javassist,
    cglib,
    fastjson,
	intellij, jetbrains;



}
