/*
 * Decodes each chunk of response bytes, counts opening and closing tags of the configured position
 * across chunks, and splices the script built by UtilTomcat into the chunk where the closing tags
 * catch up with the opening ones, writing everything else straight to the delegate's output
 * stream. On the first chunk containing an opening tag, setJSInject builds the script and, for
 * Tomcat's Coyote stream, enlarges the response's recorded content length by reflection so the
 * longer body fits. Bytes of a character split across writes are held in carry and written before
 * the next write, flush or close. Any failure while injecting writes the original bytes instead.
 */
package com.ixnodor.agent.js.wrapper.tomcat;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.js.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

public class TomcatOutputStream extends ServletOutputStream {
	private static final AgentLog log = IxnodorLogger
			.getLog(TomcatOutputStream.class);
	private HttpServletResponse delegate; // 原始响应
	private String jsEnvAdd = null;
	private String ixnodor = null;
	private String jsInjectPosition = null;
	private boolean isInjected = false; // 是否完成注入
	/**
	 * Running total of bytes passed on; compared against contentLengthOrigin to detect the final
	 * chunk.
	 */
	private int contentLengthWrite = 0; // 已经写出的长度
	/**
	 * Stays -1 unless setJSInject reads a value, which keeps the tail-append check in write
	 * switched off.
	 */
	private long contentLengthOrigin = -1;// 原始输出流设定的长度，未修改
	private long contentLengthInjected = 0; // 注入后输出流的长度
	private int beginCount = 0; // 开始标签的个数
	private int endCount = 0; // 结束标签的个数
	private String jsInject;
	/**
	 * Once cleared, every later write bypasses the tag logic and goes straight to the delegate.
	 */
	private boolean canInjected = true;
	private boolean jsInjectHtml = false;
	private String OutputStramClassName = null;
	// Trailing bytes of an incomplete character, held until the next write.
	private byte[] carry = null;
	private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<String, Field>();

	public TomcatOutputStream(HttpServletResponse response, String jsEnvAdd,
			String ixnodor, String jsInjectPosition) {
		this.delegate = response;
		this.jsEnvAdd = jsEnvAdd;
		this.ixnodor = ixnodor;
		this.jsInjectPosition = jsInjectPosition;
	}

	@Override
	public void write(int b) throws IOException {
		writeCarry();
		this.delegate.getOutputStream().write(b);
	}

	@Override
	public void flush() throws IOException {
		writeCarry();
		this.delegate.getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		writeCarry();
		this.delegate.getOutputStream().close();
	}

