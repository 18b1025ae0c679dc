package com.ixnodor.agent.app.socket;

import com.ixnodor.agent.app.log.CLog;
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
import java.util.List;

/**
 * Redirects socket, address and NIO channel calls to static methods on SocketProcessor or
 * NIOSocketProcessor, which must declare matching names and descriptors.
 */
public class AdapterSocket extends ClassNode implements Opcodes {
    private ClassVisitor cv;
    private URLClassLoader ucl;

    private static final String SOCKET = "java/net/Socket";
    private static final String INETADDRESS = "java/net/InetAddress";
    private static final String INETSOCKETADDRESS = "java/net/InetSocketAddress";
    private static final String SOCKETCHANNEL = "java/nio/channels/SocketChannel";

    /**
     * Keys are owner, name and descriptor joined with no separator, e.g. "java/net/Socket" +
     * "<init>" + "()V"; the value is the owner.
     */
    private static HashMap<String, String> methodList = new HashMap<>();

    static {
        //java/net/Socket
        methodList.put("java/net/Socket<init>()V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/net/Proxy;)V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/net/SocketImpl;)V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/lang/String;I)V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/lang/String;ILjava/net/InetAddress;I)V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/lang/String;IZ)V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/net/InetAddress;I)V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/net/InetAddress;ILjava/net/InetAddress;I)V", SOCKET);
        methodList.put("java/net/Socket<init>(Ljava/lang/String;IZ)V", SOCKET);
        //java/net/InetAddress
        methodList.put("java/net/InetAddressgetAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;", INETADDRESS);
        methodList.put("java/net/InetAddressgetByName(Ljava/lang/String;)Ljava/net/InetAddress;", INETADDRESS);
        methodList.put("java/net/InetAddressgetByAddress([B)Ljava/net/InetAddress;", INETADDRESS);
        methodList.put("java/net/InetAddressgetByAddress(Ljava/lang/String;[B)Ljava/net/InetAddress;", INETADDRESS);
        //java/net/InetSocketAddress
        methodList.put("java/net/InetSocketAddresscreateUnresolved(Ljava/lang/String;I)Ljava/net/InetSocketAddress;", INETSOCKETADDRESS);
        methodList.put("java/net/InetSocketAddress<init>(Ljava/lang/String;I)V", INETSOCKETADDRESS);
        //java/nio/channels/SocketChannel
        methodList.put("java/nio/channels/SocketChannelopen()Ljava/nio/channels/SocketChannel;", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelopen(Ljava/net/SocketAddress;)Ljava/nio/channels/SocketChannel;", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelconnect(Ljava/net/SocketAddress;)Z", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelwrite(Ljava/nio/ByteBuffer;)I", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelwrite([Ljava/nio/ByteBuffer;)J", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelwrite([Ljava/nio/ByteBuffer;II)J", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelread(Ljava/nio/ByteBuffer;)I", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelread([Ljava/nio/ByteBuffer;)J", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelread([Ljava/nio/ByteBuffer;II)J", SOCKETCHANNEL);
        methodList.put("java/nio/channels/SocketChannelclose()V", SOCKETCHANNEL);
    }

    public AdapterSocket(ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }


    public void visitEnd() {
        CLog.i("Socket Class Name : ----------> %s", name);
        List<MethodNode> methods0 = this.methods;
        for (MethodNode mn : methods0) {
            CLog.i("Socket Method Name : ----------> %s", mn.name);
            if (instruSocket(mn, this.ucl)) {
            }
        }
        accept(this.cv);
    }

    private boolean instruSocket(MethodNode mn, URLClassLoader ucl2) {
        for (int i = 0; i < mn.instructions.size(); i++) {
            AbstractInsnNode ain = mn.instructions.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                CLog.i("Socket MethodInsnNode : ----------> %s ----- %s ----- %s", min.owner, min.name, min.desc);
                String keymethod = min.owner + min.name + min.desc;
                if (methodList.containsKey(keymethod)) {
                    if (min.owner.equals(SOCKETCHANNEL)) {
                        CLog.i(" ----------> SocketChannel.");
                        insertSocketChannel(min);
                    } else if (min.owner.equals(SOCKET)) {
                        // As with the JSON adapter, the nearest preceding NEW Socket directly
                        // followed by DUP is removed so that only constructor arguments stay on
                        // the stack.
                        for (int j = (i - 1); j >= 0; j--) {
                            AbstractInsnNode ain1 = mn.instructions.get(j);
                            if (ain1 instanceof TypeInsnNode) {
                                TypeInsnNode tin = (TypeInsnNode) ain1;
                                if (tin.getOpcode() == Opcodes.NEW && tin.desc.equals(SOCKET)) {
                                    if (ain1.getNext() instanceof InsnNode) {
                                        InsnNode in = (InsnNode) ain1.getNext();
                                        if (in.getOpcode() == Opcodes.DUP) {
                                            CLog.i(" ----------> Socket.");
                                            // For example, "(Ljava/lang/String;I)V" becomes
                                            // "(Ljava/lang/String;I)Ljava/net/Socket;", and the
                                            // returned socket takes the place of the NEW/DUP
                                            // reference.
                                            min.desc = min.desc.replace(")V", ")Ljava/net/Socket;");
                                            min.owner = "com/ixnodor/agent/app/mobile/socket/SocketProcessor";
                                            min.name = "Socket";
                                            min.setOpcode(INVOKESTATIC);
                                            mn.instructions.remove(ain1.getNext());
                                            mn.instructions.remove(ain1);
                                            // Two nodes before i were removed, so stepping back
                                            // two keeps the loop on the rewritten call and
                                            // continues from there.
                                            i = i - 2;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (min.owner.equals(INETADDRESS)) {
                        CLog.i(" ----------> InetAddress.");
                        // These are already static calls; only the owner changes, so name and
                        // descriptor must exist unchanged on SocketProcessor.
                        min.owner = "com/ixnodor/agent/app/mobile/socket/SocketProcessor";
                        min.setOpcode(INVOKESTATIC);
                    } else if (min.owner.equals(INETSOCKETADDRESS)) {
                        if (min.name.equals("<init>")) {
                            for (int j = (i - 1); j >= 0; j--) {
                                AbstractInsnNode ain1 = mn.instructions.get(j);
                                if (ain1 instanceof TypeInsnNode) {
                                    TypeInsnNode tin = (TypeInsnNode) ain1;
                                    if (tin.getOpcode() == Opcodes.NEW && tin.desc.equals(INETSOCKETADDRESS)) {
                                        if (ain1.getNext() instanceof InsnNode) {
                                            InsnNode in = (InsnNode) ain1.getNext();
                                            if (in.getOpcode() == Opcodes.DUP) {
                                                CLog.i(" ----------> InetSocketAddress <init>.");
                                                min.desc = min.desc.replace(")V", ")Ljava/net/InetSocketAddress;");
                                                min.owner = "com/ixnodor/agent/app/mobile/socket/SocketProcessor";
                                                min.name = "InetSocketAddress";
                                                min.setOpcode(INVOKESTATIC);
                                                mn.instructions.remove(ain1.getNext());
                                                mn.instructions.remove(ain1);
                                                // Same index correction as for Socket: the removed
                                                // NEW and DUP lay before i.
                                                i = i - 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (min.name.equals("createUnresolved")) {
                            CLog.i(" ----------> InetSocketAddress createUnresolved.");
                            min.owner = "com/ixnodor/agent/app/mobile/socket/SocketProcessor";
                            min.setOpcode(INVOKESTATIC);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Instance methods such as read or write get the receiver as a new first parameter, since the
     * receiver is already on the stack. For example, "read(Ljava/nio/ByteBuffer;)I" becomes
     * "(Ljava/nio/channels/SocketChannel;Ljava/nio/ByteBuffer;)I". The static open keeps its
     * descriptor.
     */
    public void insertSocketChannel(MethodInsnNode min) {
        if (!min.name.equals("open")) {
            String desc = min.desc;
            min.desc = desc.replace("(", "(Ljava/nio/channels/SocketChannel;");
        }
        min.owner = "com/ixnodor/agent/app/mobile/socket/NIOSocketProcessor";
        min.setOpcode(INVOKESTATIC);
    }
}
