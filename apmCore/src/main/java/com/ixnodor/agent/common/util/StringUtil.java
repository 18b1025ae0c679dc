package com.ixnodor.agent.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null, empty and whitespace-only input all count as blank.
     */
    public static boolean isBlank(String str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static String[] split(String str, char separator) {
        return split(str, String.valueOf(separator));
    }

    /**
     * Splits at every character of separatorChars, so split("a.b", "\\.") and split("a.b", ".")
     * both give [a, b]. Empty pieces are dropped; null input gives an empty array.
     */
    public static String[] split(String str, String separatorChars) {
        List<String> list = splitReturnList(str, separatorChars);
        return list.toArray(new String[list.size()]);
    }

    public static List<String> splitReturnList(String str, char separator) {
        return splitReturnList(str, String.valueOf(separator));
    }

    private static List<String> splitReturnList(String str, String separatorChars) {
        List<String> result = new ArrayList<String>();
        if (str == null) {
            return result;
        }
        int start = 0;
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || separatorChars.indexOf(str.charAt(i)) >= 0) {
                if (i > start) {
                    result.add(str.substring(start, i));
                }
                start = i + 1;
            }
        }
        return result;
    }

    /**
     * Removes one trailing suffix, e.g. the "/" that ends a domain.
     */
    public static String removeEndSplit(String str, String suffix) {
        if (str != null && suffix != null && str.endsWith(suffix)) {
            return str.substring(0, str.length() - suffix.length());
        }
        return str;
    }

    /**
     * Removes every whitespace character.
     */
    public static String replaceBlank(String str) {
        return str == null ? null : str.replaceAll("\\s", "");
    }

    public static String arrayToString(String[] array, char separator) {
        StringBuilder sb = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    public static String MD5(String str) {
        return MD5Util.getMD5String(str);
    }
}
