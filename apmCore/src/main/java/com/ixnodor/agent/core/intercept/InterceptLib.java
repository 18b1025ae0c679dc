package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.core.mbeans.MBeanServerRegistry;

import java.util.Arrays;
import java.util.Map;

/**
 * The interception library the plugins use: matchers, definitions, stage arguments and the
 * registration of definitions with the class transformer. Access masks are
 * java.lang.reflect.Modifier bits, 0 for any.
 */
public class InterceptLib {
    private final AgentClassTransformer transformer;

    public InterceptLib(AgentClassTransformer transformer, MBeanServerRegistry mbeanServerRegistry) {
        this.transformer = transformer;
    }

    /** Any method whose name fits the pattern, with any parameters. */
    public InterceptMatcher byMethod(String className, String methodPattern) {
        return new InterceptMatcher(0, className, methodPattern, null, null, false, false, null);
    }

    /** No argument types means any parameters. */
    public InterceptMatcher byMethod(int access, String className, String methodName, String returnType, String... argTypes) {
        return new InterceptMatcher(access, className, methodName, returnType, argTypes, false, false, null);
    }

    public InterceptMatcher byInterfaceAndMethod(int access, String interfaceName, String methodName, String returnType, String... argTypes) {
        return new InterceptMatcher(access, interfaceName, methodName, returnType, argTypes, false, true, null);
    }

    /** Exactly these parameters; none given means no parameters. */
    public InterceptMatcher byAccurateMethod(int access, String className, String methodName, String returnType, String... argTypes) {
        return new InterceptMatcher(access, className, methodName, returnType, argTypes, true, false, null);
    }

    public InterceptMatcher byAccurateInterfaceAndMethod(int access, String interfaceName, String methodName, String returnType, String... argTypes) {
        return new InterceptMatcher(access, interfaceName, methodName, returnType, argTypes, true, true, null);
    }

    public InterceptMatcher byMethodAnnotation(String className, String annotationName) {
        return new InterceptMatcher(0, className, null, null, null, false, false, annotationName);
    }

    public InterceptMatcher byInterfaceMethodAnnotation(String interfaceName, String annotationName) {
        return new InterceptMatcher(0, interfaceName, null, null, null, false, true, annotationName);
    }

    public InterceptDefinition instrument(String name) {
        return new InterceptDefinition(name);
    }

    public InterceptDefinition instance(String name) {
        return instrument(name);
    }

    /** Index 0 is the receiver of an instance method, else the first argument. */
    public IntecerptDefArg fetchArg(String key, int index) {
        return new FetchArg(key, index);
    }

    public IntecerptDefArg fetchRetVal(String key) {
        return new FetchArg(key, -1);
    }

    public IntecerptDefArg put(final String key, final Object value) {
        return new InterceptProcessor() {
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                rec.put(key, value);
                return rec;
            }
        };
    }

    public IntecerptDefArg strTime(final String key) {
        return new InterceptProcessor() {
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                rec.put(key, String.valueOf(System.currentTimeMillis()));
                return rec;
            }
        };
    }

    /** Runs the processors on the record; the enclosing chain goes on whatever they return. */
    public InterceptProcessor subchain(final InterceptProcessor... processors) {
        return new InterceptProcessor() {
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                DispatchingSubmitter.run(Arrays.<IntecerptDefArg>asList(processors), rec);
                return rec;
            }
        };
    }

    public void add(InterceptDefinition... definitions) {
        for (InterceptDefinition definition : definitions) {
            transformer.addDefinition(definition);
        }
    }

    public void remove(InterceptDefinition definition) {
        transformer.removeDefinition(definition);
    }

    /** A value taken from the call: argument {@code index}, or the return value when index is -1. */
    public static class FetchArg implements IntecerptDefArg {
        public final String key;
        public final int index;

        FetchArg(String key, int index) {
            this.key = key;
            this.index = index;
        }
    }
}
