package com.ixnodor.agent.core.sqlExplain.processors;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.intercept.TracerLib;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * With sql.plain.enable, puts the execution plan of a SELECT that took at least sql.plain.time ms
 * into sql_explain: the rows of EXPLAIN run on the statement's (THIS) connection. The SQL is SQL,
 * or the text after ": " in the statement's string form.
 */
public class SqlPlainProcessor implements InterceptProcessor {
    private static final AgentLog log = IxnodorLogger.getLog(SqlPlainProcessor.class);

    public SqlPlainProcessor(TracerLib tracer) {
    }

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        Object statement = rec.get("THIS");
        Object t1 = rec.get("T1");
        Object t2 = rec.get("T2");
        if (!AgentConfig.getInstance().getSqlModel().isSqlPlain() || !(statement instanceof Statement)
                || !(t1 instanceof Long) || !(t2 instanceof Long)
                || (Long) t2 - (Long) t1 < AgentConfig.getInstance().getSqlModel().getSqlExplainTime()) {
            return rec;
        }
        Object sql = rec.get("SQL");
        if (sql == null) {
            String text = statement.toString();
            sql = text.substring(text.indexOf(": ") + 2);
        }
        if (!sql.toString().trim().toLowerCase().startsWith("select")) {
            return rec;
        }
        try {
            Statement explain = ((Statement) statement).getConnection().createStatement();
            try {
                ResultSet rs = explain.executeQuery("EXPLAIN " + sql);
                ResultSetMetaData meta = rs.getMetaData();
                List<Map<String, Object>> plan = new ArrayList<Map<String, Object>>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    plan.add(row);
                }
                rec.put("sql_explain", plan);
            } finally {
                explain.close();
            }
        } catch (Exception e) {
            log.warn("SqlPlainProcessor explain failed", e);
        }
        return rec;
    }
}
