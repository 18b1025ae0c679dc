package com.ixnodor.agent.core.sqlplugin;

import com.ixnodor.agent.core.intercept.plugins.IPlugin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Remembers which loaded plugins collect a database of their own (their package names the
 * database), so that sql.trace.mode 2 (every database through the generic plugin) leaves the
 * driver classes of those plugins uninstrumented.
 */
public class DatabaseClassesFilter {
    private static final String[][] DATABASES = {{"mysql", "com.mysql."}};
    private static final Set<String> adaptedPackages = new CopyOnWriteArraySet<String>();

    public static void setDbPlugin(IPlugin plugin) {
        String name = plugin.getClass().getName();
        for (String[] db : DATABASES) {
            if (name.contains(".plugin." + db[0] + ".")) {
                adaptedPackages.add(db[1]);
            }
        }
    }

    public static boolean isFiltered(String className, int sqlTraceMode) {
        if (sqlTraceMode == 2) {
            for (String pkg : adaptedPackages) {
                if (className.startsWith(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }
}
