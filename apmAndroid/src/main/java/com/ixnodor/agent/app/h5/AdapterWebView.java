/*
 * Rewrites an Android class during bytecode instrumentation so that platform and X5 WebView and
 * WebViewClient usage goes through replacement classes. The class is first read fully into this
 * ClassNode; visitEnd then redirects the superclass, inserts super calls into page callbacks,
 * patches method bodies and replays the result into the next ClassVisitor. superDelegate1 must run
 * before delegate, because its lookup keys on the old call owners that delegate later rewrites. A
 * static map, filled by init, describes the onPageStarted and onPageFinished super calls for each
 * client type.
 */
package com.ixnodor.agent.app.h5;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.FieldInsnNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.InsnNode;
import com.ixnodor.agent.deps.asm.tree.LdcInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.TypeInsnNode;
import com.ixnodor.agent.deps.asm.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;

public class AdapterWebView extends ClassNode implements Opcodes {

    /**
     * Next visitor in the chain; visitEnd replays the edited class into it, once, after all edits.
     */
    private ClassVisitor cv;
    private URLClassLoader ucl;

    /**
     * Names are in internal slash form, as ASM uses for owners, superclasses and type operands.
     */
    private static final String WEBVIEW = "android/webkit/WebView";
    private static final String WEBVIEWCLIENT = "android/webkit/WebViewClient";
    private static final String X5WEBVIEW = "com/tencent/smtt/sdk/WebView";
    private static final String X5WEBVIEWCLIENT = "com/tencent/smtt/sdk/WebViewClient";

    private static final String CW_WEBVIEW = "com/ixnodor/agent/app/mobile/delegate/CWWebView";
    private static final String CW_WEBVIEWCLIENT = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
    private static final String CW_X5WEBVIEW = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebView";
    private static final String CW_X5WEBVIEWCLIENT = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebViewClient";

    /**
     * Method descriptors of the page callbacks, used both for lookup and for the inserted super
     * calls.
     */
    private static final String WEBVIEWCLIENT_START_DESC = "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V";
    private static final String WEBVIEWCLIENT_FINISH_DESC = "(Landroid/webkit/WebView;Ljava/lang/String;)V";

    private static final String X5WEBVIEWCLIENT_START_DESC = "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V";
    private static final String X5WEBVIEWCLIENT_FINISH_DESC = "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V";

    /**
     * onPageStarted(WebView view, String url, Bitmap favicon)
     * onPageFinished(WebView view, String url)
     */
    private static HashMap<String, Item> maps = new HashMap<>();

    public AdapterWebView(ClassVisitor cv, URLClassLoader ucl) {
        // A ClassNode subclass has to pass the ASM API version to the superclass constructor.
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
        init();
    }

    /**
     * Keys are the method name joined to the original owner, such as
     * "onPageStartedandroid/webkit/WebViewClient". The map is static, so each construction puts
     * the same four entries again and overwrites the old ones.
     */
    private void init() {
        maps.put("onPageStartedandroid/webkit/WebViewClient", new Item("onPageStarted", WEBVIEWCLIENT, CW_WEBVIEWCLIENT, WEBVIEWCLIENT_START_DESC, true, 4));
        maps.put("onPageStartedcom/tencent/smtt/sdk/WebViewClient", new Item("onPageStarted", X5WEBVIEWCLIENT, CW_X5WEBVIEWCLIENT, X5WEBVIEWCLIENT_START_DESC, true, 4));

        maps.put("onPageFinishedandroid/webkit/WebViewClient", new Item("onPageFinished", WEBVIEWCLIENT, CW_WEBVIEWCLIENT, WEBVIEWCLIENT_FINISH_DESC, true, 3));
        maps.put("onPageFinishedcom/tencent/smtt/sdk/WebViewClient", new Item("onPageFinished", X5WEBVIEWCLIENT, CW_X5WEBVIEWCLIENT, X5WEBVIEWCLIENT_FINISH_DESC, true, 3));

    }

