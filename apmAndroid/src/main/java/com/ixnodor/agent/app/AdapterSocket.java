/*
 * Rewrites the bytecode of each method in a class so that calls that create or use sockets go to
 * static replacement methods instead. visitEnd walks every method's instruction list and checks
 * each method call against a table of owner+name+descriptor keys. A matching call is edited in
 * place according to its owner: SocketChannel calls go to the NIO injector, InetAddress lookups
 * and InetSocketAddress.createUnresolved only change owner, and Socket and InetSocketAddress
 * constructors become static factory calls. The edited tree is then replayed into the wrapped
 * visitor.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.TypeInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;

public class AdapterSocket extends ClassNode implements Opcodes {
    /**
     * Next visitor in the chain; it receives the class only when visitEnd calls accept, so it sees
     * the rewritten code and never the original.
     */
    private ClassVisitor cv;
    
    private URLClassLoader ucl;
    
    private static final String SOCKET = "java/net/Socket";
    private static final String INETADDRESS = "java/net/InetAddress";
    private static final String INETSOCKETADDRESS = "java/net/InetSocketAddress";
    private static final String SOCKETCHANNEL = "java/nio/channels/SocketChannel";
    
    /**
     * Keys are the owner's internal name joined directly to the method name and descriptor with no
     * separator, e.g. "java/net/Socket<init>(Ljava/lang/String;I)V"; instruSocket builds the same
     * string from each call instruction to look it up.
     */
    private static HashMap<String, String> methodList = new HashMap<String, String>();

    static {
    	methodList.put(SOCKET + "<init>()V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/net/Proxy;)V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/net/SocketImpl;)V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/lang/String;I)V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/lang/String;ILjava/net/InetAddress;I)V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/lang/String;IZ)V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/net/InetAddress;I)V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/net/InetAddress;ILjava/net/InetAddress;I)V", SOCKET);
    	methodList.put(SOCKET + "<init>(Ljava/lang/String;IZ)V", SOCKET);
    	
    	methodList.put(INETADDRESS + "getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;", INETADDRESS);
    	methodList.put(INETADDRESS + "getByName(Ljava/lang/String;)Ljava/net/InetAddress;", INETADDRESS);
    	methodList.put(INETADDRESS + "getByAddress([B)Ljava/net/InetAddress;", INETADDRESS);
    	methodList.put(INETADDRESS + "getByAddress(Ljava/lang/String;[B)Ljava/net/InetAddress;", INETADDRESS);

    	methodList.put(INETSOCKETADDRESS + "createUnresolved(Ljava/lang/String;I)Ljava/net/InetSocketAddress;", INETSOCKETADDRESS);
    	methodList.put(INETSOCKETADDRESS + "<init>(Ljava/lang/String;I)V", INETSOCKETADDRESS);

    	methodList.put(SOCKETCHANNEL + "open()Ljava/nio/channels/SocketChannel;", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "open(Ljava/net/SocketAddress;)Ljava/nio/channels/SocketChannel;", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "connect(Ljava/net/SocketAddress;)Z", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "write(Ljava/nio/ByteBuffer;)I", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "write([Ljava/nio/ByteBuffer;)J", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "write([Ljava/nio/ByteBuffer;II)J", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "read(Ljava/nio/ByteBuffer;)I", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "read([Ljava/nio/ByteBuffer;)J", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "read([Ljava/nio/ByteBuffer;II)J", SOCKETCHANNEL);
    	methodList.put(SOCKETCHANNEL + "close()V", SOCKETCHANNEL);
	}
    
    /**
     * Passing ASM9 to ClassNode makes this node collect the whole class as a tree; no rewriting
     * happens until visitEnd.
     */
    public AdapterSocket(final ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;        
        this.ucl = ucl;
    }
    
    /**
     * Runs once the class has been fully read into this node, so every method body is present when
     * instruSocket edits it.
     */
    public void visitEnd() {
    	LogUtils.ILog("Socket Class Name : ----------> " + name);    	
    	for (MethodNode mn : methods) {
    		LogUtils.ILog("Socket Method Name : ----------> " + mn.name);
    		if (instruSocket(mn, ucl)) {}
    	}
    	accept(cv);
    }
    
    private boolean instruSocket(MethodNode mn, URLClassLoader ucl) {        
    	// The walk is index-based, and removals behind the cursor are offset by lowering i, so no
    	// call is skipped.
    	for (int i = 0; i < mn.instructions.size(); i++) {
            AbstractInsnNode ain = mn.instructions.get(i);
            if (ain instanceof MethodInsnNode) {
            	MethodInsnNode min = (MethodInsnNode)ain;
            	LogUtils.ILog("Socket MethodInsnNode : ----------> " + min.owner + " ----- " + min.name + " ----- " + min.desc);
            	// Only exact owner, name and descriptor matches are rewritten; an overload missing
            	// from the table, or a call made through a subclass owner, is left unchanged.
            	if (methodList.containsKey(min.owner + min.name + min.desc)) {
            		if (min.owner.equals(SOCKETCHANNEL)) {
	            		LogUtils.ILog(" ----------> SocketChannel.");
	            		insertSocketChannel(min);
            		} else if (min.owner.equals(SOCKET)) {
            			// Turn "new Socket(...)" into a static factory call: drop the NEW/DUP pair
            			for (int j = i - 1; j >= 0; j--) {
	            			AbstractInsnNode ain1 = mn.instructions.get(j);
	                		if (ain1 instanceof TypeInsnNode) {
	                			TypeInsnNode tin = (TypeInsnNode)ain1;
	    		            	if (tin.getOpcode() == NEW && tin.desc.equals(SOCKET)) {	    	        					    	        		
	    	        				if (ain1.getNext() instanceof InsnNode) {
	    		    		        	InsnNode in = (InsnNode)ain1.getNext();
	    		    		        	if (in.getOpcode() == DUP) {
				    		        		LogUtils.ILog(" ----------> Socket.");
				    		        		// The constructor returned void, while the factory
				    		        		// returns the socket: e.g. "(Ljava/lang/String;I)V"
				    		        		// becomes "(Ljava/lang/String;I)Ljava/net/Socket;",
				    		        		// and the returned socket takes the place of the
				    		        		// reference that NEW/DUP used to leave on the stack.
				    		        		min.desc = min.desc.replace(")V", ")Ljava/net/Socket;");
				    		        		min.owner = "com/cloudwise/agent/app/mobile/g2/SocketInjector";
				    		        		min.name = "Socket";
				    		        		min.setOpcode(INVOKESTATIC);
				    		        		// Both removed nodes lie before index i, so the call
				    		        		// shifts down by two; i -= 2 keeps i pointing at the
				    		        		// call before the loop increments it.
				    		        		mn.instructions.remove(ain1.getNext());
				    		        		mn.instructions.remove(ain1);
				    		        		i -= 2;				    		        		
				    		        		break;
	    		    		        	}
	    	        				}
	    		        		}
	                		}	            			
	            		}
            		} else if (min.owner.equals(INETADDRESS)) {
	            		LogUtils.ILog(" ----------> InetAddress.");
	            		// These targets are already static, so name and descriptor stay the same;
	            		// only the owner moves, which requires a same-named static method with the
	            		// identical descriptor on the injector.
	            		min.owner = "com/cloudwise/agent/app/mobile/g2/SocketInjector";
	            		min.setOpcode(INVOKESTATIC);
            		} else if (min.owner.equals(INETSOCKETADDRESS)) {
            			if (min.name.equals("<init>")) {
	            			for (int j = i - 1; j >= 0; j--) {
		            			AbstractInsnNode ain1 = mn.instructions.get(j);
		                		if (ain1 instanceof TypeInsnNode) {
		                			TypeInsnNode tin = (TypeInsnNode)ain1;
		    		            	if (tin.getOpcode() == NEW && tin.desc.equals(INETSOCKETADDRESS)) {	    	        					    	        		
		    	        				if (ain1.getNext() instanceof InsnNode) {
		    		    		        	InsnNode in = (InsnNode)ain1.getNext();
		    		    		        	if (in.getOpcode() == DUP) {
					    		        		LogUtils.ILog(" ----------> InetSocketAddress <init>.");
					    		        		// Same pattern as the Socket case:
					    		        		// "(Ljava/lang/String;I)V" becomes
					    		        		// "(Ljava/lang/String;I)Ljava/net/InetSocketAddress;",
					    		        		// and the NEW/DUP pair found by the backward search
					    		        		// is removed.
					    		        		min.desc = min.desc.replace(")V", ")Ljava/net/InetSocketAddress;");
					    		        		min.owner = "com/cloudwise/agent/app/mobile/g2/SocketInjector";
					    		        		min.name = "InetSocketAddress";
					    		        		min.setOpcode(INVOKESTATIC);
					    		        		mn.instructions.remove(ain1.getNext());
					    		        		mn.instructions.remove(ain1);
					    		        		i -= 2;				    		        		
					    		        		break;
		    		    		        	}
		    	        				}
		    		        		}
		                		}	            			
		            		}
            			} else if (min.name.equals("createUnresolved")) {
            				LogUtils.ILog(" ----------> InetSocketAddress createUnresolved.");
            				// createUnresolved is already static, so only its owner changes.
            				min.owner = "com/cloudwise/agent/app/mobile/g2/SocketInjector";
        		        	min.setOpcode(INVOKESTATIC);            		        	
            			}    	    	            		
            		}
            	}
            }
    	}
    	return false;
    }
    
    public void insertSocketChannel(MethodInsnNode min) {
    	// Instance calls become static calls taking the channel as first argument
    	if (!min.name.equals("open")) {
    		String desc = min.desc;
    		// Example: "(Ljava/nio/ByteBuffer;)I" becomes
    		// "(Ljava/nio/channels/SocketChannel;Ljava/nio/ByteBuffer;)I", so the receiver already
    		// on the stack becomes the first argument and the stack layout does not change; open
    		// is static, so its descriptor is kept.
    		min.desc = desc.replace("(", "(Ljava/nio/channels/SocketChannel;");
    	}
    	min.owner = "com/cloudwise/agent/app/mobile/g2/NIOSocketInjector";
    	min.setOpcode(INVOKESTATIC);
    }
}
