/*
 * Instruments direct subclasses of the platform, support-v4 and AppCompat fragment classes. Each
 * of onCreate, onStart, onStop and onDestroy then calls FragmentInjector.enterFragmentEvent on
 * entry and exitFragmentEvent, with the instance and method name, on the way out. visitEnd checks
 * the class and patches the lifecycle methods it declares, tracking in a per-class map which were
 * found. It then generates overrides wrapping the superclass call for those the class lacks. The
 * resulting class, or the untouched one, is always replayed to the downstream visitor.
 */
package com.ixnodor.agent.app.view;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.InsnNode;
import com.ixnodor.agent.deps.asm.tree.LdcInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdapterFragment extends ClassNode implements Opcodes{

    /**
     * Both maps are used only for their keys; the value 1 is never read. isFragment checks the two
     * sets the same way.
     */
    private static HashMap<String,Integer> extendsMap = new HashMap<String,Integer>(8);
    private static HashMap<String,Integer> extendsV4Map = new HashMap<String,Integer>(8);

    static {
        extendsMap.put("android/app/Fragment",1);
        extendsV4Map.put("android/support/v4/app/Fragment",1);
        extendsMap.put("android/app/ListFragment",1);
        extendsV4Map.put("android/support/v4/app/ListFragment",1);
        extendsMap.put("android/app/DialogFragment",1);
        extendsV4Map.put("android/support/v4/app/DialogFragment",1);
        extendsV4Map.put("android/support/v7/app/AppCompatDialogFragment",1);
    }


    /**
     * Only these four names are handled; 1 means not found yet, and visitEnd sets 0 for those the
     * class declares.
     */
    private void resetLifeCycleMethods(Map<String,Integer> lifeCycleMethods){
        lifeCycleMethods.put("onCreate",1);
        lifeCycleMethods.put("onStart",1);
        lifeCycleMethods.put("onStop",1);
        lifeCycleMethods.put("onDestroy",1);
    }


    private ClassVisitor cv;
    private URLClassLoader ucl;
    public AdapterFragment(ClassVisitor cv, URLClassLoader ucl){
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }
    /**
     * Returns false for the listed base classes themselves and true only when the direct
     * superclass is listed, so a subclass of an app-defined fragment is not instrumented.
     */
    private boolean isFragment(){
        if(extendsMap.containsKey(this.name)){
            return false;
        }
        if(extendsV4Map.containsKey(this.name)){
            return false;
        }
        if(extendsMap.containsKey(this.superName)){
            return true;
        }
        if(extendsV4Map.containsKey(this.superName)){
            return true;
        }
        return false;
    }
    @Override
    public void visitEnd() {
        // Non-fragments are replayed unchanged and nothing else runs.
        if(!isFragment() ){
            this.accept(cv);
            return ;
        }

        // Local to each call, so state never carries from one class to the next.
        HashMap<String,Integer> lifeCycleMethods = new HashMap<String,Integer>(6);
        resetLifeCycleMethods(lifeCycleMethods);
        //原有onCreate onStart onStop onDestroy 方法
        for (Object obj : this.methods) {
            MethodNode mn = (MethodNode) obj;
            // Matches by name only, so every overload with one of these names is patched and marks
            // that name as found.
            if(lifeCycleMethods.containsKey(mn.name)){
                lifeCycleMethods.put(mn.name,0);        //已经完了该方法，注入结束
                insertLifeMethod(mn);
                mn.visitMaxs(0, 0);
            }
        }

        // Runs after the loop, so only names still at 1 get a generated method.
        injectWholeMethods(lifeCycleMethods);

        this.accept(cv);
    }



    /**
     * 覆盖了相当于每个方法都有插入一个开始
     * @param node
     */
    private void insertLifeMethod( MethodNode node){

        InsnList temp = new InsnList();
        // The entry hook takes no arguments, unlike the exit hook, and is placed first in the
        // method.
        temp.add(new MethodInsnNode(INVOKESTATIC, "com/cloudwise/agent/app/mobile/g2/FragmentInjector", "enterFragmentEvent", "()V"));
        node.instructions.insert(temp);
        //方法退出时都要加上exitFragmentEvent()


        //查找ATHROW RETURN LRETURN
        for (Iterator i = node.instructions.iterator(); i.hasNext(); ) {
            AbstractInsnNode in = (AbstractInsnNode) i.next();
            int op = in.getOpcode();
            // Covers each typed return opcode from IRETURN to RETURN, plus ATHROW, so the exit
            // hook runs before every explicit exit in the body.
            if ((op >= IRETURN && op <= RETURN) || op == ATHROW ) {
                InsnList il2 = new InsnList();
                il2.add(new VarInsnNode(ALOAD,0));
                il2.add(new LdcInsnNode(node.name));
                String desc = "";
                desc = "(Ljava/lang/Object;Ljava/lang/String;)V";
                il2.add(new MethodInsnNode(INVOKESTATIC,"com/cloudwise/agent/app/mobile/g2/FragmentInjector","exitFragmentEvent",desc));
                // Inserting after the previous instruction puts the sequence right before the
                // return or throw.
                node.instructions.insert(in.getPrevious(), il2);
            }
        }
        // Headroom for the two arguments pushed above a return value that may already be on the
        // stack.
        node.maxStack += 4;
    }

    /**
     * 完全未知的部分注入
     */
    private void injectWholeMethods(Map<String,Integer> lifeCycleMethods ){
        for(Map.Entry<String,Integer> e: lifeCycleMethods.entrySet()){
            if( e.getValue() == 0){
                continue;
            }
            insertActivityLifeCycleMethod(e.getKey());
        }
    }
    /**
     * 未发现，新建方法
     * @param methodName
     */
    private void insertActivityLifeCycleMethod(String methodName){
        // Converts dotted names to the slash form INVOKESPECIAL needs; names already in slash form
        // are unchanged.
        String superClassName = this.superName.replace('.', '/');

        String de = "()V";
        if(methodName.equals("onCreate")){
            // onCreate takes a Bundle, so the override forwards slot 1 to the superclass.
            de = "(Landroid/os/Bundle;)V";
        }
        //按照每个字节码生成指令
        MethodNode mv = new MethodNode(ACC_PUBLIC,methodName,de,null,null);
        // Generated body: entry hook, superclass call with the same descriptor, exit hook from
        // instru, then return.
        mv.instructions.add(new MethodInsnNode(INVOKESTATIC, "com/cloudwise/agent/app/mobile/g2/FragmentInjector", "enterFragmentEvent", "()V"));
        mv.instructions.add(new VarInsnNode(ALOAD, 0));     //load "this" to stack
        if(methodName.equals("onCreate")){ //如果是onCreate方法,从第1个Slot取出bundle参数压栈
            mv.instructions.add(new VarInsnNode(ALOAD, 1));
        }
        mv.instructions.add(new MethodInsnNode(INVOKESPECIAL, superClassName, methodName, de));
        mv.instructions.add(instru(methodName));
        mv.instructions.add(new InsnNode(RETURN));
        this.methods.add(mv);

    }

    /**
     * Builds a new list on each call, pushing the fragment and the method name for the
     * two-argument exitFragmentEvent.
     */
    private InsnList instru(String methodName){
        InsnList il2 = new InsnList();
        il2.add(new VarInsnNode(ALOAD,0));
        il2.add(new LdcInsnNode(methodName));
        String desc = "";
        desc = "(Ljava/lang/Object;Ljava/lang/String;)V";
        il2.add(new MethodInsnNode(INVOKESTATIC,"com/cloudwise/agent/app/mobile/g2/FragmentInjector","exitFragmentEvent",desc));
        return il2;
    }

}
