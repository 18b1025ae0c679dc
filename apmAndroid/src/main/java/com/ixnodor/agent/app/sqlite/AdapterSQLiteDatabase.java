/*
 * Redirects calls on android.database.sqlite.SQLiteDatabase to static methods of SQLiteProcessor
 * that take the database as their first argument. The class is first read into this tree node.
 * When visitEnd fires, every method body is scanned, matching calls are retargeted and stack sizes
 * are raised. The whole tree is then replayed into the wrapped visitor cv, so nothing reaches cv
 * before all methods are known.
 */
package com.ixnodor.agent.app.sqlite;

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
     * Names of the SQLiteDatabase methods to redirect; only key membership is checked, so every
     * overload sharing one of these names is redirected.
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
        int num = 0;
        for (MethodNode mn : methods) {
            // The assignment keeps the number of calls rewritten in this method; methods with none
            // keep their stack size.
            if ((num = intruSQLiteDatabaseOperations(mn, ucl)) != 0) {
                // Four stack slots are added per rewritten call, e.g. three redirected calls raise
                // maxStack by 12.
                mn.maxStack += 4 * num;
            }
        }
        accept(cv);
    }

    public int intruSQLiteDatabaseOperations(MethodNode mn, URLClassLoader ucl) {
        int modifiedNum = 0;
        InsnList list = mn.instructions;
        for (int i = 0; i < list.size(); i++) {
            AbstractInsnNode ain = list.get(i);
            if (ain instanceof  MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                String desc = min.desc;
                // Owners are internal names such as android/database/sqlite/SQLiteDatabase, so
                // slashes become dots before comparing with the dotted constant; calls whose
                // recorded owner is a subclass do not match.
                if (sqliteMethods.containsKey(min.name) && min.owner.replace("/", ".").equals(mSQLiteDatabaseClass)) {
                    min.owner = "com/ixnodor/agent/app/mobile/sqlite/SQLiteProcessor";
                    // The receiver already pushed for the instance call stays on the stack and
                    // becomes the first argument of the static call, so no instructions need to
                    // move.
                    min.setOpcode(INVOKESTATIC);
                    // Replacing '(' with ';' closes the prepended type, so (Ljava/lang/String;)V
                    // becomes (Landroid/database/sqlite/SQLiteDatabase;Ljava/lang/String;)V and
                    // ()V becomes (Landroid/database/sqlite/SQLiteDatabase;)V.
                    min.desc = "(" + "Landroid/database/sqlite/SQLiteDatabase" + desc.replace('(', ';');
                    modifiedNum++;
                }
            }
        }
        return modifiedNum;
    }
}
