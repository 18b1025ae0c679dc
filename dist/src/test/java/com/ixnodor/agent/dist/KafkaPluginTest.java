package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Arrays;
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

/** A record sent to the local broker carries the trace header, and consuming it hands that context on. */
public class KafkaPluginTest {

    /** Sends a record, consumes it and, on the consuming thread, hands it on to a second topic, then consumes that. */
    public static class App {
        public static void main(String[] args) throws Exception {
            String topic = args[0];
            Properties p = new Properties();
            p.put("bootstrap.servers", "127.0.0.1:9092");
            p.put("key.serializer", StringSerializer.class.getName());
            p.put("value.serializer", StringSerializer.class.getName());
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(p)) {
                producer.send(new ProducerRecord<>(topic, "k", "hello")).get();
                producer.send(new ProducerRecord<>(topic + "-next", "k", consume(topic) + " again")).get();
                consume(topic + "-next");
            }
        }

        static String consume(String topic) {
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
                            System.out.println("header " + topic + " " + h.key() + "=" + new String(h.value()));
                        }
                        System.out.println("got " + r.value());
                        return r.value();
                    }
                }
            }
            throw new IllegalStateException("nothing on " + topic);
        }
    }

    @Test
    public void produceAndConsumeCarryTheTraceContext() throws Exception {
        String topic = "apm-" + System.nanoTime();
        AgentRun run = new AgentRun(App.class, topic).nativeAgent();
        assertEquals(run.output(), 0, run.run(120));
        String out = run.output();
        assertTrue(out, out.contains("got hello\n") && out.contains("got hello again\n"));
        List<String> log = run.nativeLog();
        // send(record) calls send(record, callback), then doSend: KAFKA_P4 twice, KAFKA_P2 and KAFKA_P3, each with its header
        List<String> sent = calls(log, "PluginNative.setKafkaProducerInfo", topic);
        List<String> received = calls(log, "PluginNative.setKafkaConsumerInfo", topic);
        List<String> headers = headers(out, topic);
        assertEquals(log.toString(), 4, sent.size());
        assertEquals(out, 4, headers.size());
        assertEquals(log.toString(), 1, received.size());
        // the header is JAVA:sampling:host:app:instance:trace:called id:span id, the span id being the producer's
        for (int i = 0; i < 4; i++) {
            String spanId = headers.get(i).substring(headers.get(i).lastIndexOf(':') + 1);
            assertTrue(sent.get(i), sent.get(i).startsWith("PluginNative.setKafkaProducerInfo " + spanId + " ")
                    && sent.get(i).endsWith(" /" + topic + " http 127.0.0.1 9092 5"));
        }
        assertTrue(received.get(0), received.get(0).contains(" /" + topic + " http 127.0.0.1 9092 5 ")
                && received.get(0).contains(" " + sent.get(0).split(" ")[1] + " "));
        // a record sent while a consumed one is handled carries the consumer's trace, and the next consumer goes on with it
        String traceId = headers(out, topic + "-next").get(0).split(":")[5];
        assertTrue(received.get(0), received.get(0).contains(" " + traceId + " JAVA "));
        List<String> next = calls(log, "PluginNative.setKafkaConsumerInfo", topic + "-next");
        assertTrue(next.toString(), next.size() == 1 && next.get(0).contains(" " + traceId + " JAVA "));
    }

    private static List<String> calls(List<String> log, String call, String topic) {
        return log.stream().filter(l -> l.startsWith(call + " ") && l.contains(" /" + topic + " ")).collect(Collectors.toList());
    }

    private static List<String> headers(String out, String topic) {
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith("header " + topic + " IXNODOR=JAVA:"))
                .map(l -> l.substring(l.indexOf('=') + 1)).collect(Collectors.toList());
    }
}
