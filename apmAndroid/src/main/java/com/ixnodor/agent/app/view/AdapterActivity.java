/*
 * Rewrites an Activity subclass's bytecode once the whole class has been read into this tree, then
 * passes the tree on to the next visitor. visitEnd decides whether to instrument from the direct
 * superclass and from a suffix match against the main-activity name. If it instruments, it wraps
 * the declared onCreate, onStart and onStop so they call
 * MobileDispatcher.enterActivityLifeCycleMethod at entry and insertActivityLifeCycleMethod before
 * each exit. It also adds overriding methods for tracked lifecycle names the class lacks; a
 * missing onResume is added only for the main activity. A per-call map records which names were
 * found, and the main-activity flag set in visitEnd is read by every later injection step.
 */
package com.ixnodor.agent.app.view;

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
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdapterActivity extends ClassNode implements Opcodes{

    /**
     * Downstream visitor that receives the class through accept in visitEnd, both when the class
     * is instrumented and when it is passed through unchanged.
     */
    private ClassVisitor cv;
    private URLClassLoader ucl;
    /**
     * Set in visitEnd before any injection. It gates whether a missing onResume is generated, and
     * its value is baked into each exit call as the boolean argument.
     */
    private boolean isMainActivity=false;
    private String  mainActivityClass;
    private static Map<String,Integer> lifeCycleMethods = new HashMap<String,Integer>();
    static{
        lifeCycleMethods.put("onCreate",1);
        lifeCycleMethods.put("onRestart",1);
        lifeCycleMethods.put("onStart",1);
        lifeCycleMethods.put("onPause",1);
        lifeCycleMethods.put("onResume",1);
        lifeCycleMethods.put("onStop",1);
        lifeCycleMethods.put("onDestroy",1);
    }

    /**
     * mainActivityClass may be null, in which case no class is treated as the main activity.
     */
    public AdapterActivity(String mainActivityClass,ClassVisitor cv,URLClassLoader ucl){
        super(ASM9);
        this.cv  = cv;
        this.ucl = ucl;
        this.mainActivityClass = mainActivityClass;      //主Activity
    }

    /**
     * 初始化生命周期的map值为1 如果遍历原有方法后仍为1 则新建注入方法
     * @param lifeCycleMethods
     */
    private void resetLifeCycleMethods(Map<String,Integer> lifeCycleMethods){
        // Only these four names are tracked, so onRestart, onPause and onDestroy are never wrapped
        // or generated here. A value of 1 means not yet seen and 0 means the class already
        // declares that method.
        lifeCycleMethods.put("onCreate",1);
        lifeCycleMethods.put("onStart",1);
        lifeCycleMethods.put("onResume",1);
        lifeCycleMethods.put("onStop",1);
    }

    /**
     * Looks only at the direct superclass. For each listed framework base, a class that is itself
     * that base returns false and a class whose superName equals it returns true; the first entry
     * matching either test decides. Example: superName android/app/Activity returns true at the
     * first entry, while a subclass of one of the app's own activities returns false.
     */
    private boolean isActivity(String classname){
        String[] activitys = {  "android/app/Activity",                             //正常的，去掉
                "android/accounts/AccountAuthenticatorActivity",
                "android/app/TabActivity",
                "android/app/AliasActivity",
                "android/app/ExpandableListActivity",
                "android/app/ListActivity",
                "android/app/LauncherActivity",
                "android/preference/PreferenceActivity",
                "android/app/NativeActivity",
                "android/support/v4/app/FragmentActivity",
                "android/support/v7/app/ActionBarActivity",
                "android/support/v7/app/AppCompatActivity",
                "com/alipay/mobile/framework/app/ui/BaseFragmentActivity",
                "com/alipay/mobile/framework/app/ui/BaseActivity"
        };

        for(String s : activitys){
            if(s.equals(classname)){
                return false;
            }
            if(s.equals(superName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after the class has been fully read into this node, so name, superName and methods are
     * all populated here.
     */
    public void visitEnd() {
        // 执行Activity的是否是主页面的判断
        if(mainActivityClass==null){
            isMainActivity=false;
        }else{
            // Suffix test on the internal slash-separated name. For example, com/demo/MainActivity
            // ends with MainActivity, so passing the simple name is enough.
            isMainActivity = name.endsWith(mainActivityClass);
        }

        // A class is instrumented if it directly extends a listed base or is the main activity.
        // Otherwise it is replayed untouched and the method returns.
        if(!isActivity(name)&&!isMainActivity){
            CLog.i("No Inject Activity Name : ----------> %s",name);
            this.accept(cv);
            return;
        }else{
            CLog.i("Inject Activity Name : ----------> %s",name);
        }

        // A fresh map per class, so one class's findings do not carry into the next.
        Map<String,Integer> lifeCycleMethods = new HashMap<String,Integer>();
        resetLifeCycleMethods(lifeCycleMethods);

        //原有onCreate onStart onResume onStop 方法
        for( MethodNode mn:this.methods){
            //找到原有的既有的方法
            if(lifeCycleMethods.get(mn.name) == null){
                continue;
            }

            // Marking the name 0 before the onResume check means a declared onResume is left as is
            // and is also never replaced by a generated one.
            lifeCycleMethods.put(mn.name,0);        //已经完了该方法，注入结束
            InsnList il2 = null;

            //不采集onResume
            if(!mn.name.equals("onResume")){
                //如果是onCreate、onStart等其中的方法
                CLog.i("Activity Inject Method Name : ----------> %s ----- %s",mn.name,mn.desc);
                // Declared onCreate, onStart and onStop get the entry and exit calls; onResume
                // skips this branch.
                insertLifeMethodBefore(mn);
            }
            mn.visitMaxs(0,0);
        }

        // Adds overrides for every tracked name still at 1. This must run after the loop so that
        // methods the class already declares are not duplicated.
        injectWholeMethods(lifeCycleMethods);
        this.accept(cv);
    }

    /**
     * 覆盖了相当于每个方法都有插入一个开始
     * @param node
     */
    private void insertLifeMethodBefore( MethodNode node){

            // Builds the entry sequence (this, method name, static call); inserting it at the head
            // of the list makes it the first code to run.
            InsnList temp = new InsnList();
            temp.add(new VarInsnNode(ALOAD,0));

            // 插入enterActivityLifeCycleMethod()
            String des = "(Landroid/app/Activity;Ljava/lang/String;)V";
                temp.add(new LdcInsnNode(node.name));
            temp.add(new MethodInsnNode(INVOKESTATIC,"com/ixnodor/agent/app/mobile/events/MobileDispatcher",
                                        "enterActivityLifeCycleMethod",des));
            node.instructions.insert(temp);

            //方法退出时都要加上insertActivityLifeCycleMethod()
            for (Iterator i = node.instructions.iterator(); i.hasNext(); ) {
                AbstractInsnNode in = (AbstractInsnNode) i.next();
                int op = in.getOpcode();
                // Matches IRETURN through RETURN, which spans every typed return opcode, plus
                // ATHROW, so the exit call precedes each explicit return and each throw in the
                // body.
                if ((op >= IRETURN && op <= RETURN) || op == ATHROW) {
                    InsnList il2 = new InsnList();
                    il2.add(new VarInsnNode(ALOAD,0));
                    // The main-activity flag is fixed at transform time and pushed as the boolean
                    // argument of the exit call.
                    il2.add(new LdcInsnNode(isMainActivity));
                    il2.add(new LdcInsnNode(node.name));
                    String desc = "";
                    desc = "(Landroid/app/Activity;ZLjava/lang/String;)V";
                    il2.add(new MethodInsnNode(INVOKESTATIC,"com/ixnodor/agent/app/mobile/events/MobileDispatcher","insertActivityLifeCycleMethod",desc));
                    // Inserting after the previous instruction places the exit sequence directly
                    // before the return or throw, after any return value has been computed.
                    node.instructions.insert(in.getPrevious(), il2);
                }
             }
            // Headroom for the three values the exit call pushes on top of a return value that may
            // already be on the stack.
            node.maxStack += 4;
    }

    /**
     * 完全未知的部分注入
     */
    private void injectWholeMethods(Map<String,Integer> lifeCycleMethods ){
        // Generates a method only for names whose value is still 1.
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
        // A missing onResume is generated only for the main activity; other activities skip it
        // entirely.
        if(!isMainActivity&&methodName.equals("onResume")) return;
        CLog.i("Activity Add Inject Method Name : ----------> %s",methodName);
        String de = "()V";
        if(methodName.equals("onCreate")) {
            // onCreate takes a Bundle, so the override uses that descriptor and forwards slot 1 to
            // the superclass.
            de = "(Landroid/os/Bundle;)V";
        }

        //包名转换 android.xxx.xxx/.../  android/xxx/
        String superClassName = this.superName.replace('.', '/');

        //按照每个字节码生成指令
        MethodNode mv = new MethodNode(ACC_PUBLIC,methodName,de,null,null);
        mv.instructions.add(new VarInsnNode(ALOAD,0));      //访问局部变量表的第0个Slot数组存放this

        // 插入enterActivityLifeCycleMethod()
        String des = "(Landroid/app/Activity;Ljava/lang/String;)V";
        mv.instructions.add(new LdcInsnNode(methodName));
        mv.instructions.add(new MethodInsnNode(INVOKESTATIC,"com/ixnodor/agent/app/mobile/events/MobileDispatcher",
                                                "enterActivityLifeCycleMethod",des));

        mv.instructions.add(new VarInsnNode(ALOAD, 0));     //load "this" to stack
        if(methodName.equals("onCreate")) { //如果是onCreate方法,从第1个Slot取出bundle参数压栈
            mv.instructions.add(new VarInsnNode(ALOAD, 1));
        }
        //调用父类的同名函数
        mv.instructions.add(new MethodInsnNode(INVOKESPECIAL, superClassName, methodName, de));

        // Appends the same exit sequence used for declared methods, so the exit call runs after
        // the superclass method returns.
        mv.instructions.add(instru(methodName));

        mv.instructions.add(new InsnNode(RETURN));
        // Added to methods before accept runs in visitEnd, so the new method is written out with
        // the class.
        this.methods.add(mv);

    }

    /**
     * Returns a newly built exit sequence: this, the main-activity flag, the method name, then a
     * call matching the three-argument descriptor.
     */
    private InsnList instru(String methodName){
        InsnList il2 = new InsnList();
        il2.add(new VarInsnNode(ALOAD,0));      //访问局部变量表的第0个Slot数组存放this
        il2.add(new LdcInsnNode(isMainActivity));
        il2.add(new LdcInsnNode(methodName));
        String desc = "";
        desc = "(Landroid/app/Activity;ZLjava/lang/String;)V";
        il2.add(new MethodInsnNode(INVOKESTATIC,"com/ixnodor/agent/app/mobile/events/MobileDispatcher",
                                    "insertActivityLifeCycleMethod",desc));
        return il2;
    }

}
