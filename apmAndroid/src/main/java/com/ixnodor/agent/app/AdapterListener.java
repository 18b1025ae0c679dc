/*
 * Instruments Android UI listener classes at build time so that each event callback reports its
 * arguments to a static dispatcher before its own code runs. As a tree-based class visitor, the
 * class is collected in full and all the work happens in visitEnd, once every method is present. A
 * class qualifies when one of the interfaces it declares is in a fixed set of listener types, and
 * its methods are then matched by name against a fixed set of callback names. For each match,
 * resolveArgs emits code that boxes every parameter into a new list, and visitEnd appends a call
 * to MobileDispatcher.monitorListener and places the whole block at the start of the method.
 * Whether or not anything changed, the tree is finally replayed into the wrapped visitor.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.Type;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.InsnNode;
import com.ixnodor.agent.deps.asm.tree.LdcInsnNode;
import com.ixnodor.agent.deps.asm.tree.LocalVariableNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.TypeInsnNode;
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterListener extends ClassNode implements Opcodes {
    /**
     * Receives the finished class through accept; every exit path of visitEnd hands the tree to
     * it, otherwise the class would be missing from the output.
     */
    private ClassVisitor cv;

    private URLClassLoader ucl;

    /**
     * Callback names to instrument; the values are unused and the map acts as a set, so repeated
     * keys such as onMenuItemClick and onCheckedChanged collapse into one entry.
     */
    private static Map<String, Integer> eventMethods = new HashMap<>();
    /**
     * Listener interfaces in dotted binary form, with $ for nested types; ASM reports internal
     * names with slashes, which visitEnd converts before lookup. This field hides ClassNode's own
     * interfaces list, so the class's list must be read through super.
     */
    private static Map<String, Integer> interfaces = new HashMap<>();


    static {
        interfaces.put("android.view.View$OnClickListener", 1);
        interfaces.put("android.view.View$OnLongClickListener", 1);
        interfaces.put("android.view.View$OnDragListener", 1);
        interfaces.put("android.view.View$OnTouchListener", 1);
        interfaces.put("android.widget.AdapterView$OnItemClickListener", 1);
        interfaces.put("android.widget.AdapterView$OnItemLongClickListener", 1);
        interfaces.put("android.widget.AdapterView$OnItemSelectedListener", 1);
        interfaces.put("android.widget.ActionMenuView$OnMenuItemClickListener", 1);
        interfaces.put("android.widget.TabHost$OnTabChangeListener", 1);
        interfaces.put("android.widget.Toolbar$OnMenuItemClickListener", 1);
        interfaces.put("android.widget.SlidingDrawer$OnDrawerOpenListener", 1);
        interfaces.put("android.widget.RatingBar$OnRatingBarChangeListener", 1);
        interfaces.put("android.widget.RadioGroup$OnCheckedChangeListener", 1);
        interfaces.put("android.widget.PopupMenu$OnMenuItemClickListener", 1);
        interfaces.put("android.widget.ExpandableListView$OnChildClickListener", 1);
        interfaces.put("android.widget.ExpandableListView$OnGroupClickListener", 1);
        interfaces.put("android.widget.CompoundButton$OnCheckedChangeListener", 1);
        interfaces.put("android.widget.DatePicker$OnDateChangedListener", 1);
        interfaces.put("android.view.GestureDetector$OnDoubleTapListener", 1);
        eventMethods.put("onClick", 1);
        eventMethods.put("onLongClick", 1);
        eventMethods.put("onDrag", 1);
        eventMethods.put("onTouch", 1);
        eventMethods.put("onItemClick", 1);
        eventMethods.put("onItemLongClick", 1);
        eventMethods.put("onItemSelected", 1);
        eventMethods.put("onNothingSelected", 1);
        eventMethods.put("onMenuItemClick", 1);
        eventMethods.put("onTabChanged", 1);
        eventMethods.put("onDrawerOpened", 1);
        eventMethods.put("onRatingChanged", 1);
        eventMethods.put("onCheckedChanged", 1);
        eventMethods.put("onMenuItemClick", 1);
        eventMethods.put("onChildClick", 1);
        eventMethods.put("onGroupClick", 1);
        eventMethods.put("onCheckedChanged", 1);
        eventMethods.put("onDateChanged", 1);
        eventMethods.put("onDoubleTap", 1);

    }


    public AdapterListener(ClassVisitor cv, URLClassLoader ucl) {
        // ASM9 sets the API level the tree nodes accept; the node is filled by the reader first
        // and only forwarded to cv at the end of visitEnd.
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }

    @Override
    public void visitEnd() {
        boolean isListener = false;
        // ClassNode's list holds the interfaces this class declares directly, in internal form
        // such as android/view/View$OnClickListener; interfaces reached only through a superclass
        // are not looked at.
        if (super.interfaces != null) {
            for (int i = 0; i < super.interfaces.size(); i++) {
                if (interfaces.containsKey(super.interfaces.get(i).toString().replace("/", "."))) {
                    isListener = true;
                    break;
                }
            }
        }
        // Non-listener classes are forwarded unchanged and the method returns early, so no
        // injection happens for them.
        if(!isListener){
            LogUtils.ILog("No Listener Class Name : ----------> " + name);
            accept(cv);
            return;
        };
        LogUtils.ILog("Listener Class Name : ----------> " + name);
        for (MethodNode method : methods) {
            LogUtils.ILog("Listener Method Name : ----------> " + method.name);
            // Matching uses the method name only, so any method with a listed name is instrumented
            // whatever its descriptor; the break stops after the first hit so a method is injected
            // at most once.
            for (Map.Entry<String, Integer> entry : eventMethods.entrySet()) {
                if (entry.getKey().equals(method.name)) {
                    // Methods without a local-variable table, for example those compiled without
                    // debug info, are left as they are, because the slot number below is derived
                    // from that table's size.
                    if (method.localVariables == null) {
                        continue;
                    }
                    // Local slot for the argument list, placed well past the method's own locals
                    int listIndex = method.localVariables.size() + 502;
                    InsnList inject = new InsnList();
                    // resolveArgs returns the slot it stored the list in, one past the base: with
                    // three local-variable entries the base is 505 and the list lives in slot 506.
                    listIndex = resolveArgs(method, method.desc, listIndex, inject, method.localVariables);
                    // Stack for the dispatcher call is the list, the class name, the method name,
                    // then name plus descriptor, such as onClick(Landroid/view/View;)V for a click
                    // handler.
                    inject.add(new VarInsnNode(ALOAD, listIndex));
                    inject.add(new LdcInsnNode(name));
                    inject.add(new LdcInsnNode(method.name));
                    inject.add(new LdcInsnNode(method.name + method.desc));
                    String desc = "(Ljava/util/List;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
                    inject.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/events/MobileDispatcher",
                            "monitorListener", desc));
                    // insert with no anchor puts the block before the first instruction, so the
                    // dispatcher sees the arguments before the method body can reassign them.
                    method.instructions.insert(inject);
                    // Adds stack room for the four arguments pushed for the dispatcher call on top
                    // of the method's own needs.
                    method.maxStack += 4;
                    LogUtils.ILog("Inject Listener Method : ----------> " + method.name + " ----- " + method.desc);
                    break;
                }
            }
        }
        accept(cv);
    }

    // Emits code that boxes every method argument into a new ArrayList stored in the returned local slot
    private int resolveArgs(MethodNode method, String desc, int baseIndex, InsnList insns,
                            List<LocalVariableNode> localVariables) {
        // The list is stored one slot above baseIndex; callers load it from the returned value,
        // not from baseIndex.
        int listVar = baseIndex + 1;
        int paramIndex = 1;
        insns.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
        insns.add(new InsnNode(DUP));
        insns.add(new MethodInsnNode(INVOKESPECIAL, "java/util/ArrayList", "<init>",
                "()V"));
        insns.add(new VarInsnNode(ASTORE, listVar));
        // Parameter slots start at 0 for static methods and at 1 for instance methods, where slot
        // 0 holds this.
        if ((method.access & ACC_STATIC) != 0) {
            paramIndex = 0;
        } else {
            paramIndex = 1;
        }
        Type[] argTypes = Type.getArgumentTypes(desc);
        // Example for an instance onItemClick(AdapterView, View, int, long): slots 1 and 2 are
        // loaded as objects, slot 3 is loaded with ILOAD and boxed to Integer, and slot 4 is
        // loaded with LLOAD and boxed to Long. The index then moves to 6 because the long also
        // occupies slot 5.
        for (Type argType : argTypes) {
            insns.add(new VarInsnNode(ALOAD, listVar));
            // Boolean, byte, char, short and int all live in int-sized slots, so each is loaded
            // with ILOAD and then boxed by the matching valueOf.
            if (argType.equals(Type.BOOLEAN_TYPE) || argType.equals(Type.BYTE_TYPE) || argType.equals(Type.CHAR_TYPE)
                    || argType.equals(Type.SHORT_TYPE) || argType.equals(Type.INT_TYPE)) {
                insns.add(new VarInsnNode(ILOAD, paramIndex));
                if (argType.equals(Type.BOOLEAN_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Boolean", "valueOf",
                            "(Z)Ljava/lang/Boolean;"));
                } else if (argType.equals(Type.BYTE_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;"));
                } else if (argType.equals(Type.CHAR_TYPE)) {
                    insns.add(
                            new MethodInsnNode(INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;"));
                } else if (argType.equals(Type.SHORT_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;"));
                } else if (argType.equals(Type.INT_TYPE)) {
                    insns.add(
                            new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"));
                }
            } else if (argType.equals(Type.LONG_TYPE)) {
                insns.add(new VarInsnNode(LLOAD, paramIndex));
                insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;"));
                // long and double each take two slots, so the index moves one extra step here, and
                // the shared increment at the end of the loop adds the second.
                paramIndex++;
            } else if (argType.equals(Type.FLOAT_TYPE)) {
                insns.add(new VarInsnNode(FLOAD, paramIndex));
                insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;"));
            } else if (argType.equals(Type.DOUBLE_TYPE)) {
                insns.add(new VarInsnNode(DLOAD, paramIndex));
                insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;"));
                paramIndex++;
            } else {
                // Objects and arrays are added to the list as they are, without boxing.
                insns.add(new VarInsnNode(ALOAD, paramIndex));
            }
            insns.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
            // List.add returns a boolean that would otherwise be left on the stack.
            insns.add(new InsnNode(POP));
            paramIndex++;
        }
        return listVar;
    }

}
