package com.ixnodor.agent.common.log;

import com.ixnodor.agent.common.util.ExceptionsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Java file log: lines are queued and appended by a background thread to one file, which rolls
 * over into file.1 ... file.(num-1) when it would grow beyond size bytes.
 */
public class FileTrapper extends AgentAsyncThread<String> implements AgentTrapper {
	private final File file;
	private final boolean fsync;
	private volatile int num = 4;
	private volatile long size = 50L * 1024 * 1024;
	private volatile boolean stack = false;
	private FileOutputStream out;

	public FileTrapper(File file, int takeSize, int queueSize, long takeSleep, boolean fsync) {
		super("APM-Log-Writer", takeSize, queueSize, takeSleep);
		this.file = file;
		this.fsync = fsync;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @param num   number of files kept, the current one included
	 * @param size  bytes per file
	 * @param stack whether each line names the calling class, method and line
	 */
	public void reset(int num, long size, boolean stack) {
		this.num = Math.max(1, num);
		this.size = size;
		this.stack = stack;
	}

	@Override
	public void trap(AgentLogLevel logLevel, String tag, StackTraceElement ste, String message, Throwable e, Object... args) {
		submitV2(format(logLevel, tag, stack ? ste : null, message, e, args), 0);
	}

	/**
	 * time|LEVEL|thread|tag|[caller|]message, then the exception's stack trace if there is one.
	 * The message is a String.format pattern; when it does not fit the arguments they are
	 * appended instead.
	 */
	public static String format(AgentLogLevel logLevel, String tag, StackTraceElement ste, String message, Throwable e, Object... args) {
		String text = message;
		if (args != null && args.length > 0) {
			try {
				text = String.format(message, args);
			} catch (Exception ex) {
				text = message + " " + Arrays.toString(args);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(SEPARATOR)
				.append(logLevel).append(SEPARATOR).append(Thread.currentThread().getName()).append(SEPARATOR)
				.append(tag).append(SEPARATOR);
		if (ste != null) {
			sb.append(ste).append(SEPARATOR);
		}
		sb.append(text);
		if (e != null) {
			sb.append(System.getProperty("line.separator")).append(ExceptionsUtil.getStackTrace(e).trim());
		}
		return sb.append(System.getProperty("line.separator")).toString();
	}

	@Override
	protected synchronized void process(List<String> lines) {
		try {
			for (String line : lines) {
				byte[] bytes = line.getBytes("UTF-8");
				long length = file.length();
				if (length > 0 && length + bytes.length > size) {
					roll();
				}
				if (out == null) {
					file.getParentFile().mkdirs();
					out = new FileOutputStream(file, true);
				}
				out.write(bytes);
			}
			out.flush();
			if (fsync) {
				out.getFD().sync();
			}
		} catch (IOException e) {
			closeFile();
		}
	}

	private void roll() {
		closeFile();
		new File(file.getPath() + "." + (num - 1)).delete();
		for (int i = num - 2; i >= 1; i--) {
			new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
		}
		if (num > 1) {
			file.renameTo(new File(file.getPath() + ".1"));
		} else {
			file.delete();
		}
	}

	private void closeFile() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
		out = null;
	}

	@Override
	public synchronized void close() {
		super.close();
		closeFile();
	}
}
