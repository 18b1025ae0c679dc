package com.ixnodor.agent.core.intercept;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named set of methods (its matchers) and the arguments of its three stages: on enter, on
 * return and on submit (after the call, once the record is complete).
 */
public class InterceptDefinition {
    private final String name;
    private final List<IntecerptDefArg> enter = new ArrayList<IntecerptDefArg>();
    private final List<IntecerptDefArg> ret = new ArrayList<IntecerptDefArg>();
    private final List<IntecerptDefArg> submit = new ArrayList<IntecerptDefArg>();
    private final List<InterceptMatcher> matchers = new ArrayList<InterceptMatcher>();

    public InterceptDefinition(String name) {
        this.name = name;
    }

    public InterceptDefinition onEnter(IntecerptDefArg... args) {
        enter.addAll(Arrays.asList(args));
        return this;
    }

    public InterceptDefinition onReturn(IntecerptDefArg... args) {
        ret.addAll(Arrays.asList(args));
        return this;
    }

    public InterceptDefinition onSubmit(IntecerptDefArg... args) {
        submit.addAll(Arrays.asList(args));
        return this;
    }

    public InterceptDefinition include(InterceptMatcher... m) {
        matchers.addAll(Arrays.asList(m));
        return this;
    }

    public String getName() {
        return name;
    }

    public List<IntecerptDefArg> getEnter() {
        return enter;
    }

    public List<IntecerptDefArg> getReturn() {
        return ret;
    }

    public List<IntecerptDefArg> getSubmit() {
        return submit;
    }

    public List<InterceptMatcher> getMatchers() {
        return matchers;
    }

    /** Whether the record opened on enter is kept until the call ends. */
    public boolean hasExit() {
        return !ret.isEmpty() || !submit.isEmpty();
    }
}
