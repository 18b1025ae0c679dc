/*
 * Instruments direct subclasses of the platform Application class or of either MultiDexApplication
 * so that AppProcessor startup hooks run first in attachBaseContext and onCreate. visitEnd checks
 * the superclass, resets a shared map of the two method names and patches whichever ones the class
 * declares. It then generates overrides for those still missing, each calling the hook and then
 * the superclass. Every class, instrumented or not, is finally replayed to the downstream visitor.
 * The main-activity name given at construction is passed to appCreateStart as its second argument,
 * or null when absent.
 */
package com.ixnodor.agent.app.view;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.InsnNode;
import com.ixnodor.agent.deps.asm.tree.LdcInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public class AdapterApplication extends ClassNode implements Opcodes{
    private ClassVisitor cv;
    private URLClassLoader ucl;
    /**
     * Static, so it is shared by all instances; visitEnd clears and refills it before each use. A
     * value of 1 marks a method not yet found and 0 one the class declares.
     */
    private static Map<String,Integer> lifeCycleMethods  = new HashMap<String,Integer>();
    /**
     * The constructor may set this to null; each onCreate injection then pushes null instead of a
     * string constant.
     */
    private String mainActivity = "";

    public AdapterApplication(ClassVisitor cv,URLClassLoader ucl,String mainactivity){
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
        this.mainActivity = mainactivity;
    }

    private void resetLifecycleMethod(){
        lifeCycleMethods.clear();
        lifeCycleMethods.put("attachBaseContext",1);
        lifeCycleMethods.put("onCreate",1);

    }
    public void visitEnd() {
        // Only the direct superclass is checked, so a class extending the app's own Application
        // subclass is passed through unchanged.
        if(this.superName!=null
                &&(this.superName.equals("android/app/Application")
                    ||this.superName.equals("android/support/multidex/MultiDexApplication")
                    ||this.superName.equals("androidx/multidex/MultiDexApplication"))){
            resetLifecycleMethod();
            // Must run before injectWholeMethods, because it flips found names to 0 and so
            // prevents a duplicate method from being generated.
            for ( MethodNode mn : this.methods ) {
                instruApplication(mn);
            }
            injectWholeMethods(lifeCycleMethods,this.superName);
        }
        this.accept(cv);
    }

    private void instruApplication(MethodNode mn){
        try{
            // Matches on the name alone, not the descriptor; methods with other names are ignored.
            if(lifeCycleMethods.get(mn.name) != null ){
                lifeCycleMethods.put(mn.name,0);        //已经完了该方法，注入结束

                if(mn.name.equals("onCreate")){   //找到onCreate方法
                    InsnList insn = new InsnList();
                    insn.add(new VarInsnNode(ALOAD, 0));
                    if(mainActivity==null){ //mainActivity为null,就加入null参数
                        insn.add(new InsnNode(ACONST_NULL));
                    }else{
                        // Pushes the main-activity name as a string constant for the second
                        // parameter.
                        insn.add(new LdcInsnNode(mainActivity));
                    }
                    insn.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/app/AppProcessor",
                            "appCreateStart", "(Landroid/content/Context;Ljava/lang/String;)V",false));
                    // Inserted at the head, so the hook runs before any original code, including
                    // the super.onCreate call.
                    mn.instructions.insert(insn);
                    // Two extra stack slots for the context and name arguments.
                    mn.maxStack += 2;
                }else if(mn.name.equals("attachBaseContext")){
                    InsnList insn = new InsnList();
                    insn.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/app/AppProcessor",
                            "appAttachStart", "()V",false));
                    // appAttachStart takes no arguments, so no stack adjustment is made.
                    mn.instructions.insert(insn);
                }
            }
        }catch(Exception e){
        }
    }


    private void injectWholeMethods(Map<String,Integer> lifeCycleMethods,String sname){
        for(Map.Entry<String,Integer> e: lifeCycleMethods.entrySet()){
            if( e.getValue() == 0){
                continue;
            }
            insertApplicationLifeCycleMethod(e.getKey(),sname);
        }
    }

    private void insertApplicationLifeCycleMethod(String methodName,String sname){
        // Any other name is ignored; only the two keys placed by resetLifecycleMethod reach here.
        if(methodName.equals("attachBaseContext")){
            insertApplicationAttachMethod(methodName,sname);
        }else if(methodName.equals("onCreate")){
            insertAppliationOnCreateMethod(methodName,sname);
        }
    }

    /**增加AppProcessor.appAttachStart()方法*/
    private void insertApplicationAttachMethod(String methodName,String sname){
        // Generated override: call appAttachStart, then super.attachBaseContext with slot 1 (the
        // Context parameter), then return.
        try {
            String de = "(Landroid/content/Context;)V";
            //包名转换 android.xxx.xxx/.../  android/xxx/
            String superClassName = sname.replace('.', '/');

            //按照每个字节码生成指令
            MethodNode mv = new MethodNode(ACC_PUBLIC, methodName, de, null, null);

            // 插入appAttachStart()
            String des = "()V";
            String name = "appAttachStart";
            mv.instructions.add(new MethodInsnNode(INVOKESTATIC,
                    "com/ixnodor/agent/app/mobile/app/AppProcessor", name, des,false));
            mv.instructions.add(new VarInsnNode(ALOAD, 0));
            mv.instructions.add(new VarInsnNode(ALOAD, 1));
            // INVOKESPECIAL on the direct superclass gives the same non-virtual call that a
            // source-level super.attachBaseContext compiles to.
            mv.instructions.add(new MethodInsnNode(INVOKESPECIAL, superClassName, methodName, de,false));
            mv.instructions.add(new InsnNode(RETURN));

            this.methods.add(mv);
        }catch (Exception e){
            System.out.println("Application ---- attach exception = " + e.toString());
        }
    }

    private void insertAppliationOnCreateMethod( String methodName,String sname){
        // The generated override mirrors the patched form: appCreateStart with this and the
        // main-activity name first, then super.onCreate.
        try {
            String de = "()V";
            //包名转换 android.xxx.xxx/.../  android/xxx/
            String superClassName = sname.replace('.', '/');

            //按照每个字节码生成指令
            MethodNode mv = new MethodNode(ACC_PUBLIC, methodName, de, null, null);

            // 插入appCreateStart()
            String des = "(Landroid/content/Context;Ljava/lang/String;)V";
            String name = "appCreateStart";
            mv.instructions.add(new VarInsnNode(ALOAD,0));      //访问局部变量表的第0个Slot数组存放this
        if(mainActivity==null){ //mainActivity为null,就加入null参数
            mv.instructions.add(new InsnNode(ACONST_NULL));
        }else{
            mv.instructions.add(new LdcInsnNode(mainActivity));
        }
            mv.instructions.add(new MethodInsnNode(INVOKESTATIC,
                    "com/ixnodor/agent/app/mobile/app/AppProcessor", name, des,false));
            mv.instructions.add(new VarInsnNode(ALOAD, 0));
            mv.instructions.add(new MethodInsnNode(INVOKESPECIAL, superClassName, methodName, de,false));
            mv.instructions.add(new InsnNode(RETURN));

            // Adding to methods before accept runs in visitEnd means the generated method is
            // written out with the class.
            this.methods.add(mv);
        }catch (Exception e){
            System.out.println("Application ---- create exception = " + e.toString());
        }
}
}
