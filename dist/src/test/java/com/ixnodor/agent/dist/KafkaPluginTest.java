package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;

/** Job: a record sent to the local broker carries the trace header, and consuming it hands that context on. */
public class KafkaPluginTest {

    public static class App {
        public static void main(String[] args) {
            String topic = args[0];
            Properties p = new Properties();
            p.put("bootstrap.servers", "127.0.0.1:9092");
            p.put("key.serializer", StringSerializer.class.getName());
            p.put("value.serializer", StringSerializer.class.getName());
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(p)) {
                producer.send(new ProducerRecord<>(topic, "k", "hello")).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Properties c = new Properties();
            c.put("bootstrap.servers", "127.0.0.1:9092");
            c.put("group.id", topic);
            c.put("auto.offset.reset", "earliest");
            c.put("key.deserializer", StringDeserializer.class.getName());
            c.put("value.deserializer", StringDeserializer.class.getName());
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(c)) {
                consumer.subscribe(Collections.singletonList(topic));
                for (int i = 0; i < 60; i++) {
                    for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofSeconds(1))) {
                        for (Header h : r.headers()) {
                            System.out.println("header " + h.key() + "=" + new String(h.value()));
                        }
                        System.out.println("got " + r.value());
                        return;
                    }
                }
            }
        }
    }

    @Test
    public void produceAndConsumeCarryTheTraceContext() throws Exception {
        String topic = "apm-" + System.nanoTime();
        AgentRun run = new AgentRun(App.class, topic).nativeAgent();
        assertEquals(run.output(), 0, run.run(120));
        String out = run.output();
        assertTrue(out, out.contains("got hello"));
        List<String> log = run.nativeLog();
        List<String> sent = log.stream().filter(l -> l.contains("setKafkaProducerInfo")).collect(Collectors.toList());
        List<String> received = log.stream().filter(l -> l.contains("setKafkaConsumerInfo")).collect(Collectors.toList());
        assertEquals(log.toString(), 1, sent.size());
        assertEquals(log.toString(), 1, received.size());
        assertTrue(out, out.contains("header IXNODOR=JAVA:"));
        // the header is JAVA:sampling:host:app:instance:trace:called id:span id, the span id being the producer's
        String header = out.substring(out.indexOf("header IXNODOR=") + 15).split("\n")[0];
        String spanId = header.substring(header.lastIndexOf(':') + 1);
        assertTrue(sent.get(0), sent.get(0).startsWith("PluginNative.setKafkaProducerInfo " + spanId + " ")
                && sent.get(0).endsWith(" /" + topic + " http 127.0.0.1 9092 5"));
        assertTrue(received.get(0), received.get(0).contains(" /" + topic + " http 127.0.0.1 9092 5 ")
                && received.get(0).contains(" " + spanId + " "));
    }
}
