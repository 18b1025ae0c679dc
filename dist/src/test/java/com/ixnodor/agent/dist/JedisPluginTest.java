package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import redis.clients.jedis.Jedis;

/** Jedis commands against the local Redis reach setJedisPluginInfo; values only when nosql.param says so. */
public class JedisPluginTest {

    public static class App {
        public static void main(String[] args) {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.set("apm-jedis-k", "v1");
                System.out.println("got " + jedis.get("apm-jedis-k"));
            }
        }
    }

    private static List<String> calls(String nosqlParam) throws Exception {
        AgentRun run = new AgentRun(App.class).nativeAgent().conf("nosql.param=" + nosqlParam);
        assertEquals(run.output(), 0, run.run(60));
        assertTrue(run.output(), run.output().contains("got v1"));
        return run.nativeLog().stream().filter(l -> l.contains("setJedisPluginInfo")).collect(Collectors.toList());
    }

    @Test
    public void setAndGetReachTheNativesWithValues() throws Exception {
        List<String> calls = calls("true");
        assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.contains("[SET apm-jedis-k v1] 127.0.0.1 6379 0 ")));
        assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.contains("[GET apm-jedis-k] 127.0.0.1 6379 0 ")));
    }

    @Test
    public void valuesStayOutWithoutNosqlParam() throws Exception {
        List<String> calls = calls("false");
        assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.contains("[SET -] 127.0.0.1 6379 0 ")));
        assertTrue(calls.toString(), calls.stream().noneMatch(l -> l.contains("apm-jedis-k")));
    }
}
