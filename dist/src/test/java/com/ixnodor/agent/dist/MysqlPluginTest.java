package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.Test;

/**
 * A query with a bound parameter and an update through Connector/J 5 ({@code com.mysql.jdbc}) and 8
 * ({@code com.mysql.cj.jdbc}) against the local MariaDB reach setMysqlPluginInfo, and the query's EXPLAIN
 * plan lands in the trace attributes. Both drivers share the class path, so the app names the driver class
 * instead of asking DriverManager. The app prints the trace records it collects behind the licence check
 * ({@link AgentRun#traceRecords()}).
 */
public class MysqlPluginTest {

    public static class App {
        public static void main(String[] args) throws Exception {
            ByteArrayOutputStream traces = AgentRun.traceRecords();
            Driver driver = (Driver) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            Properties props = new Properties();
            props.setProperty("user", "apm");
            props.setProperty("password", "apm");
            try (Connection conn = driver.connect("jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false", props);
                 Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS apm_item (id INT PRIMARY KEY, name VARCHAR(20))");
                st.executeUpdate("REPLACE INTO apm_item VALUES (1, 'one')");
                st.addBatch("REPLACE INTO apm_item VALUES (2, 'two')");
                st.executeBatch();
                try (PreparedStatement ps = conn.prepareStatement("SELECT name FROM apm_item WHERE id = ?")) {
                    ps.setInt(1, 1);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        System.out.println("got " + rs.getString(1));
                    }
                }
            }
            System.out.println("traces " + traces);
        }
    }

    private static List<String> calls(String driver, String sqlParam) throws Exception {
        AgentRun run = new AgentRun(App.class, driver).nativeAgent().conf("sql.param=" + sqlParam)
                .conf("sql.plain.enable=true").conf("sql.plain.time=0");
        assertEquals(run.output(), 0, run.run(60));
        assertTrue(run.output(), run.output().contains("got one"));
        assertTrue(run.output(), run.output().matches("(?s).*\"sql_explain\":\\[\\{[^]]*\"table\":\"apm_item\".*"));
        return run.nativeLog().stream().filter(l -> l.contains("setMysqlPluginInfo")).collect(Collectors.toList());
    }

    private static List<String> check(String driver) throws Exception {
        List<String> calls = calls(driver, "true");
        assertTrue(calls.toString(), calls.stream().anyMatch(l ->
                l.endsWith(" [REPLACE INTO apm_item VALUES (1, 'one')] apmtest jdbc:mysql 127.0.0.1 3306 ")));
        assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.endsWith("[SELECT name FROM apm_item WHERE id = ?] "
                + "[SELECT name FROM apm_item WHERE id = 1] apmtest jdbc:mysql 127.0.0.1 3306 ")));
        return calls;
    }

    @Test
    public void connectorJ5() throws Exception {
        List<String> calls = check("com.mysql.jdbc.NonRegisteringDriver");
        // executeBatch is one call, reported once
        assertEquals(calls.toString(), 1, calls.stream().filter(l -> l.contains("(2, 'two')")).count());
    }

    @Test
    public void connectorJ8() throws Exception {
        check("com.mysql.cj.jdbc.NonRegisteringDriver");
    }

    @Test
    public void boundValuesStayOutWithoutSqlParam() throws Exception {
        List<String> calls = calls("com.mysql.cj.jdbc.NonRegisteringDriver", "false");
        assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.endsWith(" [] [SELECT name FROM apm_item WHERE id = ?] apmtest jdbc:mysql 127.0.0.1 3306 ")));
        assertTrue(calls.toString(), calls.stream().noneMatch(l -> l.contains("id = 1")));
    }
}
