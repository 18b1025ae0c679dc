package com.ixnodor.agent.core.compare;

public interface ICompare {

    /**
     * 比较方法
     *
     * @param str 传入的字符串
     * @return boolean
     */
    public boolean compare(final String str);

    /**
     * Returns a builder so that composites can append child text directly.
     */
    public StringBuilder toStrBuilder();

}
