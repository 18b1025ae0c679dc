/*
 * Rewrites OkHttp and Retrofit call sites so that request creation and some internal calls go
 * through static injector classes. visitEnd runs once the whole class has been read. It first
 * applies instruOkhttp to every method, then patches callEnqueue in subclasses of
 * okhttp3/internal/Internal, then retargets the newCall calls inside two Retrofit methods, and
 * finally lets instruWebSocket wrap the Call argument of two internal helpers. Most rewrites turn
 * an instance or interface call into a static call whose first parameter is the former receiver,
 * so the operand stack at the call site stays the same. The modified tree is then forwarded to the
 * wrapped visitor.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.TypeInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;

public class AdapterOkhttp extends ClassNode implements Opcodes {
    private ClassVisitor cv;

    private URLClassLoader ucl;

    /**
     * Keys are method name, owner and descriptor joined with no separator; the values are unused
     * and the map acts as a set.
     */
    private static HashMap<String, String> map = new HashMap<String, String>();

    private static String OKHTTP_OWNER = "com/squareup/okhttp/OkHttpClient";

    private static String OKHTTP3_OWNER = "okhttp3/OkHttpClient";

    private static String OKHTTP_FACTORY_OWNER = "okhttp3/Call$Factory";

    // owner
    private static String IXNODOR_OWNER = "com/ixnodor/agent/app/mobile/okhttp/OkhttpInjector";

    /**
     * Static target for both the OkHttp 3 client rewrite and the Call.Factory rewrite.
     */
    private static String IXNODOR_OWNER3 = "com/cloudwise/agent/app/mobile/okhttp3/Okhttp3Injector";

    // desc
    private static String IXNODOR_DESC = "(Lcom/squareup/okhttp/OkHttpClient;Lcom/squareup/okhttp/Request;)Lcom/squareup/okhttp/Call;";

    private static String IXNODOR_DESC3 = "(Lokhttp3/OkHttpClient;Lokhttp3/Request;)Lokhttp3/Call;";

    private static String IXNODOR_DESC_FACTORY = "(Lokhttp3/Call$Factory;Lokhttp3/Request;)Lokhttp3/Call;";

    static {

        // Okhttp2
        map.put("newCallcom/squareup/okhttp/OkHttpClient(Lcom/squareup/okhttp/Request;)Lcom/squareup/okhttp/Call;", "");
        // Okhttp3
        map.put("newCallokhttp3/OkHttpClient(Lokhttp3/Request;)Lokhttp3/Call;", "");
        // Okhttp Factory
        map.put("newCallokhttp3/Call$Factory(Lokhttp3/Request;)Lokhttp3/Call;", "");
    }

    public AdapterOkhttp(ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }

    @Override
    public void visitEnd() {
        LogUtils.ILog("Okhttp Class Name : ----------> " + name);
        for (MethodNode method : methods) {
            LogUtils.ILog("Okhttp Method Name : ----------> " + method.name);
            instruOkhttp(method);
        }
        // Only the callEnqueue(Call, Callback, boolean) method in a subclass of
        // okhttp3/internal/Internal is passed to instruInternal.
        if (superName.equals("okhttp3/internal/Internal")) {
            for (MethodNode method : methods) {
                if (method.name.equals("callEnqueue") && method.desc.equals("(Lokhttp3/Call;Lokhttp3/Callback;Z)V")) {
                    instruInternal(method);
                }
            }
        }
        // Inside Retrofit's OkHttpCall.createRawCall, the interface call
        // Call.Factory.newCall(Request) becomes a static injector call that takes the factory
        // first. itf is cleared because the new target is a class method rather than an interface
        // one.
        if (name.equals("retrofit2/OkHttpCall")) {
            for (MethodNode method : methods) {
                if (method.name.equals("createRawCall")) {
                    for (int i = 0; i < method.instructions.size(); i++) {
                        final AbstractInsnNode insn = method.instructions.get(i);
                        if (insn instanceof MethodInsnNode) {
                            MethodInsnNode methodInsn = (MethodInsnNode) insn;
                            if (methodInsn.owner.equals("okhttp3/Call$Factory") && methodInsn.name.equals("newCall")
                                    && methodInsn.desc.equals("(Lokhttp3/Request;)Lokhttp3/Call;")) {
                                methodInsn.owner = "com/cloudwise/agent/app/mobile/okhttp3/Okhttp3Injector";
                                methodInsn.setOpcode(INVOKESTATIC);
                                methodInsn.desc = "(Lokhttp3/Call$Factory;Lokhttp3/Request;)Lokhttp3/Call;";
                                methodInsn.itf = false;
                            }
                        }
                    }
                }
            }
        } else if (name.equals("retrofit2/ServiceMethod")) {
            for (MethodNode method : methods) {
                if (method.name.equals("toCall")) {
                    for (int i = 0; i < method.instructions.size(); i++) {
                        final AbstractInsnNode insn = method.instructions.get(i);
                        if (insn instanceof MethodInsnNode) {
                            MethodInsnNode methodInsn = (MethodInsnNode) insn;
                            if (methodInsn.owner.equals("okhttp3/Call$Factory") && methodInsn.name.equals("newCall")
                                    && methodInsn.desc.equals("(Lokhttp3/Request;)Lokhttp3/Call;")) {
                                methodInsn.owner = "com/cloudwise/agent/app/mobile/okhttp3/Okhttp3Injector";
                                methodInsn.setOpcode(INVOKESTATIC);
                                methodInsn.desc = "(Lokhttp3/Call$Factory;Lokhttp3/Request;)Lokhttp3/Call;";
                                methodInsn.itf = false;
                            }
                        }
                    }
                }
            }
        }
        // Runs last, on every method, after all the other rewrites have been applied.
        for (MethodNode method : methods) {
            instruWebSocket(method);
        }

        accept(cv);
    }

    /**
     * Walks every call instruction in the method. A call whose name, owner and descriptor match a
     * map key becomes a static injector call, chosen by owner, and OkUrlFactory.open(URL) calls
     * from either OkHttp line are retargeted the same way.
     */
    public boolean instruOkhttp(MethodNode method) {
        boolean changed = false;
        for (int i = 0; i < method.instructions.size(); i++) {
            final AbstractInsnNode insn = method.instructions.get(i);
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode methodInsn = (MethodInsnNode) insn;
                LogUtils.ILog("Okhttp MethodInsnNode : ----------> " + methodInsn.owner + " ----- " + methodInsn.name + " ----- " + methodInsn.desc);

                if (map.containsKey(methodInsn.name + methodInsn.owner + methodInsn.desc)) {
                    // Okhttp2
                    if (methodInsn.owner.equals(OKHTTP_OWNER)) {
                        LogUtils.ILog(" ----------> Okhttp2.");
                        methodInsn.owner = IXNODOR_OWNER;
                        methodInsn.setOpcode(INVOKESTATIC);
                        methodInsn.desc = IXNODOR_DESC;
                    }
                    // Okhttp3
                    else if (methodInsn.owner.equals(OKHTTP3_OWNER)) {
                        LogUtils.ILog(" ----------> Okhttp3.");
                        methodInsn.owner = IXNODOR_OWNER3;
                        methodInsn.setOpcode(INVOKESTATIC);
                        methodInsn.desc = IXNODOR_DESC3;
                    }
                    // Factory
                    else if (methodInsn.owner.equals(OKHTTP_FACTORY_OWNER)) {
                        LogUtils.ILog(" ----------> Glide-Okhttp3.");
                        methodInsn.owner = IXNODOR_OWNER3;
                        methodInsn.setOpcode(INVOKESTATIC);
                        methodInsn.desc = IXNODOR_DESC_FACTORY;
                        methodInsn.itf = false;
                    }
                } else if (methodInsn.name.equals("open") && methodInsn.desc.equals("(Ljava/net/URL;)Ljava/net/HttpURLConnection;")) {
                    if (methodInsn.owner.equals("com/squareup/okhttp/OkUrlFactory")) {
                        LogUtils.ILog(" ----------> Okhttp2 OkUrlFactory.");
                        methodInsn.owner = "com/ixnodor/agent/app/mobile/okhttp/OkhttpInjector";
                        methodInsn.setOpcode(INVOKESTATIC);
                        String newDesc = methodInsn.desc;
                        // Prepends the factory type: (Ljava/net/URL;)Ljava/net/HttpURLConnection;
                        // becomes
                        // (Lcom/squareup/okhttp/OkUrlFactory;Ljava/net/URL;)Ljava/net/HttpURLConnection;
                        // once the opening parenthesis is replaced by a semicolon.
                        newDesc = "(Lcom/squareup/okhttp/OkUrlFactory" + newDesc.replace("(", ";");
                        methodInsn.desc = newDesc;
                    } else if (methodInsn.owner.equals("okhttp3/OkUrlFactory")) {
                        LogUtils.ILog(" ----------> Okhttp3 OkUrlFactory.");
                        methodInsn.owner = "com/cloudwise/agent/app/mobile/okhttp3/Okhttp3Injector";
                        methodInsn.setOpcode(INVOKESTATIC);
                        String newDesc = methodInsn.desc;
                        // Same construction with okhttp3/OkUrlFactory as the prepended first
                        // parameter.
                        newDesc = "(Lokhttp3/OkUrlFactory" + newDesc.replace("(", ";");
                        methodInsn.desc = newDesc;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Replaces okhttp3/RealCall with the injector's call class both in CHECKCAST instructions and
     * as the owner of enqueue calls, so the cast value matches the call owner. The enqueue
     * descriptor is kept, so the replacement class has to provide enqueue with the same signature
     * for the call to link.
     */
    public boolean instruInternal(MethodNode method) {
        boolean changed = false;
        for (int i = 0; i < method.instructions.size(); i++) {
            final AbstractInsnNode insn = method.instructions.get(i);
            if (insn instanceof TypeInsnNode) {
                TypeInsnNode typeInsn = (TypeInsnNode) insn;
                if (typeInsn.getOpcode() == CHECKCAST && typeInsn.desc.equals("okhttp3/RealCall")) {
                    typeInsn.desc = "com/cloudwise/agent/app/mobile/okhttp3/CloudwiseCall3";
                }
            }
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode methodInsn = (MethodInsnNode) insn;
                if (methodInsn.name.equals("enqueue") && methodInsn.owner.equals("okhttp3/RealCall")) {
                    methodInsn.owner = "com/cloudwise/agent/app/mobile/okhttp3/CloudwiseCall3";
                }
            }
        }
        return changed;
    }

    /**
     * Before each call to setCallWebSocket(Call), or to either callEngineGetStreamAllocation(Call)
     * variant, inserts Okhttp3Injector.getCall. That call takes the Call on top of the stack and
     * leaves a Call in its place, so the helper receives whatever getCall returns.
     */
    public boolean instruWebSocket(MethodNode method) {
        boolean changed = false;
        for (int i = 0; i < method.instructions.size(); i++) {
            final AbstractInsnNode insn = method.instructions.get(i);
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode methodInsn = (MethodInsnNode) insn;
                if (methodInsn.name.equals("setCallWebSocket") && methodInsn.desc.equals("(Lokhttp3/Call;)V")
                        || methodInsn.name.equals("callEngineGetStreamAllocation")
                        && methodInsn.desc.equals("(Lokhttp3/Call;)Lokhttp3/internal/connection/StreamAllocation;")
                        || methodInsn.name.equals("callEngineGetStreamAllocation")
                        && methodInsn.desc.equals("(Lokhttp3/Call;)Lokhttp3/internal/http/StreamAllocation;")) {
                    LogUtils.ILog(" ----------> Okhttp3-" + methodInsn.name);

                    InsnList getCallInsns = new InsnList();

                    getCallInsns.add(new MethodInsnNode(INVOKESTATIC, "com/cloudwise/agent/app/mobile/okhttp3/Okhttp3Injector", "getCall",
                            "(Lokhttp3/Call;)Lokhttp3/Call;", false));

                    // Inserting after the previous node places getCall directly before the matched
                    // call, where its Call argument is on top of the stack.
                    method.instructions.insert(insn.getPrevious(), getCallInsns);

                    // After the insertion, index i holds getCall and i+1 holds the matched call.
                    // Stepping over it here stops the next iteration from matching the same call
                    // again and inserting without end.
                    i++;
                    // Adds two slots of stack headroom for each insertion.
                    method.maxStack += 2;

                }
            }
        }
        return changed;
    }
}