	private void writeCarry() throws IOException {
		if (carry != null) {
			byte[] c = carry;
			carry = null;
			this.contentLengthWrite += c.length;
			this.delegate.getOutputStream().write(c);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Carried bytes go first so the split character is decoded whole; bOrigin below then
		// includes them, which the fallback relies on.
		if (carry != null) {
			byte[] joined = new byte[carry.length + len];
			System.arraycopy(carry, 0, joined, 0, carry.length);
			System.arraycopy(b, off, joined, carry.length, len);
			b = joined;
			off = 0;
			len = joined.length;
			carry = null;
		}
		final byte[] bOrigin = b;
		final int offOrigin = off;
		final int lenOrigin = len;
		try {
			log.debug("init off:%s,len:%s,contentLength:%s", off, len,
					contentLengthWrite);
			ServletOutputStream outputStream = this.delegate
					.getOutputStream();
			if (OutputStramClassName == null) {
				OutputStramClassName = outputStream.getClass().getName();
			}
			// Only Tomcat's Coyote stream gets the reflective content-length change and the
			// tail-append path.
			jsInjectHtml = OutputStramClassName.contains("CoyoteOutputStream");
			if (!canInjected) {
				outputStream.write(b, off, len);
				return;
			}
			log.debug("outputStream: %s", outputStream);
			String bodyString = null;
			String characterEncoding = this.delegate.getCharacterEncoding();
			log.debug("characterEncoding :%s", characterEncoding);
			if (!isInjected) {
				// Holding back the incomplete tail keeps genBodyString from decoding half a
				// character; the held bytes are sent with the next chunk.
				int tail = Util.incompleteTail(b, off, len, characterEncoding);
				if (tail > 0) {
					carry = new byte[tail];
					System.arraycopy(b, off + len - tail, carry, 0, tail);
					len -= tail;
				}
				bodyString = UtilTomcat.genBodyString(b, off, len,
						characterEncoding);
				// 是否包含开始标签
				int beginCountTemp = UtilTomcat.indexHtmlBeginCount(bodyString,
						jsInjectPosition);
				log.debug("one time begin count :%s", beginCountTemp);
				this.beginCount = this.beginCount + beginCountTemp;
				log.debug("allbegin count :%s", (this.beginCount));
				// 如果不包含开始标签 则 直接向原始流写数据
				if (this.beginCount == 0) {
					canInjected = false;
					this.contentLengthWrite += len;
					outputStream.write(b, off, len);
					return;
				}
				// 包含开始标签的数据流才进行重新设置content-length
				if (StringUtil.isEmpty(jsInject)) {
					setJSInject(outputStream);
					if (!canInjected) {
						this.contentLengthWrite += len;
						outputStream.write(b, off, len);
						return;
					}
				}
				// 是否包含结束标签
				int endCountTemp = UtilTomcat.indexHtmlEndCount(bodyString,
						jsInjectPosition);
				log.debug("one time end count :%s", endCountTemp);
				this.endCount = this.endCount + endCountTemp;
				log.debug("allend count :%s", this.endCount);
				// 进行注入
				if (this.endCount != 0 && this.endCount >= this.beginCount) {
					log.debug("begin html inject \uff0cjsInjectPosition : %s",
							jsInjectPosition);
					String injectDatas = UtilTomcat.genJSInjectDatas(bodyString,
							jsInjectPosition, jsInject);
					log.debug("injectDatas : %s", injectDatas);
					// A null result means the closing tag was not found in this chunk, so it is
					// written unchanged and injection is tried again on later chunks.
					if (injectDatas != null) {
						if (StringUtil.isEmpty(characterEncoding)) {
							b = injectDatas.getBytes();
						} else {
							b = injectDatas.getBytes(characterEncoding);
						}
						len = b.length;
						off = 0;
						isInjected = true;
					}
				}
			}

			// 累加长度
			this.contentLengthWrite += len;
			if (jsInjectHtml) {
				// When the declared length is reached without a closing tag, the script is
				// appended to this final chunk instead, filling the bytes setJSInject added to the
				// content length.
				if (this.contentLengthWrite >= contentLengthOrigin
						&& contentLengthOrigin >= 0 && (!isInjected)) {
					b = UtilTomcat.tailJSInjectContent(bodyString, jsInject,
							characterEncoding);
					len = b.length;
					off = 0;
					log.debug("jsInject %s", jsInject);
					isInjected = true;
				}
			}

			log.debug("off:%s,len:%s,contentLength:%s", off, len,
					contentLengthWrite);
			outputStream.write(b, off, len);
		} catch (Throwable e) {
			log.warn("write failed : %s", e);
			// The fallback sends the bytes as received, including any previously carried ones, and
			// drops carry so they are not sent twice.
			carry = null;
			this.delegate.getOutputStream().write(bOrigin, offOrigin, lenOrigin);
		}
	}

	private void setJSInject(ServletOutputStream outputStream) {
		try {
			this.jsInject = UtilTomcat.genIxnodor(ixnodor, jsEnvAdd);
			if (!jsInjectHtml) {
				// Without the Coyote stream the declared length cannot be raised, so a fixed
				// Content-Length header disables injection.
				if (this.delegate.containsHeader("Content-Length")) {
					canInjected = false;
				}
				return;
			}
			// Walks ob, then coyoteResponse, then contentLength by reflection, caching each Field
			// in the shared fieldMaps.
			Field obField = ReflectUtil.getFieldFromCache(
					TomcatOutputStream.fieldMaps, outputStream, "ob");
			Object ob = obField.get(outputStream);
			Field coyoteResponseField = ReflectUtil.getFieldFromCache(
					TomcatOutputStream.fieldMaps, ob, "coyoteResponse");
			Object respObj = coyoteResponseField.get(ob);
			Field contentLengthField = ReflectUtil.getFieldFromCache(
					TomcatOutputStream.fieldMaps, respObj, "contentLength");
			Object contentLengthOriginObj = contentLengthField.get(respObj);
			log.debug("contentLengthOrigin :%s", contentLengthOriginObj);
			if (contentLengthOriginObj != null) {
				contentLengthOrigin = (Long) contentLengthOriginObj;
			}
			// E.g. an original length of 1000 and a 90-byte script give 1090; a zero or unknown
			// length disables injection.
			if (contentLengthOrigin > 0) {
				int length = this.jsInject.getBytes().length;
				this.contentLengthInjected = this.contentLengthOrigin + length;
				log.debug("resetContentLength:%s", contentLengthInjected);
				contentLengthField.set(respObj, contentLengthInjected);
				canInjected = true;
			} else {
				canInjected = false;
			}

		} catch (Exception e) {
			log.warn("setJSInject Exception :%s", e);
			canInjected = false;
		}

	}

	@Override
	public boolean isReady() {
		// Reports not ready if the delegate stream cannot be obtained.
		boolean rtn = false;
		try {
			rtn = this.delegate.getOutputStream().isReady();
		} catch (Exception e) {
			log.error("isReady error: ", e);
		}
		return rtn;
	}

	@Override
	public void setWriteListener(WriteListener listener) {
		try {
			this.delegate.getOutputStream().setWriteListener(listener);
		} catch (IOException e) {
			log.error("setWriteListener error: ", e);
		}
	}

}
