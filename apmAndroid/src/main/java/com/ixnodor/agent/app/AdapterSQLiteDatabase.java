/*
 * Redirects calls to a set of SQLiteDatabase query and write methods, in any class, to static
 * methods of an injector class. visitEnd runs intruSQLiteDatabaseOperations over each method once
 * the class is fully read, raises that method's stack limit according to how many calls were
 * rewritten, and forwards the tree to the wrapped visitor.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterSQLiteDatabase extends ClassNode implements Opcodes {
    private ClassVisitor cv;

    private URLClassLoader ucl;

    /**
     * Method names to intercept, with unused values. Matching checks only the name and the owner,
     * so every overload of these names is rewritten.
     */
    private static Map<String, Integer> sqliteMethods = new HashMap<>();

    private static List<String> descriptors = new ArrayList<>();

    private static final String mSQLiteDatabaseClass = "android.database.sqlite.SQLiteDatabase";

    static {
        sqliteMethods.put("execSQL", 1);
        sqliteMethods.put("query", 1);
        sqliteMethods.put("queryWithFactory", 1);
        sqliteMethods.put("rawQuery", 1);
        sqliteMethods.put("rawQueryWithFactory", 1);
        sqliteMethods.put("insert", 1);
        sqliteMethods.put("insertOrThrow", 1);
        sqliteMethods.put("insertWithOnConflict", 1);
        sqliteMethods.put("update", 1);
        sqliteMethods.put("updateWithOnConflict", 1);
        sqliteMethods.put("delete", 1);
        sqliteMethods.put("replace", 1);
        sqliteMethods.put("replaceOrThrow", 1);
    }

    public AdapterSQLiteDatabase(ClassVisitor cv, URLClassLoader ucl) {
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }

    @Override
    public void visitEnd() {
        int count = 0;
        for (MethodNode method : methods) {
            if ((count = intruSQLiteDatabaseOperations(method, ucl)) != 0) {
                // Four extra stack slots for each rewritten call: a method with two rewritten
                // calls gets eight more.
                method.maxStack += 4 * count;
            }
        }
        accept(cv);
    }

    public int intruSQLiteDatabaseOperations(MethodNode method, URLClassLoader ucl) {
        int modifiedNum = 0;
        final InsnList list = method.instructions;
        for (int i = 0; i < list.size(); i++) {
            final AbstractInsnNode ain = list.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode in = (MethodInsnNode) ain;
                String desc = in.desc;
                if (sqliteMethods.containsKey(in.name)) {
                    // Owners arrive in internal form with slashes and are converted to dotted form
                    // before the comparison. Calls whose owner is a subclass or any other class
                    // with the same method names are not matched.
                    if (in.owner.replace("/", ".").equals(mSQLiteDatabaseClass)) {
                        // Example: execSQL with descriptor (Ljava/lang/String;)V becomes a static
                        // call with descriptor
                        // (Landroid/database/sqlite/SQLiteDatabase;Ljava/lang/String;)V, and the
                        // database reference already on the stack fills that first parameter.
                        in.owner = "com/cloudwise/agent/app/mobile/g2/SQLiteDatabaseInjector";
                        in.setOpcode(INVOKESTATIC);
                        // Receiver becomes the first argument of the static injector call
                        in.desc = "(Landroid/database/sqlite/SQLiteDatabase" + desc.replace('(', ';');
                        modifiedNum++;
                    }
                }
            }
        }
        // The count of rewritten calls drives the stack increase in visitEnd; zero leaves maxStack
        // as it was.
        return modifiedNum;
    }

}
