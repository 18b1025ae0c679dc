package com.ixnodor.agent.common.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A named daemon thread that takes submitted objects from a bounded queue in batches of at most
 * takeSize and hands each batch to process(). When the queue is full, new objects are dropped.
 */
public abstract class AgentAsyncThread<T> implements Runnable {
	private final String name;
	private final int takeSize;
	private final long takeSleep;
	private final BlockingQueue<T> queue;
	private final AtomicBoolean running = new AtomicBoolean(false);
	private Thread thread;

	public AgentAsyncThread(String name, int takeSize, int queueSize, long takeSleep) {
		this.name = name;
		this.takeSize = Math.max(1, takeSize);
		this.takeSleep = takeSleep;
		this.queue = new ArrayBlockingQueue<T>(Math.max(1, queueSize));
	}

	protected abstract void process(List<T> list);

	public void submitV2(T obj, long index) {
		queue.offer(obj);
	}

	public AtomicBoolean getRunning() {
		return running;
	}

	public synchronized void start() {
		if (thread == null) {
			running.set(true);
			thread = new Thread(this, name);
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public void run() {
		List<T> batch = new ArrayList<T>();
		while (running.get()) {
			try {
				T first = queue.poll(1, TimeUnit.SECONDS);
				if (first == null) {
					continue;
				}
				batch.add(first);
				queue.drainTo(batch, takeSize - 1);
				process(batch);
				batch.clear();
				if (takeSleep > 0) {
					Thread.sleep(takeSleep);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Throwable e) {
				batch.clear();
			}
		}
	}

	/**
	 * The thread ends within a second; objects still queued are left for close().
	 */
	public void stop() {
		running.set(false);
	}

	/**
	 * Stops the thread after the objects already queued are processed.
	 */
	public void shutdown() {
		stop();
		List<T> rest = new ArrayList<T>();
		queue.drainTo(rest);
		if (!rest.isEmpty()) {
			try {
				process(rest);
			} catch (Throwable e) {
			}
		}
	}

	public void close() {
		queue.clear();
	}
}
