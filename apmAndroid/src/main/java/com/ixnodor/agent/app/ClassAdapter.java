/*
 * Passes every class event unchanged to the wrapped visitor cv, so subclasses override only the
 * events they alter. Events not overridden here, such as nest attributes, are forwarded by the
 * ClassVisitor base class. The int constructor leaves cv null, so these forwarding methods need a
 * delegate from the other constructor.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.AnnotationVisitor;
import com.ixnodor.agent.deps.asm.Attribute;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.FieldVisitor;
import com.ixnodor.agent.deps.asm.MethodVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;

public class ClassAdapter extends ClassVisitor {

    /**
     * No delegate is set; a subclass using this must supply its own handling or a delegate.
     */
    public ClassAdapter(final int api) {
        super(api);
    }


    /**
     * Always at the ASM9 API level, whatever level the wrapped visitor uses, so classes of JDK 11+
     * (nest attributes) pass.
     */
    public ClassAdapter(final ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }


    public void visit(
            final int version,
            final int access,
            final String name,
            final String signature,
            final String superName,
            final String[] interfaces) {
        // The class header, with name, superclass and interfaces, reaches the delegate unchanged.
        cv.visit(version, access, name, signature, superName, interfaces);
    }

    public void visitSource(final String file, final String debug) {
        cv.visitSource(file, debug);
    }

    public void visitOuterClass(
            final String owner,
            final String name,
            final String desc) {
        cv.visitOuterClass(owner, name, desc);
    }

    public AnnotationVisitor visitAnnotation(
            final String desc,
            final boolean visible) {
        // Returning the delegate's visitor streams annotation contents straight through; if the
        // delegate returns null, they are dropped.
        return cv.visitAnnotation(desc, visible);
    }

    public void visitAttribute(final Attribute attr) {
        cv.visitAttribute(attr);
    }

    public void visitInnerClass(
            final String name,
            final String outerName,
            final String innerName,
            final int access) {
        cv.visitInnerClass(name, outerName, innerName, access);
    }

    public FieldVisitor visitField(
            final int access,
            final String name,
            final String desc,
            final String signature,
            final Object value) {
        // Fields and method bodies stream directly into the delegate's visitors; a subclass wraps
        // the returned visitor to alter them.
        return cv.visitField(access, name, desc, signature, value);
    }

    public MethodVisitor visitMethod(
            final int access,
            final String name,
            final String desc,
            final String signature,
            final String[] exceptions) {
        return cv.visitMethod(access, name, desc, signature, exceptions);
    }

    public void visitEnd() {
        // Ends the class at the delegate, after which it accepts no further events.
        cv.visitEnd();
    }
}
