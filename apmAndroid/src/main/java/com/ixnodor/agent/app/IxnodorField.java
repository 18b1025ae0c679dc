/*
 * Declares a public field ixnodorMap on the visited class, typed Map with generic signature
 * Map<String, Object> and no constant value; callers must invoke it before the class's visitEnd.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;

public class IxnodorField {
	
	public static void add(ClassVisitor cv){
		cv.visitField(Opcodes.ACC_PUBLIC, "ixnodorMap", "Ljava/util/Map;", "Ljava/util/Map<Ljava/lang/String;Ljava/lang/Object;>;", null);
	}

}