    @Override
    public void visitEnd() {

        // Platform and X5 SDK classes are forwarded unchanged, so nothing inside them is
        // redirected; the return keeps accept from running a second time.
        if (name.startsWith("android/") || name.startsWith("com/tencent/smtt/") || name.startsWith("com/tencent/tbs/video/interfaces/")) {
            this.accept(cv);
            return;
        }

        if (this.superName != null) {
            // Only a local copy is normalized to slash form for the comparisons; the field is
            // replaced only when one of the four types matches.
            String superName = this.superName.replace(".", "/");
            if (superName.equals(WEBVIEW)) {
                this.superName = CW_WEBVIEW;
            } else if (superName.equals(WEBVIEWCLIENT)) {
                this.superName = CW_WEBVIEWCLIENT;
                // This must run before the method loop below, because delegate later rewrites the
                // owners of X5 callback calls and superDelegate1 finds existing super calls by
                // their original owner.
                superDelegate1(WEBVIEWCLIENT);
            } else if (superName.equals(X5WEBVIEW)) {
                this.superName = CW_X5WEBVIEW;
            } else if (superName.equals(X5WEBVIEWCLIENT)) {
                this.superName = CW_X5WEBVIEWCLIENT;
                superDelegate1(X5WEBVIEWCLIENT);
            }
        }

        // jsbridge runs before delegate on each method, and only in classes whose name ends with
        // "BridgeWebViewClient".
        for (MethodNode mn : methods) {
            if (name.endsWith("BridgeWebViewClient")) {
                jsbridge(mn);
            }
            delegate(mn);
        }

        // This replays the edited tree into cv; any edit made after this point would not reach the
        // output.
        accept(cv);
    }

