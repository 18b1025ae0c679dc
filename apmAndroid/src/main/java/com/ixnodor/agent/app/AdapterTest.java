/*
 * Buffers each visited class as a tree and, once the visit ends, moves any class whose direct
 * superclass is com/tsb/bean/SDKBase onto com/tsb/bean/CWBase, leaving CWBase itself alone, then
 * replays the tree into the wrapped visitor.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;

import java.net.URLClassLoader;

/**
 * Moves direct subclasses of com/tsb/bean/SDKBase onto com/tsb/bean/CWBase.
 */
public class AdapterTest extends ClassNode implements Opcodes {
    
    private ClassVisitor cv;

    private URLClassLoader ucl;
    
    public AdapterTest(final ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }

    /**
     * Called once the tree holds the whole class, so superName and the method list are complete
     * here.
     */
    public void visitEnd() {
    	if (superName != null && superName.equals("com/tsb/bean/SDKBase")) {
    		// CWBase itself is skipped: reparenting it would make it its own superclass.
    		if (!this.name.equals("com/tsb/bean/CWBase")) {
    			this.superName = "com/tsb/bean/CWBase";
    			for (MethodNode mn : methods) {
	        		delegate(mn);
	        	}
    		}
    	}
    	// Every class, changed or not, is passed on here; the new superclass only reaches the
    	// output because this replay comes after the rewrite.
    	accept(cv);
    }
    
    private void delegate(MethodNode mn) {    	        
        for (int i = 0; i < mn.instructions.size(); i++) {
        	AbstractInsnNode ain = mn.instructions.get(i);
        	if (ain instanceof MethodInsnNode) {
        		MethodInsnNode min = (MethodInsnNode)ain;
        		if (min.owner.equals("com/tsb/bean/SDKBase")) {}
        	}
        }
    }
}
