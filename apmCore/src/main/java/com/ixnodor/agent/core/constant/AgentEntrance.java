/*
 * Holds a fixed set of "class.method" names that the agent treats as entry points for incoming
 * work: servlet and web container request handling, message consumers, RPC providers, gateway
 * routing and scheduler calls. The set is filled once in the static block, and isAgentEntrance
 * answers by exact string membership. A tag therefore has to use the class's binary name, with "$"
 * for nested classes and lambdas, then a dot and the bare method name, with no parameter list.
 */
package com.ixnodor.agent.core.constant;

import java.util.HashSet;

/**
 * @describe Agent入口
 */
public class AgentEntrance {

    /**
     * Written only in the static block below; after class initialization it is only read.
     */
    private static HashSet<String> entraces = new HashSet<>();

    static {
        //Tomcat 入口
        entraces.add("org.apache.catalina.core.StandardEngineValve.invoke");
        //Kafka 消费者入口
        entraces.add("org.apache.kafka.clients.consumer.internals.Fetcher.parseRecord");
        //Dubbo 提供者入口
        entraces.add("com.alibaba.dubbo.rpc.filter.ClassLoaderFilter.invoke");
        // Both the older and the newer package names are listed so either one is matched.
        entraces.add("org.apache.dubbo.rpc.filter.ClassLoaderFilter.invoke");
        //RocketMQ 消费者入口
        entraces.add("com.alibaba.rocketmq.client.impl.consumer.ConsumeMessageConcurrentlyService$ConsumeRequest.run");
        // Both RocketMQ package names are listed, one per client line.
        entraces.add("org.apache.rocketmq.client.impl.consumer.ConsumeMessageConcurrentlyService$ConsumeRequest.run");
        //Rabbitmq 消费者入口
        entraces.add("org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer.executeListener");
        // Two levels are covered: the Spring listener container and the client's own delivery
        // dispatcher.
        entraces.add("com.rabbitmq.client.impl.ConsumerDispatcher.handleDelivery");
        //Spring Cloud Gateway
        entraces.add("org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping.lambda$getHandlerInternal$0");
        // Both lambda indices are listed so either naming of the handler lambda matches.
        entraces.add("org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping.lambda$getHandlerInternal$1");
        entraces.add("reactor.core.publisher.FluxConcatMap$ConcatMapImmediate.innerNext");
        //ActiveMQ
        entraces.add("org.apache.activemq.ActiveMQMessageConsumer.createActiveMQMessage");
        //Dropwizard
        entraces.add("io.dropwizard.jetty.RoutingHandler.handle");
        entraces.add("io.dropwizard.jetty.ContextRoutingHandler.handle");
        // A general Jetty handler, listed here besides the two Dropwizard-specific ones.
        entraces.add("org.eclipse.jetty.server.handler.HandlerWrapper.handle");
        //pax
        entraces.add("org.ops4j.pax.web.service.jetty.internal.JettyServerHandlerCollection.handle");
        //Jetty
        entraces.add("org.mortbay.jetty.handler.HandlerWrapper.handle");
        //undertow
        entraces.add("io.undertow.servlet.handlers.ServletInitialHandler.dispatchRequest");
        //Quartz
        entraces.add("org.quartz.core.QuartzScheduler.addJob");
        // Quartz entries are scheduler management calls, not only job runs.
        entraces.add("org.quartz.core.QuartzScheduler.deleteJob");
        entraces.add("org.quartz.core.QuartzScheduler.unscheduleJob");
        entraces.add("org.quartz.core.QuartzScheduler.rescheduleJob");
        entraces.add("org.quartz.core.QuartzScheduler.scheduleJob");
        entraces.add("org.quartz.core.QuartzScheduler.shutdown");
        entraces.add("org.quartz.core.QuartzScheduler.removeSchedulerListener");
        entraces.add("org.quartz.core.QuartzScheduler.removeTriggerListener");
        entraces.add("org.quartz.core.QuartzScheduler.addTriggerListener");
        entraces.add("org.quartz.core.QuartzScheduler.removeJobListener");
        entraces.add("org.quartz.core.QuartzScheduler.removeGlobalJobListener");
        entraces.add("org.quartz.core.QuartzScheduler.addJobListener");
        entraces.add("org.quartz.core.QuartzScheduler.addGlobalJobListener");
        entraces.add("org.quartz.core.QuartzScheduler.pauseAll");
        entraces.add("org.quartz.core.QuartzScheduler.resumeAll");
        entraces.add("org.quartz.core.QuartzScheduler.resumeJob");
        entraces.add("org.quartz.core.QuartzScheduler.resumeTriggerGroup");
        entraces.add("org.quartz.core.QuartzScheduler.resumeTrigger");
        entraces.add("org.quartz.core.QuartzScheduler.pauseJobGroup");
        entraces.add("org.quartz.core.QuartzScheduler.pauseTriggerGroup");
        entraces.add("org.quartz.core.QuartzScheduler.pauseTrigger");
        entraces.add("org.quartz.core.QuartzScheduler.triggerJob");
        //zenith shuttle 定时任务
        entraces.add("com.zenith.shuttle.task.work.TaskWorker.detect");
        // Each TaskWorker phase is listed on its own, since matching is per method.
        entraces.add("com.zenith.shuttle.task.work.TaskWorker.estimate");
        entraces.add("com.zenith.shuttle.task.work.TaskWorker.prepare");
        entraces.add("com.zenith.shuttle.task.work.TaskWorker.perform");
        entraces.add("com.zenith.shuttle.task.work.TaskWorker.interrupt");
    }

    /**
     * Exact, case-sensitive lookup; a null tag gives false.
     */
    public static boolean isAgentEntrance(String tag) {
        return entraces.contains(tag);
    }
}
