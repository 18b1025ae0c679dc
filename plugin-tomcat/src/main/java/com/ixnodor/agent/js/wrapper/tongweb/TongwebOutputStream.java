package com.ixnodor.agent.js.wrapper.tongweb;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.util.Util;
import com.ixnodor.agent.js.wrapper.tomcat.UtilTomcat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * 自定义OutputStream重构字符写入方法
 */
public class TongwebOutputStream extends ServletOutputStream {
    private static final AgentLog log = IxnodorLogger.getLog(TongwebOutputStream.class);
    private HttpServletResponse delegate;
    private HttpServletResponse coyoteResponse;
    private String jsEnvAdd = null;
    private String ixnodor = null;
    private String jsInjectPosition = null;
    /**
     * Once true, later chunks are written without scanning.
     */
    private boolean isInjected = false;
    /**
     * Running byte total written so far, including any added script.
     */
    private int contentLengthWrite = 0;
    // Trailing bytes of an incomplete character, held until the next write.
    private byte[] carry = null;
    /**
     * -1 means the declared Content-Length is unknown. setJSInject reads the real value.
     */
    private long contentLengthOrigin = -1L;
    private long contentLengthInjected = 0L;
    /**
     * Marker counts from UtilTomcat for the configured position, summed over all chunks.
     */
    private int beginCount = 0;
    private int endCount = 0;
    private String jsInject;
    /**
     * Once false, every later chunk is copied unchanged.
     */
    private boolean canInjected = true;
    private boolean jsInjectHtml = false;
    private String OutputStramClassName = null;
    private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<>();

    public TongwebOutputStream(HttpServletResponse response, HttpServletResponse coyoteResponse, String jsEnvAdd, String ixnodor, String jsInjectPosition) {
        delegate = response;
        this.coyoteResponse = coyoteResponse;
        this.jsEnvAdd = jsEnvAdd;
        this.ixnodor = ixnodor;
        this.jsInjectPosition = jsInjectPosition;
    }

    @Override
    public void write(int b) throws IOException {
        // Single bytes skip scanning and length accounting.
        writeCarry();
        delegate.getOutputStream().write(b);
    }

