/*
 * Buffers a whole class as an ASM tree while it is read, then at visitEnd replays the tree into
 * the wrapped visitor, so the class passes through unchanged. After reading, isFiltered is true
 * for internal names that start with android/, com/igexin/ or cn/jpush/, or that contain
 * com/ixnodor/agent/app/.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.ClassNode;

import java.net.URLClassLoader;

public class AdapterCheckout extends ClassNode implements Opcodes {
	private ClassVisitor cv = null;
	private URLClassLoader ucl;
	public boolean injected = false;

	public AdapterCheckout(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		this.accept(this.cv);
	}
	
	public boolean isFiltered(){
		String normalized = this.name;
		normalized = normalized.replace("\\", "/");
		normalized = normalized.replace(".", "/");
		if (name.startsWith("android/") 
			|| name.contains("com/ixnodor/agent/app/")
			|| name.startsWith("com/igexin/")
				|| name.startsWith("cn/jpush/")){
			return true;
		}
		return false;
	}
}
