/*
 * Redirects SocketChannel.open calls whose result is stored straight into a SocketChannel field of
 * the class itself, or into a local variable whose debug type is SocketChannel. For each match,
 * the field's or local's recorded type is changed to a wrapper channel type. Two string constants
 * holding the class name and the method name are pushed just before the call, and the call is
 * redirected to the wrapper's static open with a widened descriptor. For a field match, every
 * access to that field in all methods is retyped as well. visitEnd does this for each method, then
 * forwards the tree to the wrapped visitor.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.FieldInsnNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.LdcInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;

public class AdapterSocketChannel extends ClassNode implements Opcodes {
    private ClassVisitor cv;
    
    private URLClassLoader ucl;
    
    private static final String SOCKET = "java/net/Socket";
    private static final String INETADDRESS = "java/net/InetAddress";
    private static final String INETSOCKETADDRESS = "java/net/InetSocketAddress";
    private static final String SOCKETCHANNEL = "java/nio/channels/SocketChannel";
    private static final String SOCKETCHANNEL_1 = "Ljava/nio/channels/SocketChannel;";
    
    /**
     * Only the two open overloads are keys, so no other SocketChannel call is touched.
     */
    private static HashMap<String, String> methodList = new HashMap<String, String>();

    static {    	
    	methodList.put(SOCKETCHANNEL + "open()Ljava/nio/channels/SocketChannel;", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "open(Ljava/net/SocketAddress;)Ljava/nio/channels/SocketChannel;", SOCKETCHANNEL);
	}
    
    public AdapterSocketChannel(final ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;        
        this.ucl = ucl;
    }
    
    /**
     * All edits are made on the complete tree before accept, so field types changed while scanning
     * one method are already consistent across methods when cv receives the class.
     */
    public void visitEnd() {
    	for (MethodNode mn : methods) {
    		if (instruSocket(mn, ucl)) {}
    	}
    	accept(cv);
    }
    
    private boolean instruSocket(MethodNode mn, URLClassLoader ucl) {  
    	int i = 0;    	
    	for (i = 0; i < mn.instructions.size(); i++) {
            AbstractInsnNode ain = mn.instructions.get(i);
            if (ain instanceof MethodInsnNode) {
            	MethodInsnNode min = (MethodInsnNode)ain;
            	// After a match, two LDC nodes are inserted before the call, moving it to index
            	// i+2; the loop reaches it again, but its changed owner no longer matches, so it
            	// is not rewritten twice.
            	if (methodList.containsKey(min.owner + min.name + min.desc) && min.owner.equals(SOCKETCHANNEL)) {
            		// The opened channel is stored either into a field or into a local variable
            		AbstractInsnNode ain1 = min.getNext();
            		// Only the instruction directly after the call is checked; any other use of
            		// the returned channel, such as passing it on as an argument, leaves the call
            		// unchanged.
            		if (ain1 instanceof FieldInsnNode) {
            			if (fields != null && fields.size() > 0) {
	    	    			FieldInsnNode fin = (FieldInsnNode)ain1;
	    	    			for (int j = 0; j < fields.size(); j++) {
	    	    				// The field must be declared by this class with type
	    	    				// SocketChannel, and the access must name this class as its owner.
	    	    				if (fields.get(j).desc.equals(SOCKETCHANNEL_1) && fields.get(j).name.equals(fin.name) && fin.owner.equals(name)) {
	    	    					fields.get(j).desc = "Lcom/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1;";
	    	    					// Pass the class and method name as extra arguments
	    	    					InsnList il = new InsnList();
	    	    					il.add(new LdcInsnNode(name));
	    	    					il.add(new LdcInsnNode(mn.name));
	    	    					// Inserting after the previous instruction puts the two
	    	    					// strings on top of the call's existing arguments, which
	    	    					// matches the extended descriptor.
	    	    					mn.instructions.insert(min.getPrevious(), il);
	    	    					min.owner = "com/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1";
	    	    					// For example,
	    	    					// "(Ljava/net/SocketAddress;)Ljava/nio/channels/SocketChannel;"
	    	    					// becomes
	    	    					// "(Ljava/net/SocketAddress;Ljava/lang/String;Ljava/lang/String;)Lcom/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1;".
	    	    					min.desc = min.desc.replace(")" + SOCKETCHANNEL_1, "Ljava/lang/String;Ljava/lang/String;)" + "Lcom/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1;");
	    	    					// Raised to leave room for the two extra values pushed before
	    	    					// the call.
	    	    					mn.maxStack += 4;
	    	    					// Every field instruction that names this field on this class,
	    	    					// in any method, is retyped, so reads and writes agree with
	    	    					// the new field descriptor.
	    	    					for (MethodNode mn1 : methods) {
	    	    			    		for (int k = 0; k < mn1.instructions.size(); k++) {
	    	    				        	AbstractInsnNode ainode = mn1.instructions.get(k);
	    	    				        	if (ainode instanceof FieldInsnNode) {
	    	    				        		FieldInsnNode finode = (FieldInsnNode)ainode;
	    	    				        		if (finode.name.equals(fin.name) && finode.owner.equals(name) && finode.desc.equals(SOCKETCHANNEL_1)) {
	    	    				        			finode.desc = "Lcom/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1;";
	    	    				        		}
	    	    				        	}
	    	    		    			}	    	    							    	    			    			
	    	    			    	}
	    	    					break;
	    	    				}
	    	    			}
            			}
            		} else if (ain1 instanceof VarInsnNode && mn.localVariables != null && mn.localVariables.size() > 0) {
            			VarInsnNode vin = (VarInsnNode)ain1;
            			for (int j = 0; j < mn.localVariables.size(); j++) {
            				// Matches by slot index only, without checking the variable's
            				// instruction range; only the debug table entry is retyped, and the
            				// store instruction itself is not changed.
            				if (mn.localVariables.get(j).desc.equals(SOCKETCHANNEL_1) && mn.localVariables.get(j).index == vin.var) {
            					mn.localVariables.get(j).desc = "Lcom/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1;";
            					InsnList il = new InsnList();
            					il.add(new LdcInsnNode(name));
	    						il.add(new LdcInsnNode(mn.name));
            					mn.instructions.insert(min.getPrevious(), il);
            					min.owner = "com/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1";
            					// Same descriptor widening as in the field case: two String
            					// parameters are added and the return type becomes the wrapper
            					// type.
            					min.desc = min.desc.replace(")" + SOCKETCHANNEL_1, "Ljava/lang/String;Ljava/lang/String;)Lcom/ixnodor/agent/app/mobile/g2/IxnodorSocketChannel_1;");
	    						mn.maxStack += 4;
	    						break;
            				}
            			}
            		}            		
            	}   
            }
    	}
    	return false;
    }
}
