/*
 * Holds four collect switches, for SQL execution plans, thread pools, database connection pools
 * and asynchronous stacks, each as a String. The class does no parsing, so a null value means the
 * switch was not supplied and the caller chooses its default.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteCollectSettingsConfig {
    /**
     * Kept as text rather than a boolean, so readers must compare or parse it themselves.
     */
    private String sql_execution_plan;
    private String thread_pool;
    private String database_connection_pool;
    private String asynchronous_stack;

    public String getSql_execution_plan() {
        return sql_execution_plan;
    }

    public void setSql_execution_plan(String sql_execution_plan) {
        this.sql_execution_plan = sql_execution_plan;
    }

    public String getThread_pool() {
        return thread_pool;
    }

    public void setThread_pool(String thread_pool) {
        this.thread_pool = thread_pool;
    }

    public String getDatabase_connection_pool() {
        return database_connection_pool;
    }

    public void setDatabase_connection_pool(String database_connection_pool) {
        this.database_connection_pool = database_connection_pool;
    }

    public String getAsynchronous_stack() {
        return asynchronous_stack;
    }

    public void setAsynchronous_stack(String asynchronous_stack) {
        this.asynchronous_stack = asynchronous_stack;
    }
}
