/*
 * Registers tracing of MySQL JDBC driver statement executions when the agent calls setup: the
 * agent's tracer and intercept libraries are stored, then init marks the execute methods of both
 * the com.mysql.jdbc and com.mysql.cj.jdbc driver classes for tracing and adds six instrument
 * chains over them. Each chain fetches the intercepted statement as THIS and hands that record to
 * a MySQL processor on entry. On return, each chain runs SqlPlainProcessor with a subchain that
 * sets tracer attribute 112 named sql_explain. Two chains also fetch argument 1 as SQL, and two
 * run a service-name filter on submit.
 */
package com.ixnodor.agent.plugin.mysql;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.intercept.IntecerptDefArg;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcher;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.sqlExplain.processors.SqlPlainProcessor;
import com.ixnodor.agent.plugin.mysql.processor.MysqlProcessor;
import com.ixnodor.agent.plugin.mysql.processor.MysqlProcessor2;
import com.ixnodor.agent.plugin.mysql.processor.MysqlProcessor3;
import com.ixnodor.agent.plugin.mysql.processor.MysqlProcessor5;
import com.ixnodor.agent.plugin.mysql.processor.MysqlProcessor6;
import com.ixnodor.agent.plugin.mysql.processor.MysqlProcessorFilterServiceName;

public class MysqlPlugin implements IPlugin {

    private final AgentLog log = IxnodorLogger.getLog(getClass());
    /**
     * Set only in setup; init reads tracer and spy, so they must be assigned before init runs.
     */
    private AgentInstance agentInstance;
    private TracerLib tracer;
    private InterceptLib spy;

    /**
     * Stores the agent and its libraries first and only then calls init, because init dereferences
     * tracer and spy and would throw a NullPointerException on a null field.
     */
    @Override
    public void setup(AgentInstance agent) {
        log.info("MysqlPlugin setup start.");
        this.agentInstance = agent;
        tracer = agentInstance.getTracerLib();
        spy = agentInstance.getSpyLib();
        init();
        log.info("MysqlPlugin setup end.");
    }


    private void init() {
        // Declares to the tracer every driver method that the chains below instrument; the
        // com.mysql.cj.jdbc.StatementImpl entries name execute, executeUpdate and executeBatch
        // individually instead of using the execut* pattern, so only those three methods of that
        // class are listed.
        tracer.include(
                spy.byMethod("com.mysql.jdbc.PreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.JDBC4PreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.CallableStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.JDBC4CallableStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.ServerPreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.JDBC4ServerPreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.StatementImpl", "execut*"),
                spy.byMethod("com.mysql.jdbc.StatementImpl", "executeBatch"),
                spy.byMethod("com.mysql.cj.jdbc.ClientPreparedStatement", "execut*"),
                spy.byMethod("com.mysql.cj.jdbc.PreparedStatement", "execut*"),
                spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "executeUpdate"),
                spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "executeBatch"),
                spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "execute")
        );

        // Covers legacy prepared, callable and server-prepared statements; only the receiver is
        // fetched, since MysqlProcessor reads the SQL from the statement's own fields.
        spy.add(spy.instrument("MYSQL_2")
                .onEnter(spy.fetchArg("THIS", 0), new MysqlProcessor())
                .onReturn(new SqlPlainProcessor(tracer), spy.subchain(tracer.attr(112, "sql_explain")))
                .include(
                        spy.byMethod("com.mysql.jdbc.PreparedStatement", "execut*"),
                        spy.byMethod("com.mysql.jdbc.JDBC4PreparedStatement", "execut*"),
                        spy.byMethod("com.mysql.jdbc.CallableStatement", "execut*"),
                        spy.byMethod("com.mysql.jdbc.JDBC4CallableStatement", "execut*"),
                        spy.byMethod("com.mysql.jdbc.ServerPreparedStatement", "execut*"),
                        spy.byMethod("com.mysql.jdbc.JDBC4ServerPreparedStatement", "execut*")
                )
        );

        // Here the SQL text is argument 1 of the call and is fetched as SQL. onSubmit applies the
        // service-name filter. executeBatch on this class is handled by the next chain.
        spy.add(spy.instrument("MYSQL_statmentimpl")
                .onEnter(spy.fetchArg("THIS", 0), spy.fetchArg("SQL", 1), new MysqlProcessor2())
                .onReturn(new SqlPlainProcessor(tracer), spy.subchain(tracer.attr(112, "sql_explain")))
                .onSubmit(new MysqlProcessorFilterServiceName())
                .include(
                        spy.byMethod("com.mysql.jdbc.StatementImpl", "execute"),
                        spy.byMethod("com.mysql.jdbc.StatementImpl", "executeQuery"),
                        spy.byMethod("com.mysql.jdbc.StatementImpl", "executeUpdate"),
                        spy.byMethod("com.mysql.jdbc.StatementImpl", "executeLargeUpdate")
                )
        );

        // executeBatch takes no arguments under java.sql.Statement, so only THIS is fetched and
        // MysqlProcessor2 falls back to the statement's originalSql or batchedArgs fields for the
        // SQL.
        spy.add(spy.instrument("MYSQL_statmentimpl_executbatch")
                .onEnter(spy.fetchArg("THIS", 0), new MysqlProcessor2())
                .onReturn(new SqlPlainProcessor(tracer), spy.subchain(tracer.attr(112, "sql_explain")))
                .onSubmit(new MysqlProcessorFilterServiceName())
                .include(
                        spy.byMethod("com.mysql.jdbc.StatementImpl", "executeBatch")
                )
        );

        // For the com.mysql.cj driver, client prepared statements and batch execution share
        // MysqlProcessor3, which obtains connection, URL and catalog through the JDBC API rather
        // than driver fields.
        spy.add(spy.instrument("MYSQL_3")
                .onEnter(spy.fetchArg("THIS", 0), new MysqlProcessor3())
                .onReturn(new SqlPlainProcessor(tracer), spy.subchain(tracer.attr(112, "sql_explain")))
                .include(
                        spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "executeBatch"),
                        spy.byMethod("com.mysql.cj.jdbc.ClientPreparedStatement", "execut*")
                )
        );

        // com.mysql.cj.jdbc.PreparedStatement executes go to MysqlProcessor5 with only the
        // receiver fetched.
        spy.add(spy.instrument("MYSQL_6")
                .onEnter(spy.fetchArg("THIS", 0), new MysqlProcessor5())
                .onReturn(new SqlPlainProcessor(tracer), spy.subchain(tracer.attr(112, "sql_explain")))
                .include(
                        spy.byMethod("com.mysql.cj.jdbc.PreparedStatement", "execut*")
                )
        );

        // Like MYSQL_statmentimpl, fetches the SQL from argument 1, here for execute and
        // executeUpdate of the com.mysql.cj StatementImpl, but attaches no onSubmit filter.
        spy.add(spy.instrument("MYSQL_6_statment")
                .onEnter(spy.fetchArg("THIS", 0), spy.fetchArg("SQL", 1), new MysqlProcessor6())
                .onReturn(new SqlPlainProcessor(tracer), spy.subchain(tracer.attr(112, "sql_explain")))
                .include(
                        spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "executeUpdate"),
                        spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "execute")
                )
        );

    }
}
