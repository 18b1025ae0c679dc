/*
 * Collects a class as a tree and, at visitEnd, rewrites it before replaying it to the wrapped
 * visitor. If the direct superclass is android/webkit/WebViewClient, the superclass becomes
 * CWWebViewClient, and each override listed in desc2name gets a super call inserted at its start
 * unless it already makes one. Every method then has its WebViewClient references redirected. The
 * first matching HttpClient.execute or URL.openConnection call is turned into a static call on
 * HttpInjector. The hierarchy checks load classes through the static ucl, which the most recent
 * constructor sets for all instances.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.Type;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.TypeInsnNode;
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppClassAdapter2 extends ClassNode implements Opcodes {

    /**
     * Receives the rewritten class when visitEnd calls accept; nothing reaches it before then.
     */
    private ClassVisitor cv;
    private boolean deployMatched;
    private String mainActivityClass;
    private static final String callBefore = "(ZLjava/lang/Object;Ljava/lang/String;JLjava/util/List;Ljava/util/Map;Ljava/lang/String;ZZ)Lcom/ixnodor/agent/app/intercept/JoinPoint;";
    private static final String callAfter = "(Ljava/lang/Object;Lcom/ixnodor/agent/app/intercept/JoinPoint;JLjava/lang/Throwable;Z)V";
    private static final String wrapBefore = "(Lcom/ixnodor/agent/app/intercept/JoinPoint;)Ljava/lang/Object;";
    private static final String finishWrap = "(Lcom/ixnodor/agent/app/intercept/JoinPoint;)V";
    private static Method method_dontTransfor;
    /**
     * Static and overwritten by every constructor, so all instances share the loader of the newest
     * one; inheritFrom and isImplementationOf load classes through it.
     */
    private static URLClassLoader ucl;
    public boolean modified = false;

    public AppClassAdapter2(ClassVisitor cv, boolean deployMatched,
                            String mainActivityClass,
                            URLClassLoader ucl) {
        // ClassNode takes the ASM API level; ASM9 lets the tree hold the newest class-file
        // features.
        super(ASM9);
        this.cv = cv;
        this.deployMatched = deployMatched;
        this.mainActivityClass = mainActivityClass;
        AppClassAdapter2.ucl = ucl;
    }

    @Override
    public void visitEnd() {

        boolean interestedSubClass = false;
        // The original name is kept because the next lines overwrite superName, and
        // interestedMethod still needs to know the class was a WebViewClient subclass.
        String superNameOri = superName;
        if (superName != null && superName.equals("android/webkit/WebViewClient")) {
            this.superName = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
            interestedSubClass=true;
        }


        // Super-call insertion runs only for WebViewClient subclasses, while owner redirection and
        // the HTTP rewrite run on every method of every class.
        for (MethodNode mn : methods) {
            if(interestedSubClass) {
                interestedMethod(mn, superNameOri);
            } 
            delegate(mn);
            // The boolean result is ignored here; at most one call per method is rewritten.
            modifyExecuteMethodOfHttpClient(mn, this.name, mn.name, mn.instructions);
        }
        
        // Replays the modified tree into cv; without it the class would never be emitted
        // downstream.
        this.accept(cv);
    }



    /**
     * Keyed by method descriptor with the method name as value, so two names sharing one
     * descriptor cannot both be listed; the static block adds only onPageFinished.
     */
    static Map<String, String> desc2name = new HashMap<String, String>();
    static String d1 = "(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;";

    // inserts a call to the super implementation when the overriding method does not make one
    private void interestedMethod(MethodNode mn, String superNameOri) {

        // This method is only reached when superNameOri is WebViewClient, so k always ends up as
        // CWWebViewClient, matching the superclass swapped in visitEnd.
        String k = superNameOri;
        if (superNameOri.equals("android/webkit/WebViewClient")) {
            k = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
        }
        for (Map.Entry<String, String> e : desc2name.entrySet()) {
            String name = e.getValue();
            String desc = e.getKey();
            if (desc.equals(mn.desc) && name.equals(mn.name)) {
                // Any call with the same name and descriptor counts, whatever its owner or opcode,
                // so an onPageFinished call on another object also suppresses the insertion.
                boolean superCalled = superCalled(mn.instructions, name, desc);
                if (superCalled) {
                    continue;
                } else {
                    InsnList il2 = new InsnList();
                    // The receiver goes in slot 0, then arguments in slots 1 to n with ALOAD. For
                    // onPageFinished (WebView, String) this loads slots 0, 1 and 2, both arguments
                    // being single-slot references.
                    Type[] ts = Type.getArgumentTypes(desc);
                    il2.add(new VarInsnNode(ALOAD, 0));
                    for (int i = 1; i <= ts.length; i++) {
                        il2.add(new VarInsnNode(ALOAD, i));
                    }
                    il2.add(new MethodInsnNode(INVOKESPECIAL, k, name, desc));
                    // insert with no anchor puts the sequence ahead of all existing instructions,
                    // so the super call runs first.
                    mn.instructions.insert(il2);
                    // Four extra stack slots cover the receiver plus arguments pushed above;
                    // onPageFinished needs three.
                    mn.maxStack += 4;
                }
            }
        }
    }

    private boolean superCalled(InsnList il, String name, String desc) {
        // if a call with the same name and descriptor is found,
        // return true;
        boolean rtn = false;
        for (int i = 0; i < il.size(); i++) {
            AbstractInsnNode ain = il.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                if (min.name.equals(name) && min.desc.equals(desc)) {
                    return true;
                }
            }
        }
        return rtn;
    }

    /**
     * MethodInsnNode covers super calls and constructor calls such as the subclass's call to the
     * WebViewClient constructor, keeping it consistent with the new superclass; TypeInsnNode
     * covers NEW, CHECKCAST, INSTANCEOF and ANEWARRAY operands.
     */
    private void delegate(MethodNode mn) {
        // change the target to our delegation.
        for (int i = 0; i < mn.instructions.size(); i++) {
            AbstractInsnNode ain = mn.instructions.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                if (min.owner.equals("android/webkit/WebViewClient")) {
                    min.owner = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
                }
            } else if (ain instanceof TypeInsnNode) {
                TypeInsnNode tin = (TypeInsnNode) ain;
                if (tin.desc.equals("android/webkit/WebViewClient")) {
                    tin.desc = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
                }
            }
        }
    }

    /**
     * name is in internal slash form and is converted to a dotted binary name; base must already
     * be dotted, as Class.getName returns. A loading failure is printed and treated as false.
     */
    private static boolean inheritFrom(String name, String base) {
        Class _c = null;
        try {
            _c = ucl.loadClass(name.replace('/', '.'));
            return inheritFrom_(base, _c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true for classes to leave alone: deprecated-flagged ones (access at or above
     * ACC_DEPRECATED), plain public interfaces, annotations and public final enums matched by
     * exact flag sums, classes whose only interface is Serializable, and names containing the
     * javassist marker after the first character.
     */
    private boolean ignoreClassByDefault(String name) {
        if (access < ACC_DEPRECATED
                // public interface
                && access != ACC_PUBLIC + ACC_INTERFACE + ACC_ABSTRACT
                // annotation
                && access != ACC_PUBLIC + ACC_INTERFACE + ACC_ABSTRACT + ACC_ANNOTATION
                // enum
                && access != ACC_PUBLIC + ACC_FINAL + ACC_SUPER + ACC_ENUM) {
            if (this.interfaces.size() == 1
                    && this.interfaces.contains("java/io/Serializable")) {
                return true;
            }

            if (name.indexOf("_$$_javassist_") > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    @SuppressWarnings({"unused", "rawtypes"})
    private static boolean inheritFrom_(String base, Class c) {
        if (c.getName().equals(base)) {
            return true;
        }
        Class s = c.getSuperclass();
        if (s == null) {
            return false;
        }
        return inheritFrom_(base, s);
    }


    @SuppressWarnings("rawtypes")
    private static boolean isImplementationOf(String interfaceName,
                                              String asmClassName) {
        try {
            String cname = asmClassName.replace('/', '.');
            Class c = ucl.loadClass(cname);
            return isImplementationOf_(interfaceName, c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    private static boolean isImplementationOf_(String interfaceName, Class c) {
        try {
            if (c == null) {
                return false;
            }
            if (c.getName().equals(interfaceName)) {
                return true;
            }
            Class[] is = c.getInterfaces();
            for (Class i : is) {
                if (i.getName().equals(interfaceName)) {
                    return true;
                }
                if (inheritFrom_(interfaceName, i)) {
                    return true;
                }
            }
            return isImplementationOf_(interfaceName, c.getSuperclass());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * d1 to d8 are the descriptors of the eight HttpClient.execute overloads; only calls with one
     * of these exact descriptors are redirected.
     */
    static String d2 = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";
    static String d3 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/HttpResponse;";
    static String d4 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";
    static String d5 = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;";
    static String d6 = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;";
    static String d7 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;";
    static String d8 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;";

    static List<String> executes = new ArrayList<String>();

    static {
        desc2name.put("(Landroid/webkit/WebView;Ljava/lang/String;)V", "onPageFinished");
        executes.add(d1);
        executes.add(d2);
        executes.add(d3);
        executes.add(d4);
        executes.add(d5);
        executes.add(d6);
        executes.add(d7);
        executes.add(d8);
    }

    /**
     * Scans instructions in order and stops at the first rewritten call, returning true; any later
     * matching calls in the same method stay unchanged.
     */
    public static boolean modifyExecuteMethodOfHttpClient(MethodNode mn,
                                                          String motherClassName, String motherMethodName, InsnList list) {
        boolean rtn = false;
        boolean gotUrl = false;
        boolean gotUrlOkHttp = false;

        for (int i = 0; i < list.size(); i++) {
            AbstractInsnNode ain = list.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                String owner = min.owner;
                String desc = min.desc;
                // The owner must load through ucl and implement HttpClient anywhere up its
                // superclass chain.
                if (min.name.equals("execute")
                        && isImplementationOf(
                        "org.apache.http.client.HttpClient", owner)) {
                    for (String e : executes) {
                        if (e.equals(desc)) {
                            // The instance call becomes static, with the receiver as a new first
                            // parameter. For d1 the descriptor becomes
                            // "(Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;",
                            // because '(' turns into the ';' that closes the prepended type.
                            min.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
                            min.setOpcode(INVOKESTATIC);// opcode
                            min.desc = "(Lorg/apache/http/client/HttpClient"
                                    + desc.replace('(', ';');
                            return true;// modified
                        }
                    }
                } else if (min.name.equals("openConnection")
                        && inheritFrom(owner, "java.net.URL")) {
                    min.owner = "com/cloudwise/agent/app/mobile/g2/HttpInjector";
                    min.setOpcode(INVOKESTATIC);// opcode
                    // openConnection() becomes "(Ljava/net/URL;)Ljava/net/URLConnection;".
                    // openConnection(Proxy) becomes
                    // "(Ljava/net/URL;Ljava/net/Proxy;)Ljava/net/URLConnection;" and is renamed
                    // openConnectionWithProxy, since its descriptor contains "Proxy".
                    min.desc = "(Ljava/net/URL" + desc.replace('(', ';');
                    if (min.desc.indexOf("Proxy") >= 0) {
                        min.name = "openConnectionWithProxy";
                    }
                    gotUrl = true;
                    return true;
                } else if (min.name.equals("open")
                        && inheritFrom("com/squareup/okhttp/OkHttpClient",
                        owner)) {
                }
            }
        }
        // Reached when no call matched, leaving the list untouched.
        return false;
    }
}
