/*
 * Abstract factory that wraps a given visitor in a ClassAdapter, carrying a retransformOkay flag
 * fixed at construction that defaults to false.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;

public abstract class ClassVisitorFactory {

    private final boolean retransformOkay;

    public ClassVisitorFactory(final boolean retransformOkay) {
        this.retransformOkay = retransformOkay;
    }

    public ClassVisitorFactory() {
        this.retransformOkay = false;
    }

    public boolean isRetransformOkay() {
        return retransformOkay;
    }

    public abstract ClassAdapter create(final ClassVisitor cv);

}
