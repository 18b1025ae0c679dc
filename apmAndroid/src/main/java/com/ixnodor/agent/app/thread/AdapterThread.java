/*
 * Adds ThreadProcessor hooks to thread-like work: threadStart at the head of the work method, and
 * threadEnd with class and method names before each return or throw. The class is read into this
 * tree node. visitEnd picks one branch by supertype (Thread, AsyncTask or Runnable), then replays
 * the tree into cv. For Thread subclasses the maps field records which of start and run were
 * hooked, and injectWholeMethods afterwards adds overrides for the rest. instruThread separately
 * retypes new Thread(...) constructions to ThreadProcessor.
 */
package com.ixnodor.agent.app.thread;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.InsnNode;
import com.ixnodor.agent.deps.asm.tree.LdcInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.TypeInsnNode;
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdapterThread extends ClassNode implements Opcodes {
    private ClassVisitor cv;
    private URLClassLoader ucl;
    private static final String THREADOBJECT = "java/lang/Thread";
    private static final String ASYNCTASKOBJECT = "android/os/AsyncTask";
    private static final String RUNNABLEOBJECT = "java/lang/Runnable";
    private static final String THREADOWNER = "com/ixnodor/agent/app/mobile/thread/ThreadProcessor";
    /**
     * Per-instance flags for the Thread branch: 0 means start or run with descriptor ()V has not
     * been hooked yet, 1 means it was hooked in place; entries still 0 after the pass get injected
     * overrides.
     */
    private HashMap<String, Integer> maps = new HashMap<String, Integer>();

    public AdapterThread(ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
        initMaps();
    }

    private void initMaps() {
        maps.put("start", 0);
        maps.put("run", 0);
    }

    public void visitEnd() {
        // Only the first matching branch runs and only the direct superclass is compared, so a
        // Thread or AsyncTask subclass that also declares Runnable takes the superclass branch;
        // interfaces holds only the directly declared ones.
        if (superName != null && superName.equals(THREADOBJECT)) {
            for (MethodNode mn : methods) {
                instruClassThread(mn, ucl);
            }
            // Must follow the loop above, since it relies on the flags that loop sets.
            injectWholeMethods();
        } else if (superName != null && superName.equals(ASYNCTASKOBJECT)) {
            for (MethodNode mn : methods) {
                instruClassAsyncTask(mn, ucl);
            }
        } else if (interfaces != null && !interfaces.isEmpty() && interfaces.contains(RUNNABLEOBJECT)) {
            CLog.i("Runnable Inject Method Name : ----------> interfaces Runnable.");
            for (MethodNode mn : methods) {
                instruClassRunnable(mn, ucl);
            }
        }
        accept(cv);
    }

    /**
     * instrument class which extend java.lang.Thread
     */
    public void instruClassThread(MethodNode mn, URLClassLoader ucl) {
        if (maps.containsKey(mn.name)) {
            if (mn.name.equals("start") && mn.desc.equals("()V")) {
                // Inserted before the first instruction, so threadStart(this) runs before any
                // existing code of start; start gets no end hook.
                mn.instructions.insert(addStartMethod(true));
                maps.put(mn.name, 1);
                CLog.i("Thread Inject Method Name : ----------> instruClassThread start");
                return;
            } else if (mn.name.equals("run") && mn.desc.equals("()V")) {
                // The start hook goes in first, which also guarantees that every exit instruction
                // has a previous node for the insertions below.
                mn.instructions.insert(addStartMethod(false));
                for (Iterator<AbstractInsnNode> j = mn.instructions.iterator(); j.hasNext();) {
                    AbstractInsnNode in = j.next();
                    int op = in.getOpcode();
                    // IRETURN through RETURN and ATHROW are every exit point, and each gets a
                    // threadEnd call.
                    if ((op >= IRETURN && op <= RETURN) || op == ATHROW) {
                        // Inserting after the previous node places the end hook just before the
                        // exit; for a value return the returned value stays beneath the two pushed
                        // strings, which threadEnd consumes. The inserted LDC and INVOKESTATIC
                        // nodes never match the exit test, so the scan cannot loop on them.
                        mn.instructions.insert(in.getPrevious(), addEndMethod(THREADOBJECT.replace("/", "."), "run"));
                    }
                }
                CLog.i("Thread Inject Method Name : ----------> instruClassThread run");
                maps.put(mn.name, 1);
            }
        }
    }

    /**
     * instrument class which extend android.os.AsyncTask
     */
    public void instruClassAsyncTask(MethodNode mn, URLClassLoader ucl) {
        // Matches by name whatever the descriptor, skipping compiler bridge methods.
        if (mn.name.equals("doInBackground") && (mn.access & ACC_BRIDGE) == 0) {
            // Same start/end pattern as Thread.run, with android.os.AsyncTask and doInBackground
            // as the names given to threadEnd.
            mn.instructions.insert(addStartMethod(false));
            for (Iterator<AbstractInsnNode> j = mn.instructions.iterator(); j.hasNext();) {
                AbstractInsnNode in = j.next();
                int op = in.getOpcode();
                if ((op >= IRETURN && op <= RETURN) || op == ATHROW) {
                    mn.instructions.insert(in.getPrevious(),
                            addEndMethod(ASYNCTASKOBJECT.replace("/", "."), "doInBackground"));
                }
            }
        }
    }

    /**
     * instrument class which implement java.lang.Runnable
     */
    public void instruClassRunnable(MethodNode mn, URLClassLoader ucl) {
        // Matches any non-abstract method named run, whatever its descriptor.
        if (mn.name.equals("run") && (mn.access & ACC_ABSTRACT) == 0) {
            // The names given to threadEnd here are java.lang.Runnable and run, which tells these
            // apart from Thread subclasses, whose runs report java.lang.Thread.
            mn.instructions.insert(addStartMethod(false));
            for (Iterator<AbstractInsnNode> j = mn.instructions.iterator(); j.hasNext();) {
                AbstractInsnNode in = j.next();
                int op = in.getOpcode();
                if ((op >= IRETURN && op <= RETURN) || op == ATHROW) {
                    mn.instructions.insert(in.getPrevious(),
                            addEndMethod(RUNNABLEOBJECT.replace("/", "."), "run"));
                }
            }
        }
    }

    /**
     * Adds start()V or run()V overrides that the Thread subclass lacked. Each body calls the start
     * hook, then Thread's own implementation, and for run also threadEnd before returning. The
     * order of the added methods follows HashMap iteration.
     */
    private void injectWholeMethods() {
        CLog.i("Thread Inject Method Name : ----------> injectWholeMethods");
        for (Map.Entry<String, Integer> e : maps.entrySet()) {
            // Entries set to 1 already carry hooks from instruClassThread and are left alone.
            if (e.getValue() == 1)
                continue;
            MethodNode mv = null;
            String metName = e.getKey();
            CLog.i("Thread Inject Method Name : ----------> injectWholeMethods = %s", new String[]{metName});
            if (metName.equals("start")) {
                // Generated start is public and synchronized; its body is threadStart(this),
                // super.start(), return.
                mv = new MethodNode(ACC_PUBLIC | ACC_SYNCHRONIZED, metName, "()V", null, null);
                mv.instructions.add(addStartMethod(true));
            } else if (metName.equals("run")) {
                // Generated run is public; its body is threadStart(), super.run(),
                // threadEnd("java.lang.Thread", "run"), return.
                mv = new MethodNode(ACC_PUBLIC, metName, "()V", null, null);
                mv.instructions.add(addStartMethod(false));
            }
            if (mv != null) {
                mv.instructions.add(new VarInsnNode(ALOAD, 0));
                // INVOKESPECIAL names java/lang/Thread directly, which is the direct superclass
                // because this method runs only when superName is Thread.
                mv.instructions.add(new MethodInsnNode(INVOKESPECIAL, THREADOBJECT, metName, "()V"));
                if (metName.equals("run")) {
                    mv.instructions.add(addEndMethod(THREADOBJECT.replace("/", "."), "run"));
                }
                mv.instructions.add(new InsnNode(RETURN));
                methods.add(mv);
                CLog.i("Thread Inject Method Name : ----------> injectWholeMethods = %s", new String[]{metName});
            }
        }
    }

    /**
     * Rewrites new Thread(...) in mn to construct ThreadProcessor, appending the strings
     * java.lang.Thread and run as extra constructor arguments. It scans forward for Thread.<init>
     * calls, then backward for the nearest NEW java/lang/Thread followed directly by DUP. Only
     * when that pair is found are the NEW type, the call owner and the descriptor changed. The
     * result is always false.
     */
    public boolean instruThread(MethodNode mn, URLClassLoader ucl) {
        String owner = null; // owner in MethodInsnNode, e.g. java/lang/String
        String desc = null; // desc in MethodInsnNode, the return value and
                            // parameters
        int i = 0;

        for (i = 0; i < mn.instructions.size(); i++) {
            AbstractInsnNode ain = mn.instructions.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                owner = min.owner;
                desc = min.desc;
                if (min.name.equals("<init>") && min.owner.replace(".", "/").equals(THREADOBJECT)) {
                    CLog.i("Thread Inject Method Name : ----------> %s ----- %s ----- %s",
                            new String[]{min.name, min.desc, min.owner});
                    // Walks back from the constructor call; the break stops the walk at the first
                    // NEW plus DUP match.
                    for (int j = i - 1; j >= 0; j--) {
                        AbstractInsnNode ain1 = mn.instructions.get(j);
                        if (ain1 instanceof TypeInsnNode) {
                            TypeInsnNode tin = (TypeInsnNode) ain1;
                            if (tin.getOpcode() == NEW && tin.desc.equals(THREADOBJECT)) {
                                AbstractInsnNode ain2 = ain1.getNext();
                                if (ain2 instanceof InsnNode) {
                                    if (ain2.getOpcode() == DUP) {
                                        // Allocation type and constructor owner change together,
                                        // so the object is still initialised by a constructor of
                                        // its own class.
                                        tin.desc = THREADOWNER;
                                        min.owner = THREADOWNER;
                                        InsnList il = new InsnList();
                                        il.add(new LdcInsnNode(THREADOBJECT.replace("/", ".")));
                                        il.add(new LdcInsnNode("run"));
                                        // The strings go right before the <init> call, on top of
                                        // the existing constructor arguments, so they become its
                                        // last two parameters.
                                        mn.instructions.insert(ain.getPrevious(), il);
                                        // Example: (Ljava/lang/Runnable;)V becomes
                                        // (Ljava/lang/Runnable;Ljava/lang/String;Ljava/lang/String;)V.
                                        min.desc = min.desc.replace(")", "Ljava/lang/String;Ljava/lang/String;)");
                                        CLog.i("Thread Inject Method Name : ----------> 1");
                                        // Leaves room for the two strings now pushed before the
                                        // call.
                                        mn.maxStack += 4;
                                        // The two inserted LDC nodes move the constructor call
                                        // from index i to i + 2, so this plus the loop's i++
                                        // resumes the scan just after it.
                                        i += 2;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the call to ThreadProcessor.threadStart, passing this when withThis is set.
     */
    public InsnList addStartMethod(boolean withThis) {
        InsnList il = new InsnList();
        if (withThis) {
            // Slot 0 holds the receiver, so the withThis form suits only instance methods such as
            // start.
            il.add(new VarInsnNode(ALOAD, 0));
            il.add(new MethodInsnNode(INVOKESTATIC, THREADOWNER, "threadStart", "(Ljava/lang/Object;)V"));
        } else {
            il.add(new MethodInsnNode(INVOKESTATIC, THREADOWNER, "threadStart", "()V"));
        }
        return il;
    }

    /**
     * Two pushed strings are consumed by the static call, leaving the stack as it was; callers
     * pass dotted names such as java.lang.Thread.
     */
    public InsnList addEndMethod(String classname, String methodname) {
        InsnList il = new InsnList();
        il.add(new LdcInsnNode(classname));
        il.add(new LdcInsnNode(methodname));
        il.add(new MethodInsnNode(INVOKESTATIC, THREADOWNER, "threadEnd", "(Ljava/lang/String;Ljava/lang/String;)V"));
        return il;
    }
}
