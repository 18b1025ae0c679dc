package com.ixnodor.agent.app.json;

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

import java.net.URLClassLoader;
import java.util.List;

/**
 * Collects a whole class as a tree so its methods can be rewritten in place, then passes the
 * changed class on to the wrapped visitor.
 */
public class AdapterJson extends ClassNode implements Opcodes{
	
	private ClassVisitor cv;
	private URLClassLoader ucl;
	private static final String JSONOBJECT = "org.json.JSONObject";
	private static final String JSONARRAY = "org.json.JSONArray";
	private static final String JSONOBJECT_METHOD = "JSONObject";
	private static final String JSONARRAY_METHOD = "JSONArray";
	
	public AdapterJson(ClassVisitor cv, URLClassLoader ucl){
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}
	
	/**
	 * All methods are complete by visitEnd; accept replays the edited tree into cv, and without it
	 * nothing reaches the next visitor.
	 */
	public void visitEnd(){
		List<MethodNode> methods0 = this.methods;
		for(MethodNode mn: methods0){
			if(instruJson(mn, this.ucl)){
			}
		}	
		accept(this.cv);
	}
	
	public boolean instruJson(MethodNode mn, URLClassLoader ucl) {
		
		boolean ret = false;
		int i = 0;
		for(i=0; i<mn.instructions.size(); i++){
			AbstractInsnNode ain = mn.instructions.get(i);
			int type = ain.getType();
			// 5 is ASM's AbstractInsnNode.METHOD_INSN, so the cast below is only reached for
			// method calls.
			if(type == 5){
				MethodInsnNode min = (MethodInsnNode)ain;
				String owner = min.owner;
				String desc = min.desc;
				
				if(min.name.equals("<init>") && 
						(min.owner.replace("/", ".").equals(JSONOBJECT))){
					// find the matching NEW/DUP pair and turn the constructor into a static factory call
					for(int j=(i-1); j >= 0; j--){					    
						AbstractInsnNode ain1 = mn.instructions.get(j);
						if(ain1 instanceof TypeInsnNode){
							TypeInsnNode tin = (TypeInsnNode)ain1;
							if(tin.getOpcode() == Opcodes.NEW && tin.desc.equals("org/json/JSONObject")){									
								if(ain1.getNext() instanceof InsnNode){
									InsnNode in = (InsnNode)ain1.getNext();
									if(in.getOpcode() == Opcodes.DUP){
										
										InsnList il = new InsnList();
										il.add(new LdcInsnNode(this.name));
										il.add(new LdcInsnNode(mn.name));
										
										// Puts the two string constants after all constructor
										// arguments, right before the call, matching the two
										// String parameters appended to the descriptor below.
										mn.instructions.insert(ain.getPrevious(), il);
										
										min.owner = "com/ixnodor/agent/app/mobile/json/JSONObjectProcessor";
										min.setOpcode(INVOKESTATIC);
										min.name = JSONOBJECT_METHOD + "Injector";
										// For example, "(Ljava/lang/String;)V" becomes
										// "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lorg/json/JSONObject;".
										// The static call returns the object that NEW/DUP would
										// have left.
										min.desc = desc.replace(")V", "Ljava/lang/String;Ljava/lang/String;)Lorg/json/JSONObject;");
										// With NEW and DUP removed, only the arguments stay on the
										// stack. Two nodes were inserted before the call and two
										// removed, so i still points at the call.
										mn.instructions.remove(ain1.getNext());
										mn.instructions.remove(ain1);
										break;
									}
								}
							}
						}
					}
				}else if(min.name.equals("<init>") && 
						(min.owner.replace("/", ".").equals(JSONARRAY))){
					for(int j=(i-1); j >= 0; j--){					    
						AbstractInsnNode ain1 = mn.instructions.get(j);
						if(ain1 instanceof TypeInsnNode){
							TypeInsnNode tin = (TypeInsnNode)ain1;
							if(tin.getOpcode() == Opcodes.NEW && tin.desc.equals("org/json/JSONArray")){									
								if(ain1.getNext() instanceof InsnNode){
									InsnNode in = (InsnNode)ain1.getNext();
									if(in.getOpcode() == Opcodes.DUP){
										
										InsnList il = new InsnList();
										il.add(new LdcInsnNode(this.name));
										il.add(new LdcInsnNode(mn.name));
										
										mn.instructions.insert(ain.getPrevious(), il);
										
										min.owner = "com/ixnodor/agent/app/mobile/json/JSONArrayProcessor";
										min.setOpcode(INVOKESTATIC);
										min.name = JSONARRAY_METHOD + "Injector";
										min.desc = desc.replace(")V", "Ljava/lang/String;Ljava/lang/String;)Lorg/json/JSONArray;");
										mn.instructions.remove(ain1.getNext());
										mn.instructions.remove(ain1);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

}
