/*
 * Answers shallow type questions on a ClassNode using internal slash names. A class matches if it
 * is the named class, or if its direct superclass or one of its directly declared interfaces is
 * that name; no deeper hierarchy is walked.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.tree.ClassNode;

import java.util.List;

public class AsmMorphHelper {

	public static boolean extendsFrom(ClassNode cn, String className) {
		
		if (cn.name.equals(className)) {
			return true;
		}
		
		if (cn.superName != null && cn.superName.equals(className)) return true;
		
		return false;
	}
	
	public static boolean implemented(ClassNode cn, String className) {
		if (cn.name.equals(className)) {
			return true;
		}
		List<String> ins = cn.interfaces;
		
		if (ins != null) {
			for (String s : ins) {
				if (s.equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
}
