package com.ixnodor.agent.app.event;

import com.ixnodor.agent.deps.asm.Type;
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
 * Holds the whole class as a tree. If the class directly implements a listed listener interface,
 * every method whose name is in eventMethods starts with a call to
 * EventProcessor.monitorListener(argument list, class name, method name, name plus descriptor).
 */
public class AdapterListener extends ClassNode implements Opcodes
{
	private ClassVisitor cv;
	private URLClassLoader ucl;
	//所有Listener的方法

	private static Map<String, Integer> eventMethods = new HashMap<String, Integer>();

	//所有Listener的接口

	private static Map<String, Integer> interfaces = new HashMap<String, Integer>();

	static  {

		// Keys use dots and $ for nested types, and visitEnd converts the slash form of interface
		// names before looking them up.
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

		// Matching is by method name only, so every overload with one of these names in a listener
		// class is instrumented. A repeated name just overwrites its entry.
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

	public AdapterListener(ClassVisitor cv, URLClassLoader ucl)
	{
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	// 只检查类直接实现的接口，间接继承的监听类不会被识别，
		// 例如：MyOnItemClickListener extends BaseOnItemClickListener 也是监控不到的
	@SuppressWarnings("rawtypes")
	@Override
	public void visitEnd()
	{
		boolean isListener = false;

		//如果类的接口包含其中一个接口，则可以进行注入
		if (super.interfaces != null)
		{
			for (int i = 0; i < super.interfaces.size(); i ++)
			{
				if (interfaces.containsKey(super.interfaces.get(i).toString().replace("/", ".")))
				{
					isListener = true;
					break;
				}
			}
		}

		//如果实现的接口不是监听接口，则直接返回
		if (!isListener)
		{
			CLog.i("No Listener Class Name : ----------> %s", name);
			accept(cv);
			return;
		}

		CLog.i("Listener Class Name : ----------> %s", name);
		for (MethodNode mn : methods)
		{
			CLog.i("Listener Method Name : ----------> %s", mn.name);
			for (Map.Entry<String, Integer> e : eventMethods.entrySet())
			{
				// Methods whose localVariables is null are left unchanged.
				if (e.getKey().equals(mn.name) && mn.localVariables != null)
				{
					//参数列表存放在远离已有局部变量的槽位
					int listVar = mn.localVariables.size() + 502;
					InsnList insns = new InsnList();
					// The list goes into slot localBase + 1. With 3 local variable entries that is
					// 3 + 502 + 1 = 506.
					listVar = resolveArgs(mn, mn.desc, listVar, insns, mn.localVariables);

					//加载参数列表、类名、方法名与方法签名，调用事件处理
					insns.add(new VarInsnNode(ALOAD, listVar));
					insns.add(new LdcInsnNode(name));
					insns.add(new LdcInsnNode(mn.name));
					insns.add(new LdcInsnNode(mn.name + mn.desc));
					String desc = "(Ljava/util/List;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
					insns.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/view/EventProcessor", "monitorListener", desc));
					// With no anchor the code is placed at the start of the method, so the monitor
					// sees the arguments before the handler body runs.
					mn.instructions.insert(insns);
					//更新堆栈信息
					mn.maxStack += 4;
					CLog.i("Inject Listener Method : ----------> %s ------ %s", mn.name, mn.desc);
					break;
				}
			}
		}
		accept(cv);
	}

	/**
	 * Builds a new ArrayList in slot localBase + 1 and adds each parameter to it, boxed, in
	 * declared order. Returns that slot.
	 */
	private int resolveArgs(MethodNode mn, String desc, int localBase, InsnList insns, List<LocalVariableNode> localVariables)
	{
		//new ArrayList
		int listVar = localBase + 1;
		int paramSlot = 1;
		insns.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
		insns.add(new InsnNode(DUP));
		insns.add(new MethodInsnNode(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V"));
		insns.add(new VarInsnNode(ASTORE, listVar));

		//如果是static方法，index为0
		if ((mn.access & ACC_STATIC) != 0)
		{
			paramSlot = 0;
		}
		else
		{
			paramSlot = 1;
		}

		Type[] argTypes = Type.getArgumentTypes(desc);
		for (Type argType : argTypes)
		{
			insns.add(new VarInsnNode(ALOAD, listVar));
			// Boolean, byte, char, short and int parameters all sit in int-sized slots, so ILOAD
			// reads them and the box type follows the declared type.
			if (argType.equals(Type.BOOLEAN_TYPE) ||
					argType.equals(Type.BYTE_TYPE) ||
					argType.equals(Type.CHAR_TYPE) ||
					argType.equals(Type.SHORT_TYPE) ||
					argType.equals(Type.INT_TYPE))
			{
				//Boolean Int Byte Short Char
				insns.add(new VarInsnNode(ILOAD, paramSlot));
				if (argType.equals(Type.BOOLEAN_TYPE))
				{
					insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;"));
				}
				else if (argType.equals(Type.BYTE_TYPE))
				{
					insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;"));
				}
				else if (argType.equals(Type.CHAR_TYPE))
				{
					insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;"));
				}
				else if (argType.equals(Type.SHORT_TYPE))
				{
					insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;"));
				}
				else if (argType.equals(Type.INT_TYPE))
				{
					insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"));
				}
			}
			else if (argType.equals(Type.LONG_TYPE))
			{
				insns.add(new VarInsnNode(LLOAD, paramSlot));
				insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;"));
				// Long and double take two slots, so this extra step plus the one below skips
				// both. For an instance method (long a, int b), a is in slots 1 and 2 and b is in
				// slot 3.
				paramSlot++;
			}
			else if (argType.equals(Type.FLOAT_TYPE))
			{
				insns.add(new VarInsnNode(FLOAD, paramSlot));
				insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;"));
			}
			else if (argType.equals(Type.DOUBLE_TYPE))
			{
				insns.add(new VarInsnNode(DLOAD, paramSlot));
				insns.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;"));
				paramSlot++;
			}
			else
			{
				// References and arrays are added as they are.
				insns.add(new VarInsnNode(ALOAD, paramSlot));
			}
			// INVOKEINTERFACE because the call goes through the List interface.
			insns.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z"));
			// Drops the boolean returned by add so each pass leaves the stack as it found it.
			insns.add(new InsnNode(POP));
			paramSlot++;
		}
		return listVar;
	}
}
