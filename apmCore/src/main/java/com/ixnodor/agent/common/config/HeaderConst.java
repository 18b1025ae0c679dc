/*
 * Names used by the SDK header protocol, the ":" separator between parts, and the set of accepted
 * source-language tags. TYPE_FROM lists the tags and TYPE_FROM_ARRAY fixes their order. A static
 * block loads them into a lookup map once, when the class loads, so hasTypeFrom can test a tag in
 * constant time.
 */
package com.ixnodor.agent.common.config;

import java.util.HashMap;

/**
 * @Description: sdk协议
 * @ClassName: HeaderConst
*/
public class HeaderConst {

    public static final String IXNODOR = "IXNODOR";
    public static final String IXNODOR_SN = "IXNODOR_SN";
    public static final String IXNODOR_SPORT = "IXNODOR_SPORT";
    public static final String JSENVADD = "JSENVADD";
    public static final String JS = "JS";
    public static final String JS_INJECT_POSITION = "JSINJECTPOSITION";
    public static final String SPLIT = ":";

    public class TYPE_FROM {
        public static final String SDK = "SDK";
        public static final String JAVA = "JAVA";
        public static final String PHP = "PHP";
        public static final String NET = "DOTNET";
        public static final String NODEJS = "NODEJS";
        public static final String PYTHON = "PYTHON";
        public static final String GO = "GO";
        public static final String C = "C";
    }

    private static final String[] TYPE_FROM_ARRAY = {TYPE_FROM.SDK,
            TYPE_FROM.JAVA,
            TYPE_FROM.PHP,
            TYPE_FROM.NET,
            TYPE_FROM.NODEJS,
            TYPE_FROM.PYTHON,
            TYPE_FROM.GO,
            TYPE_FROM.C};

    /**
     * Maps each tag to its position in TYPE_FROM_ARRAY, for example JAVA to 1 and C to 7; only the
     * keys are read in this class.
     */
    private static HashMap<String, Integer> type_from_map = new HashMap<>();

    static {
        for (int i = 0; i < TYPE_FROM_ARRAY.length; i++) {
            type_from_map.put(TYPE_FROM_ARRAY[i], i);
        }
    }

    /**
     * Exact, case-sensitive membership test: "JAVA" passes, while "java" and null do not.
     */
    public static boolean hasTypeFrom(String type) {
        return type_from_map.containsKey(type);
    }
}
