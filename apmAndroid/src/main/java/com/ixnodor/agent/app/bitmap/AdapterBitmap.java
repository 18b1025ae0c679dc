package com.ixnodor.agent.app.bitmap;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.LdcInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the whole class as a tree, then rewrites calls to the listed BitmapFactory decode methods
 * into static calls on BitmapProcessor that take two extra String arguments, the class name and
 * the method name, before passing the class on to cv.
 */
public class AdapterBitmap extends ClassNode implements Opcodes
{
	private ClassVisitor cv;
	private URLClassLoader ucl;
	private static String extendsClassName = "android.graphics.BitmapFactory";
	//解码位图的全部方法
	private static Map<String, Integer> bitmapMethods = new HashMap<String, Integer>(12);

	static
	{
		// Keys are method name plus descriptor, the same form as the name + desc lookup below;
		// only the presence of a key is checked.
		bitmapMethods.put("decode" + "File" + "(Ljava/lang/String;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "File" + "(Ljava/lang/String;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "Resource" + "(Landroid/content/res/Resources;I)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "Resource" + "(Landroid/content/res/Resources;ILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "ByteArray" + "([BII)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "ByteArray" + "([BIILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "FileDescriptor" + "(Ljava/io/FileDescriptor;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "FileDescriptor" + "(Ljava/io/FileDescriptor;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "ResourceStream" + "(Landroid/content/res/Resources;Landroid/util/TypedValue;Ljava/io/InputStream;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "Stream" + "(Ljava/io/InputStream;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decode" + "Stream" + "(Ljava/io/InputStream;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
	}

	public AdapterBitmap(ClassVisitor cv, URLClassLoader ucl)
	{
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd()
	{
		for (MethodNode mn : methods)
		{
			instruBitmap(mn, ucl);
			mn.visitMaxs(0, 0);
		}
		// Replays the rewritten tree into the next visitor, so it must run after every method has
		// been changed.
		accept(cv);
	}

	/**
	 * 监控Bitmap解码
	 */
	private boolean instruBitmap(MethodNode mn, URLClassLoader ucl)
	{
		InsnList list = mn.instructions;
		int i = 0;
		// The size is read on every pass because inserting instructions makes the list longer.
		for(i = 0; i < mn.instructions.size(); ++i)    
		{
			AbstractInsnNode insn = mn.instructions.get(i);
			if (insn instanceof MethodInsnNode)
			{
				MethodInsnNode methodInsn = (MethodInsnNode)insn;
				if (bitmapMethods.containsKey(methodInsn.name + methodInsn.desc))
				{
					// Owners are internal names with slashes, so methods with the same name and
					// descriptor on other classes are left alone.
					if (methodInsn.owner.replace("/", ".").equals(extendsClassName))
					{
						String desc = methodInsn.desc;

						InsnList loadNames = new InsnList();
						loadNames.add(new LdcInsnNode(extendsClassName));
						loadNames.add(new LdcInsnNode(methodInsn.name));
						// Inserted right before the call, so the two constants are pushed last and
						// become its last two arguments.
						mn.instructions.insert(insn.getPrevious(), loadNames);

						//替换处理函数
						methodInsn.owner = "com/ixnodor/agent/app/mobile/bitmap/BitmapProcessor";
						// A method descriptor has exactly one ')', so this adds the two String
						// parameters after the original ones, e.g.
						// (Ljava/lang/String;)Landroid/graphics/Bitmap; becomes
						// (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Landroid/graphics/Bitmap;.
						methodInsn.desc = desc.replace(")", "Ljava/lang/String;Ljava/lang/String;)");
						methodInsn.setOpcode(INVOKESTATIC);

						// Stack room for the constants pushed before the call.
						mn.maxStack += 4;
						// The two inserted constants moved the call forward by two, so this puts i
						// back on the call and the next ++i moves past it.
						i += 2;
					}
				}
			}
		}
		return false;
	}
}
