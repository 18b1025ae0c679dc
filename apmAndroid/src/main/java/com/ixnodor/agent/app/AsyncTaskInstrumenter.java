/*
 * Collects a class as a tree, then in each method turns the first AsyncTask execute or
 * executeOnExecutor call into a static call on AsyncTaskInjector. It raises the stack limit of
 * each changed method and replays the class to cv.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;

import java.net.URLClassLoader;

public class AsyncTaskInstrumenter extends ClassNode implements Opcodes {

    private ClassVisitor cv;
    private URLClassLoader ucl;

    public AsyncTaskInstrumenter(ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }

    @Override
    public void visitEnd() {
        for (MethodNode mn : methods) {
            // called for each method in the class
            if (instruAsyncTask(mn, ucl)) {
                // Four extra stack slots are reserved for each rewritten method.
                mn.maxStack = mn.maxStack + 4;
            }
        }
        this.accept(cv);
    }

    /**
     * The varargs parameters appear as Object arrays: d1 is execute(Object...), d2 is
     * executeOnExecutor(Executor, Object...).
     */
    static String d1 = "([Ljava/lang/Object;)Landroid/os/AsyncTask;";
    static String d2 = "(Ljava/util/concurrent/Executor;[Ljava/lang/Object;)Landroid/os/AsyncTask;";

    private boolean instruAsyncTask(MethodNode mn, URLClassLoader ucl) {
        InsnList list = mn.instructions;

        for (int i = 0; i < list.size(); i++) {
            AbstractInsnNode ain = list.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                String desc = min.desc;
                // Matching uses descriptor and name only, never the owner, so any class's method
                // with this name and descriptor pair is rewritten.
                if (!min.desc.equals(d1) && !min.desc.equals(d2)) {
                    continue;
                }
                if (!min.name.equals("execute") && !min.name.equals("executeOnExecutor")) {
                    continue;
                }

                min.owner = "com/cloudwise/agent/app/mobile/g2/AsyncTaskInjector";
                min.setOpcode(INVOKESTATIC);//opcode
                // The receiver becomes the first parameter: d1 turns into
                // "(Landroid/os/AsyncTask;[Ljava/lang/Object;)Landroid/os/AsyncTask;".
                min.desc = "(Landroid/os/AsyncTask" + desc.replace('(', ';');
                // Returning here leaves later matching calls in the same method unchanged.
                return true;

            }
        }
        return false;
    }
}
