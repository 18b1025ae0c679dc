package com.ixnodor.agent.core.appname;

/**
 * Filter url-pattern matching as the servlet specification defines it: "/*" and "/" match every
 * path, "/prefix/*" the prefix and everything below it, "*.ext" the extension, anything else
 * only the exact path.
 */
public class MatchFiltersURLUtil {

    public static boolean matchFiltersURL(String urlPattern, String servletPath) {
        if (urlPattern == null || servletPath == null) {
            return false;
        }
        if (urlPattern.equals("/*") || urlPattern.equals("/") || urlPattern.equals(servletPath)) {
            return true;
        }
        if (urlPattern.endsWith("/*")) {
            String prefix = urlPattern.substring(0, urlPattern.length() - 2);
            return servletPath.equals(prefix) || servletPath.startsWith(prefix + "/");
        }
        if (urlPattern.startsWith("*.")) {
            return servletPath.endsWith(urlPattern.substring(1));
        }
        return false;
    }
}
