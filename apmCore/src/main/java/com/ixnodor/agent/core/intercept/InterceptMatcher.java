package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.core.util.TraceBlackWhiteListUtil;
import com.ixnodor.agent.deps.asm.Type;

import java.util.Arrays;
import java.util.Collection;

/**
 * Selects methods by class (or implemented interface / super class), method name pattern, access
 * flags, return type, argument types or a method annotation. Names are Java source names; a
 * method pattern may end in '*'; null means any. Matchers are equal by value.
 */
public class InterceptMatcher {
    private final int access;
    private final String className;
    private final String method;
    private final String returnType;
    private final String[] argTypes;
    private final boolean accurate;
    private final boolean byInterface;
    private final String annotation;
    private boolean trace;
    private int priority;
    private boolean noConstructors;
    private boolean noCommons;

    public InterceptMatcher(int access, String className, String method, String returnType, String[] argTypes,
                            boolean accurate, boolean byInterface, String annotation) {
        this.access = access;
        this.className = className;
        this.method = method;
        this.returnType = returnType;
        this.argTypes = argTypes == null ? new String[0] : argTypes;
        this.accurate = accurate;
        this.byInterface = byInterface;
        this.annotation = annotation;
    }

    public InterceptMatcher forTrace() {
        this.trace = true;
        return this;
    }

    public InterceptMatcher priority(int priority) {
        this.priority = priority;
        return this;
    }

    public InterceptMatcher noConstructors() {
        this.noConstructors = true;
        return this;
    }

    public InterceptMatcher noCommons() {
        this.noCommons = true;
        return this;
    }

    public boolean isForTrace() {
        return trace;
    }

    public String getClassName() {
        return className;
    }

    public String getClassMethod() {
        return className + "." + (method == null ? "*" : method);
    }

    /**
     * @param types the class's own dotted name followed by all its super classes and interfaces
     */
    public boolean matchClass(String name, Collection<String> types) {
        return className.equals(name) || byInterface && types != null && types.contains(className);
    }

    /**
     * @param desc        the method descriptor
     * @param annotations descriptors of the method's annotations
     */
    public boolean matchMethod(int methodAccess, String name, String desc, Collection<String> annotations) {
        boolean constructor = name.startsWith("<");
        if (constructor && (noConstructors || method == null || annotation != null) || "<clinit>".equals(name)) {
            return false;
        }
        if (noCommons && TraceBlackWhiteListUtil.COMMON_METHODS.contains(name)) {
            return false;
        }
        if (access != 0 && (methodAccess & access) == 0) {
            return false;
        }
        if (annotation != null) {
            return annotations != null && annotations.contains("L" + annotation.replace('.', '/') + ";");
        }
        if (method != null && !(method.endsWith("*") ? name.startsWith(method.substring(0, method.length() - 1)) : method.equals(name))) {
            return false;
        }
        Type type = Type.getMethodType(desc);
        if (returnType != null && !returnType.equals(type.getReturnType().getClassName())) {
            return false;
        }
        if (!accurate && argTypes.length == 0) {
            return true;
        }
        Type[] args = type.getArgumentTypes();
        if (args.length != argTypes.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (!argTypes[i].equals(args[i].getClassName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InterceptMatcher)) {
            return false;
        }
        InterceptMatcher m = (InterceptMatcher) o;
        return access == m.access && accurate == m.accurate && byInterface == m.byInterface && trace == m.trace
                && noConstructors == m.noConstructors && noCommons == m.noCommons && priority == m.priority
                && className.equals(m.className) && eq(method, m.method) && eq(returnType, m.returnType)
                && eq(annotation, m.annotation) && Arrays.equals(argTypes, m.argTypes);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{className, method, returnType, annotation, access}) * 31 + Arrays.hashCode(argTypes);
    }

    @Override
    public String toString() {
        return getClassMethod() + (argTypes.length > 0 ? Arrays.toString(argTypes) : "");
    }
}
