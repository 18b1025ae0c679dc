/*
 * Mutable boolean holder, false unless set otherwise, that can be built from a boolean or a string
 * and flipped or set in place.
 */
package com.ixnodor.agent.spy;

public class SkipFlag {
    private boolean skip = false;

    public SkipFlag() {
        this.skip = false;
    }

    public SkipFlag(boolean value) {
        this.skip = value;
    }

    /**
     * For example, "TRUE" gives true, while null or "yes" gives false.
     */
    public SkipFlag(String s) {
        this.skip = s != null && s.equalsIgnoreCase("true") ? true : false;
    }

    public void exchangeValue() {
        this.skip = !this.skip;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }
}
