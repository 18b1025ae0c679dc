package com.ixnodor.agent.app.http;

import com.ixnodor.agent.app.InstruHelper;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;

import java.net.URLClassLoader;

/**
 * The HTTP pass: collects the class as a tree, redirects the Apache HttpClient and URL
 * connection calls of every method (InstruHelper.instruHttp), then passes the class on to cv.
 */
public class AdapterHttp extends ClassNode implements Opcodes {

    private ClassVisitor cv;
    private URLClassLoader ucl;

    public AdapterHttp(ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }

    @Override
    public void visitEnd() {
        for (MethodNode mn : this.methods) {
            InstruHelper.instruHttp(mn, this.ucl);
        }
        accept(this.cv);
    }
}
