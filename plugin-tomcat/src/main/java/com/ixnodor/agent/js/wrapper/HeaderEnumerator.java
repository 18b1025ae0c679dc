package com.ixnodor.agent.js.wrapper;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Header names or values of JsInjectReqWrapper, handed out as the Enumeration the servlet API asks for.
 */
public class HeaderEnumerator<T> implements Enumeration<T> {
    private final Iterator<T> iterator;

    public HeaderEnumerator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public T nextElement() {
        return iterator.next();
    }
}