    /**
     * 转化JSBridge框架的关键部分
     */
    private void jsbridge(MethodNode mn) {
        for (int i = 0; i < mn.instructions.size(); i++) {
            AbstractInsnNode ain = mn.instructions.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                // The CHECKCAST goes directly after the call. The next loop
                // pass reaches the cast, which is not a method call, so it is not matched again.
                if (min.name.equals("getAnotherImpl") && min.getOpcode() == INVOKEVIRTUAL && min.desc.equals("()Landroid/webkit/WebViewClient;")) {
                    InsnList il = new InsnList();
                    il.add(new TypeInsnNode(Opcodes.CHECKCAST, WEBVIEWCLIENT));
                    // getPrevious().getNext() resolves back to the call node itself; the larger
                    // maxStack only adds headroom.
                    mn.instructions.insert(min.getPrevious().getNext(), il);
                    mn.maxStack += 2;
                }
            }
        }
    }

    private void delegate(MethodNode mn) {
        // Any exception ends the scan of this method; edits made before it stay, and the class is
        // still passed on by visitEnd.
        try {
            for (int i = 0; i < mn.instructions.size(); i++) {
                AbstractInsnNode ain = mn.instructions.get(i);
                if (ain instanceof MethodInsnNode) {
                    MethodInsnNode min = (MethodInsnNode) ain;
                    // The pattern is findViewById, then CHECKCAST to a WebView type, then a
                    // field instruction of that type. Three instructions go in between the cast and
                    // the field instruction. With i += 5 and the loop increment, scanning resumes
                    // just past the three matched and three inserted instructions.
                    if (min.name.equals("findViewById") && min.desc.equals("(I)Landroid/view/View;")) {
                        AbstractInsnNode ainNextOne = ain.getNext();
                        if (ainNextOne instanceof TypeInsnNode) {
                            TypeInsnNode tin = (TypeInsnNode) (ainNextOne);
                            if (tin.desc.equals(WEBVIEW) && tin.getOpcode() == CHECKCAST) {
                                AbstractInsnNode ainNextTwo = ainNextOne.getNext();
                                if (ainNextTwo instanceof FieldInsnNode) {
                                    FieldInsnNode fin = (FieldInsnNode) ainNextTwo;
                                    if (fin.desc.equals("Landroid/webkit/WebView;")) {
                                        // This passes a copy of the cast value and the name of
                                        // the class being transformed as the String argument.
                                        InsnList il = new InsnList();
                                        il.add(new InsnNode(DUP));
                                        il.add(addInsnList(0, fin, name, 0, false));
                                        mn.instructions.insert(ainNextOne, il);
                                        // maxStack is raised generously rather than by the exact
                                        // stack need of the inserted code.
                                        mn.maxStack += 8;

                                        i += 5;
                                    }
                                }
                            } else if (tin.desc.equals(X5WEBVIEW) && tin.getOpcode() == CHECKCAST) {
                                // Same pattern as above, for the X5 WebView cast and field type.
                                AbstractInsnNode ainNextTwo = ainNextOne.getNext();
                                if (ainNextTwo instanceof FieldInsnNode) {
                                    FieldInsnNode fin = (FieldInsnNode) ainNextTwo;
                                    if (fin.desc.equals("Lcom/tencent/smtt/sdk/WebView;")) {
                                        InsnList il = new InsnList();
                                        il.add(new InsnNode(DUP));
                                        il.add(addInsnList(0, fin, name, 0, true));
                                        mn.instructions.insert(ainNextOne, il);
                                        mn.maxStack += 8;

                                        i += 5;
                                    }
                                }
                            }
                        }
                    } else if (min.name.equals("setWebViewClient") && min.owner.equals(WEBVIEW)) {
                        // This walks back from the call to the nearest GETFIELD of WebView
                        // type. Type 1 selects the platform type and type 2 the X5 type.
                        FieldInsnNode fin = getFieldInsnNode(mn.instructions, i, 1);
                        if (fin != null) {
                            // After setWebViewClient returns, the inserted code reloads this.field
                            // and passes it with the class name. For a class com/example/Main with
                            // a field web this is ALOAD 0, GETFIELD com/example/Main.web, LDC
                            // "com/example/Main", INVOKESTATIC, with no net stack effect. i += 4
                            // together with the loop increment steps over the four inserted
                            // instructions.
                            InsnList il = addInsnList(2, fin, name, 0, false);
                            mn.instructions.insert(min, il);
                            mn.maxStack += 8;

                            i += 4;
                        }
                    } else if (min.name.equals("setWebViewClient") && min.owner.equals(X5WEBVIEW)) {
                        FieldInsnNode fin = getFieldInsnNode(mn.instructions, i, 2);
                        if (fin != null) {
                            InsnList il = addInsnList(2, fin, name, 0, true);
                            mn.instructions.insert(min, il);
                            mn.maxStack += 8;

                            i += 4;
                        }
                    } else if (min.name.equals("<init>") && min.owner.equals(WEBVIEW)) {
                        // Constructor calls are redirected to the replacement class; the matching
                        // NEW operand is rewritten in the TypeInsnNode branch below.
                        min.owner = CW_WEBVIEW;
                    } else if (min.name.equals("<init>") && min.owner.equals(X5WEBVIEW)) {
                        min.owner = CW_X5WEBVIEW;
                    } else if (min.name.equals("<init>") && min.owner.equals(WEBVIEWCLIENT)) {
                        min.owner = CW_WEBVIEWCLIENT;
                    } else if (min.name.equals("<init>") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        min.owner = CW_X5WEBVIEWCLIENT;
                    } else if (min.name.equals("onPageStarted") && min.owner.equals(WEBVIEWCLIENT)) {
                        if (name.endsWith("BridgeWebViewClient")) {
                        }
                    } else if (min.name.equals("onPageFinished") && min.owner.equals(WEBVIEWCLIENT)) {
                        if (name.endsWith("BridgeWebViewClient")) {
                        }
                    } else if (min.name.equals("onPageStarted") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        // Calls to the X5 client callbacks, including existing super calls, are
                        // moved to the replacement owner, which is now the superclass after
                        // visitEnd.
                        min.owner = CW_X5WEBVIEWCLIENT;
                    } else if (min.name.equals("onPageFinished") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        min.owner = CW_X5WEBVIEWCLIENT;
                    }
                } else if (ain instanceof TypeInsnNode) {
                    TypeInsnNode tin = (TypeInsnNode) ain;
                    // The type allocated by NEW must match the <init> owner rewritten above,
                    // or verification fails.
                    if (tin.getOpcode() == NEW && tin.desc.equals("android/webkit/WebView")) {
                        tin.desc = "com/ixnodor/agent/app/mobile/delegate/CWWebView";
                    } else if (tin.getOpcode() == NEW && tin.desc.equals("com/tencent/smtt/sdk/WebView")) {
                        tin.desc = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebView";
                    } else if (tin.getOpcode() == NEW && tin.desc.equals(WEBVIEWCLIENT)) {
                        tin.desc = CW_WEBVIEWCLIENT;
                    } else if (tin.getOpcode() == NEW && tin.desc.equals(X5WEBVIEWCLIENT)) {
                        tin.desc = CW_X5WEBVIEWCLIENT;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 生成调用 CWWebViewUtil.addJavascriptInterface(webView, 类名) 的指令
     */
    private InsnList addInsnList(int type, FieldInsnNode fin, String name, int var, boolean isX5) {
        // Type 0 pushes no receiver, so the caller must already have the WebView on the stack, as
        // the DUP in delegate does. Type 1 loads local slot var, and type 2 loads this.field from
        // fin. Any other type adds nothing. The static call then pops the WebView and the name.
        InsnList il = new InsnList();
        if (type == 1) {
            il.add(new VarInsnNode(ALOAD, var));
        } else if (type == 2) {
            il.add(new VarInsnNode(ALOAD, 0));
            il.add(new FieldInsnNode(Opcodes.GETFIELD, fin.owner, fin.name, fin.desc));
        }
        // The class name is passed in internal form with slashes, such as "com/example/Main".
        il.add(new LdcInsnNode(name));

        // The descriptor has to match the static type of the loaded WebView, so the X5 form is
        // used when isX5 is set.
        String desc = "(Landroid/webkit/WebView;Ljava/lang/String;)V";
        if (isX5) {
            desc = "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V";
        }
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/mobile/delegate/CWWebViewUtil", "addJavascriptInterface", desc));

        return il;
    }

    /**
     * Walks backward from index to the nearest GETFIELD whose type is the platform WebView (type
     * 1) or the X5 WebView (type 2). It returns null when index is out of range, the type is
     * neither value, or nothing matches. The loop stops at position 1, so position 0 is never
     * checked. An exception also yields null.
     */
    private FieldInsnNode getFieldInsnNode(InsnList ins, int index, int type) {
        try {
            if (ins.size() <= index) {
                return null;
            }
            for (int i = index; i > 0; i--) {
                AbstractInsnNode ain = ins.get(i);
                if (ain instanceof FieldInsnNode) {
                    FieldInsnNode fin = (FieldInsnNode) ain;
                    if (type == 1) {
                        if (fin.desc.equals("Landroid/webkit/WebView;") && fin.getOpcode() == GETFIELD) {
                            return fin;
                        }
                    } else if (type == 2) {
                        if (fin.desc.equals("Lcom/tencent/smtt/sdk/WebView;") && fin.getOpcode() == GETFIELD) {
                            return fin;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * For each method with this name that has no INVOKESPECIAL of the same name and
     * descriptor, a call passing slots 0, 1 and 2 is prepended.
     */
    private void superDelegate(String owner, String methodname, String desc) {
        boolean exist = false;
        for (MethodNode mn : methods) {
            // Methods are picked by name alone; the descriptor only decides whether a super call
            // already exists and what the inserted call looks like.
            if (mn.name.equals(methodname)) {
                boolean superMethodExist = false;
                for (int i = 0; i < mn.instructions.size(); i++) {
                    AbstractInsnNode ain = mn.instructions.get(i);
                    if (ain instanceof MethodInsnNode) {
                        MethodInsnNode min = (MethodInsnNode) ain;
                        if (min.name.equals(methodname) && min.desc.equals(desc) && min.getOpcode() == INVOKESPECIAL) {
                            superMethodExist = true;
                            break;
                        }
                    }
                }
                if (!superMethodExist) {
                    InsnList il = new InsnList();
                    // Slot 0 is this, and slots 1 and 2 hold the first two parameters when both
                    // take a single slot.
                    il.add(new VarInsnNode(ALOAD, 0));
                    il.add(new VarInsnNode(ALOAD, 1));
                    il.add(new VarInsnNode(ALOAD, 2));
                    il.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, methodname, desc));
                    // insert without an anchor puts the list at the very start of the method, so
                    // the super call runs before the existing body.
                    mn.instructions.insert(il);
                    mn.maxStack += 6;
                }
                exist = true;
            }
        }
    }

    /**
     * 对 onPageStarted / onPageFinished 方法：若方法中没有调用已登记的父类方法，
     * 则在方法开头插入对代理父类同名方法的 super 调用。
     *
     * onPageStarted(WebView view, String url, Bitmap favicon)
     * onPageFinished(WebView view, String url)
     */
    private void superDelegate1(String oldOwner) {
        // Only methods named onPageStarted or onPageFinished are considered; their descriptor is
        // not checked.
        for (MethodNode mn : methods) {
            if (!mn.name.equals("onPageStarted") && !mn.name.equals("onPageFinished")) {
                continue;
            }
            Item item = null;
            // The scan stops at the first call of any opcode whose name and owner form a map key.
            // For example, super.onPageFinished(view, url) compiles to INVOKESPECIAL
            // android/webkit/WebViewClient.onPageFinished and hits
            // "onPageFinishedandroid/webkit/WebViewClient", so nothing is inserted.
            for (int i = 0; i < mn.instructions.size(); i++) {
                AbstractInsnNode ain = mn.instructions.get(i);
                if (ain instanceof MethodInsnNode) {
                    MethodInsnNode min = (MethodInsnNode) ain;
                    item = maps.get(min.name + min.owner);
                    if (item != null) {
                        break;
                    }
                }
            }
            if (item == null) {
                // The key uses the original superclass passed in by visitEnd, so an X5 subclass
                // gets the X5 descriptor and the X5 replacement owner.
                item = maps.get(mn.name + oldOwner);
                if (item != null) {
                    InsnList il = new InsnList();
                    // Slots 0 to count-1 are loaded. For onPageStarted count is 4 (this, view,
                    // url, favicon), matching its three-parameter descriptor; onPageFinished loads
                    // 3. maxStack then grows by 8 or 6.
                    for (int i = 0; i < item.count; i++) {
                        il.add(new VarInsnNode(ALOAD, i));
                    }
                    il.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, item.newOwner, item.name, item.desc));
                    // The call is inserted at the method start, so the replacement superclass's
                    // callback runs before the subclass body.
                    mn.instructions.insert(il);
                    mn.maxStack += 2 * item.count;
                }
            }
        }
    }

    /**
     * One map entry: the callback name, its original and replacement owners, its descriptor and
     * the number of leading local slots that superDelegate1 loads for the inserted super call,
     * this included.
     */
    public class Item {
        String name;
        String oldOwner;
        String newOwner;
        String desc;

        boolean isAdd;
        int count;

        public Item(String name, String oldOwner, String newOwner, String desc, boolean isAdd, int count) {
            this.name = name;
            this.oldOwner = oldOwner;
            this.newOwner = newOwner;
            this.desc = desc;
            this.isAdd = isAdd;
            this.count = count;
        }
    }
}
