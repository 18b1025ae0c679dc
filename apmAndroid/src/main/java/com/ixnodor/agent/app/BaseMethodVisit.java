package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.MethodVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;

/**
 * Method visitor that gives subclasses a hook at the entry of the method they wrap.
 */
public class BaseMethodVisit extends MethodVisitor {

    protected String name;

    public BaseMethodVisit(MethodVisitor mv, String name) {
        super(Opcodes.ASM9, mv);
        this.name = name;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        onMethodEnter();
    }

    /**
     * Runs once, at the entry of the method, before its first instruction.
     */
    protected void onMethodEnter() {
    }
}
