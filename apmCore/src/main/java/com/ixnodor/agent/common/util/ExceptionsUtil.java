package com.ixnodor.agent.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionsUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
