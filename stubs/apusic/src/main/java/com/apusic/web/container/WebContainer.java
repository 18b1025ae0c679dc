package com.apusic.web.container;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * STAND-IN, not Apusic: the Apusic application server cannot be had, and its plugin instruments only
 * this class's invoke, with the parameter types below. This plain stand-in takes the request and
 * returns; it serves nothing.
 */
public class WebContainer {

    public void invoke(String first, String second, ServletRequest request, ServletResponse response,
                       String third, String fourth, Boolean flag) {
    }
}
