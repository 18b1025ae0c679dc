package com.ixnodor.agent.app.event;

import com.ixnodor.agent.app.Type;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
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

/**
 * Buffers a whole class as a tree. If the class directly implements one of the listed listener
 * interfaces, a call to EventProcessor.monitorListener is put at the start of each method with a
 * listed event name. The tree is then replayed into cv.
 */
public class AdapterListener extends ClassNode implements Opcodes {
    private ClassVisitor cv;
    private URLClassLoader ucl;
    /**
     * Both maps serve only as name sets, and the Integer values are never read. Putting a name
     * twice, as with onMenuItemClick and onCheckedChanged, leaves a single entry.
     */
    private static Map<String, Integer> eventMethods = new HashMap<String, Integer>();
    private static Map<String, Integer> interfaces = new HashMap<String, Integer>();

    static {
        // Keys are dotted names with '$' for nested types, because visitEnd converts internal
        // names by replacing only '/'.
        interfaces.put("android.view.View$OnClickListener", 1);
        interfaces.put("android.view.View$OnLongClickListener", 1);
        interfaces.put("android.view.View$OnDragListener", 1);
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
        this.cv = cv;
        this.ucl = ucl;
    }

    @Override
    public void visitEnd() {
        boolean isListener = false;
        // Only interfaces declared on this class are checked. One inherited from a superclass or
        // superinterface does not make the class a listener.
        if (super.interfaces != null) {
            for (int i = 0; i < super.interfaces.size(); i++) {
                if (interfaces.containsKey(super.interfaces.get(i).toString().replace("/", "."))) {
                    isListener = true;
                    break;
                }
            }
        }
        if (!isListener) {
            CLog.i("No Listener Class Name : ----------> %s", new String[]{name});
            // Classes that are not listeners must still be forwarded unchanged, or they would be
            // missing from the output.
            this.accept(cv);
            return;
        }
        CLog.i("Listener Class Name : ----------> %s", new String[]{name});
        for (MethodNode mn : this.methods) {
            CLog.i("Listener Method Name : ----------> %s", new String[]{mn.name});
            for (Map.Entry<String, Integer> e : eventMethods.entrySet()) {
                // Methods match by name alone, so every overload with a listed name is injected.
                // Methods with no local variable debug info are skipped.
                if (e.getKey().equals(mn.name) && mn.localVariables != null) {
                    // Example: a method with 3 local variable entries gets var 505, and
                    // resolveArgs then stores the argument list in slot 506.
                    int var = 502 + mn.localVariables.size(); // Reserved local variables
                    InsnList il = new InsnList();

                    var = resolveArgs(mn, mn.desc, var, il, mn.localVariables);
                    il.add(new VarInsnNode(ALOAD, var));
                    il.add(new LdcInsnNode(this.name));
                    il.add(new LdcInsnNode(mn.name));
                    il.add(new LdcInsnNode(mn.name + mn.desc));

                    String desc = "(Ljava/util/List;" +
                            "Ljava/lang/String;" +
                            "Ljava/lang/String;" +
                            "Ljava/lang/String;)V";

                    il.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/view/EventProcessor", "monitorListener", desc, false));
                    // insert without a position prepends, so the call runs before the original
                    // body.
                    mn.instructions.insert(il);
                    // Four values are on the stack when monitorListener is called: the list and
                    // the three strings.
                    mn.maxStack += 4;
                    CLog.i("Inject Listener Method : ----------> %s ------ %s", new String[]{mn.name, mn.desc});
                    // Stops after the first matching name, so a method is injected at most once.
                    break;
                }
            }
        }
        this.accept(cv);
    }

    /**
     * Emits code that builds an ArrayList of the method's arguments in slot baseVar + 1, boxing
     * primitives. Returns that slot.
     */
    private int resolveArgs(MethodNode mn, String desc, int baseVar, InsnList insns, List<LocalVariableNode> localVariables) {
        int listVar = baseVar + 1;
        insns.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
        insns.add(new InsnNode(DUP));
        insns.add(new MethodInsnNode(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false));
        insns.add(new VarInsnNode(ASTORE, listVar));

        // Slot 0 holds this in instance methods, so arguments start at 1. In static methods they
        // start at 0.
        int paramIndex = 1;
        if ((mn.access & ACC_STATIC) != 0) {
            paramIndex = 0;
        }

        Type[] args = Type.getArgumentTypes(desc);
        for (Type type : args) {
            insns.add(new VarInsnNode(ALOAD, listVar));

            // All these types occupy an int slot and load with ILOAD. Each is then boxed to its
            // own wrapper type.
            if (type.equals(Type.BOOLEAN_TYPE)
                    || type.equals(Type.BYTE_TYPE)
                    || type.equals(Type.CHAR_TYPE)
                    || type.equals(Type.SHORT_TYPE)
                    || type.equals(Type.INT_TYPE)) {
                insns.add(new VarInsnNode(ILOAD, paramIndex));
                if (type.equals(Type.BOOLEAN_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false));
                } else if (type.equals(Type.BYTE_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;", false));
                } else if (type.equals(Type.CHAR_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;", false));
                } else if (type.equals(Type.SHORT_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;", false));
                } else if (type.equals(Type.INT_TYPE)) {
                    insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false));
                }
            } else if (type.equals(Type.LONG_TYPE)) {
                insns.add(new VarInsnNode(LLOAD, paramIndex));
                // long and double take two slots. Example: onItemClick(AdapterView, View, int,
                // long) on an instance reads slots 1, 2, 3 and 4, with the long covering 4 and 5.
                paramIndex += 1;
                insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false));
            } else if (type.equals(Type.FLOAT_TYPE)) {
                insns.add(new VarInsnNode(FLOAD, paramIndex));
                insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false));
            } else if (type.equals(Type.DOUBLE_TYPE)) {
                insns.add(new VarInsnNode(DLOAD, paramIndex));
                paramIndex += 1;
                insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false));
            } else {
                // Objects and arrays are added as they are, without boxing.
                insns.add(new VarInsnNode(ALOAD, paramIndex));
            }

            insns.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", false));
            // Discards the boolean returned by List.add, so nothing is left on the stack after
            // each argument.
            insns.add(new InsnNode(POP));
            paramIndex += 1;
        }

        return listVar;
    }
}
