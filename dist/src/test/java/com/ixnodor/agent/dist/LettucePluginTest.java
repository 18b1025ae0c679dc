package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/** Commands through Spring Data Redis on Lettuce reach setLettucePluginInfo with arguments and the remote address. */
public class LettucePluginTest {

    public static class App {
        public static void main(String[] args) {
            LettuceConnectionFactory factory = new LettuceConnectionFactory("127.0.0.1", 6379);
            factory.afterPropertiesSet();
            StringRedisTemplate template = new StringRedisTemplate(factory);
            template.opsForValue().set("apm-lettuce-k", "v2");
            System.out.println("got " + template.opsForValue().get("apm-lettuce-k"));
            factory.destroy();
        }
    }

    @Test
    public void setAndGetReachTheNatives() throws Exception {
        // the plugin reads the remote address out of java.net.InetSocketAddress
        AgentRun run = new AgentRun(App.class).nativeAgent().conf("nosql.param=true")
                .jvm("--add-opens", "java.base/java.net=ALL-UNNAMED");
        assertEquals(run.output(), 0, run.run(60));
        assertTrue(run.output(), run.output().contains("got v2"));
        List<String> calls = run.nativeLog().stream().filter(l -> l.contains("setLettucePluginInfo")).collect(Collectors.toList());
        assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.contains("[SET apm-lettuce-k v2] 127.0.0.1 6379 ")));
        assertTrue(calls.toString(), calls.stream().anyMatch(l -> l.contains("[GET apm-lettuce-k] 127.0.0.1 6379 ")));
    }
}
