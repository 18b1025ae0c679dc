/*
 * Reports pipeline counters and queue depths to the monitor log until stopped. Other components
 * increment the public static counters and pass in their queues through the setters. run() sleeps
 * for the configured interval, then logs the counters, the size of each process queue and the fuse
 * state, and repeats. stop() clears a shared flag that run() checks once per cycle; run() then
 * calls close(), which empties the passed-in collections and zeroes all thirteen counters.
 */
package com.ixnodor.agent.core.integ;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.fuse.FuseProcessor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes the counters and process-queue sizes to the monitor log each interval. The counters are
 * static, so all instances share them.
 */
public class MonitorThread implements Runnable{
	private final AgentLog log = IxnodorLogger.getLog(MonitorThread.class);
	
	//java监控
	private Map<Integer,LinkedBlockingQueue> pool;
	private Map<Integer,LinkedBlockingQueue> poolForNormal;
	public static AtomicLong collect = new AtomicLong(0);
	public static AtomicLong batchSend = new AtomicLong(0);
	public static AtomicLong afterAggregate = new AtomicLong(0);
	public static AtomicLong send = new AtomicLong(0);
	public static AtomicLong process = new AtomicLong(0);
	private Map<Integer,BlockingQueue> backtask_pool;
	private LinkedBlockingQueue backtask_sendQueue;
	public static AtomicLong backtask_collect = new AtomicLong(0);
	public static AtomicLong backtask_beforeSend = new AtomicLong(0);
	public static AtomicLong backtask_afterBatch = new AtomicLong(0);
	public static AtomicLong jvm = new AtomicLong(0);
	public static AtomicLong errorBatchSend = new AtomicLong(0);
	public static AtomicLong error = new AtomicLong(0);
	public static AtomicLong failBatchSend = new AtomicLong(0);
	public static AtomicLong fail = new AtomicLong(0);
	/**
	 * An AtomicBoolean, so a stop() call from another thread is seen by the loop in run().
	 */
	private final AtomicBoolean running = new AtomicBoolean(true);

	public static int reloadTime = 300;

	private Map<Integer, LinkedBlockingQueue> processPoolQueue;

	public MonitorThread() {
	}
	
	@Override
	public void run() {
		// The flag is checked only here, so a stop() during the sleep takes effect after that
		// sleep and one more report.
		while(running.get()){
			try {
				// The interval is read on every cycle, so a changed setting takes effect on the
				// next loop.
				Thread.sleep(AgentConfig.getInstance().getCycleIntervalModel().getMonitorInterval());

				log.monitor("-----------------------JavaAgent Status Page------------------------------------");
				log.monitor("Collect data count [%s]",collect.get());
				// The map is null until setProcessQueue is called, and the queue lines are then
				// skipped.
				if(processPoolQueue!=null){
					Iterator iterator = processPoolQueue.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Integer,LinkedBlockingQueue> entry = (Map.Entry)iterator.next();
						log.monitor("process queue key = %s, size = %s",entry.getKey(), entry.getValue().size());
					}
				}
				log.monitor("Process data count [%s]",process.get());
				log.monitor("Send batch [%s]",batchSend.get());
				log.monitor("Send data count [%s]",send.get());
				log.monitor("Error batch [%s]",errorBatchSend.get());
				log.monitor("Error data count [%s]",error.get());
				log.monitor("Current fuse state is [%s]",FuseProcessor.getFuse());
				// getFuse() is read a second time here, so the reason line appears only if the
				// fuse is still set at this read.
				if(FuseProcessor.getFuse()){
					log.monitor("Current fuse reason is = %s",FuseProcessor.getFuseLog());
				}

			} catch (Exception e) {
				// This also catches InterruptedException from Thread.sleep, which clears the
				// interrupt status, so interrupting the thread does not end the loop; only stop()
				// does.
				log.error("Exception: %s",e);
			}
		}
		// close() clears the maps and queues the setters stored by reference, so their owners see
		// them emptied, and it resets the counters.
		close();
	}
	
	/**
	 * 说明：业务数据队列
	 * @param pool
	 */
	public void setPool(Map<Integer,LinkedBlockingQueue> pool){
		this.pool=pool;
	}

	/**
	 * 说明：补偿数据队列
	 * @param backtask_pool
	 */
	public void setBackTaskPool(Map<Integer,BlockingQueue> backtask_pool){
		this.backtask_pool=backtask_pool;
	}

	public void setProcessQueue(Map<Integer, LinkedBlockingQueue> sendPoolQueue) {
		// Only the reference is kept, so each cycle reads the sizes of the live queues.
		this.processPoolQueue = sendPoolQueue;
	}

	/**
	 * 说明：发送数据队列
	 * @param backtask_sendQueue
	 */
	public void setBackTaskSendQueue(LinkedBlockingQueue backtask_sendQueue){
		this.backtask_sendQueue = backtask_sendQueue;
	}

	/**
     *
     * <b>方法名：</b>stop<br>
     * <b>功       能：</b>线程安全停止<br>
     */
	public void stop() {
        running.set(false);
    }
	
	/**
	 * Calling close() directly while run() is active empties the owners' queues and resets the
	 * counters mid-report.
	 */
	public void close() {
		if(pool!=null){
			pool.clear();
		}
		if(poolForNormal!=null){
			poolForNormal.clear();
		}
		if(backtask_pool!=null){
			backtask_pool.clear();
		}
		if(backtask_sendQueue!=null){
			backtask_sendQueue.clear();
		}
		if(processPoolQueue!=null){
			processPoolQueue.clear();
		}
		// The counters are static, so this reset applies to every instance and every caller.
		collect.set(0);
		batchSend.set(0);
		afterAggregate.set(0);
		send.set(0);
		process.set(0);
		backtask_collect.set(0);
		backtask_beforeSend.set(0);
		backtask_afterBatch.set(0);
		jvm.set(0);
		errorBatchSend.set(0);
		error.set(0);
		failBatchSend.set(0);
		fail.set(0);
	}
}