    @Override
    public void flush() throws IOException {
        writeCarry();
        delegate.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException {
        writeCarry();
        delegate.getOutputStream().close();
    }

    private void writeCarry() throws IOException {
        if (carry != null) {
            byte[] c = carry;
            carry = null;
            contentLengthWrite += c.length;
            delegate.getOutputStream().write(c);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (carry != null) {
            byte[] joined = new byte[carry.length + len];
            System.arraycopy(carry, 0, joined, 0, carry.length);
            System.arraycopy(b, off, joined, carry.length, len);
            b = joined;
            off = 0;
            len = joined.length;
            carry = null;
        }
        // The untouched chunk is kept so the catch block can still write it if injection fails.
        byte[] bOrigin = b;
        int lenOrigin = len;
        try {
            log.debug("init off:%s,len:%s,contentLength:%s", off, len, contentLengthWrite);
            ServletOutputStream outputStream = delegate.getOutputStream();
            if (OutputStramClassName == null) {
                OutputStramClassName = outputStream.getClass().getName();
            }
            // Only CoyoteOutputStream exposes the fields used to patch Content-Length, so the tail
            // injection depends on this flag.
            jsInjectHtml = OutputStramClassName.contains("CoyoteOutputStream");
            //不能注入时直接写出原始内容
            if (!canInjected) {
                outputStream.write(b, off, len);
                return;
            }
            log.debug("outputStream: %s", outputStream);
            String bodyString = null;
            // Always null here, so text is decoded and re-encoded with the platform default
            // charset.
            String characterEncoding = null;
            log.debug("characterEncoding :%s", characterEncoding);
            if (!isInjected) {
                int tail = Util.incompleteTail(b, off, len, characterEncoding);
                if (tail > 0) {
                    carry = new byte[tail];
                    System.arraycopy(b, off + len - tail, carry, 0, tail);
                    len -= tail;
                }
            /*合成为字符串
              取到内容
              校验标签
        	  */
                bodyString = UtilTomcat.genBodyString(b, off, len, characterEncoding);
                int beginCountTemp = UtilTomcat.indexHtmlBeginCount(bodyString, this.jsInjectPosition);
                log.debug("one time begin count :%s", beginCountTemp);
                this.beginCount = this.beginCount + beginCountTemp;
                log.debug("allbegin count :%s", this.beginCount);
                // Because canInjected is cleared here, a response whose first chunk has no begin
                // marker is never scanned again.
                if (this.beginCount == 0) {
                    this.canInjected = false;
                    this.contentLengthWrite = this.contentLengthWrite + len;
                    outputStream.write(b, off, len);
                    return;
                }
                // The script and the Content-Length increase are prepared once, on the first chunk
                // with a begin marker.
                if (StringUtil.isEmpty(this.jsInject)) {
                    setJSInject(outputStream);
                }
                int endCountTemp = UtilTomcat.indexHtmlEndCount(bodyString, this.jsInjectPosition);
                log.debug("one time end count :%s", endCountTemp);
                this.endCount = this.endCount + endCountTemp;
                log.debug("allend count :%s", this.endCount);
                // Inject only after every opened marker is closed. A null result leaves the chunk
                // as it was.
                if (this.endCount != 0 && this.endCount >= this.beginCount) {
                    log.debug("begin html inject \uff0cjsInjectPosition : %s", this.jsInjectPosition);
                    String injectDatas = UtilTomcat.genJSInjectDatas(bodyString, this.jsInjectPosition, this.jsInject);
                    log.debug("injectDatas : %s", injectDatas);
                    if (injectDatas != null) {
                        if (StringUtil.isEmpty(characterEncoding)) {
                            b = injectDatas.getBytes();
                        } else {
                            b = injectDatas.getBytes(characterEncoding);
                        }
                        len = b.length;
                        this.isInjected = true;
                    }
                }
            }
            this.contentLengthWrite = this.contentLengthWrite + len;
        /*
         * 替换字符
         * 修改contentlegnth
         * 转为2进制写输出流
         */
            if (this.jsInjectHtml && this.contentLengthWrite >= this.contentLengthOrigin && this.contentLengthOrigin >= 0 && !this.isInjected) {
                b = UtilTomcat.tailJSInjectContent(bodyString, this.jsInject, characterEncoding);
                len = b.length;
                log.debug("jsInject %s", this.jsInject);
                this.isInjected = true;
            }
            log.debug("off:%s,len:%s,contentLength:%s", off, len, this.contentLengthWrite);
            // With the tongweb5 setting, the header is reset to the bytes written so far.
            if ((this.isInjected || this.beginCount > 0) && JSInjectConfig.js.contains("tongweb5")) {
                if (coyoteResponse == null) {
                    delegate.setContentLength(this.contentLengthWrite);
                } else {
                    coyoteResponse.setContentLength(this.contentLengthWrite);
                }
            }
            outputStream.write(b, off, len);
        } catch (Throwable e) {
            // On any failure the original chunk is still written, so the page reaches the client.
            log.warn("write failed : %s", e);
            carry = null;
            delegate.getOutputStream().write(bOrigin, off, lenOrigin);
        }
    }

    /**
     * 生成js注入内容以及content-length的设置
     */
    private void setJSInject(ServletOutputStream outputStream) {
        // Follows ob.coyoteResponse.contentLength by reflection and raises it by the script's
        // default-charset byte length. For example, 1000 + 150 = 1150. An unknown or zero length,
        // or any exception, disables injection for this response.
        try {
            this.jsInject = UtilTomcat.genIxnodor(this.ixnodor, this.jsEnvAdd);
            if (!jsInjectHtml) {
                //非CoyoteOutputStream时不修改content-length
                return;
            }
            Field obField = ReflectUtil.getFieldFromCache(fieldMaps, outputStream, "ob");
            Object ob = obField.get(outputStream);
            Field coyoteResponseField = ReflectUtil.getFieldFromCache(fieldMaps, ob, "coyoteResponse");
            Object respObj = coyoteResponseField.get(ob);
            Field contentLengthField = ReflectUtil.getFieldFromCache(fieldMaps, respObj, "contentLength");
            Object contentLengthOriginObj = contentLengthField.get(respObj);
            log.debug("contentLengthOrigin :%s", contentLengthOriginObj);
            if (null != contentLengthOriginObj) {
                // The field value must be a Long. Any other type throws and is caught below.
                this.contentLengthOrigin = (long) contentLengthOriginObj;
            }
            if (this.contentLengthOrigin > 0) {
                int length = jsInject.getBytes().length;
                this.contentLengthInjected = this.contentLengthOrigin + length;
                log.debug("resetContentLength:%s", this.contentLengthInjected);
                contentLengthField.set(respObj, this.contentLengthInjected);
                this.canInjected = true;
            } else {
                this.canInjected = false;
            }
        } catch (Exception e) {
            log.warn("setJSInject Exception :%s", e);
            this.canInjected = false;
        }
    }

	@Override
	public boolean isReady() {
		boolean rtn = false;
		try {
			// If the container stream cannot be reached, this reports not ready instead of
			// throwing.
			rtn = delegate.getOutputStream().isReady();
		} catch (Exception e) {
			log.error("isReady error: ", e);
		}
		return rtn;
	}

	@Override
	public void setWriteListener(WriteListener arg0) {
		try {
			delegate.getOutputStream().setWriteListener(arg0);
		} catch (IOException e) {
           log.error("setWriteListener error: ", e);
		}
	}
}
