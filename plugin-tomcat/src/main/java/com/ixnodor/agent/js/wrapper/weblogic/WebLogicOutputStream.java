/*
 * Wraps a response's output stream so an HTML page gets a script snippet inserted at its closing
 * tag, and raises the declared Content-Length to match. Each byte-array write decodes the chunk,
 * holding back an incomplete trailing character in carry, and adds its opening and closing tag
 * counts through UtilWeblogic. Once closing tags catch up with opening ones, the snippet is
 * spliced in before the last closing tag. If the body reaches its original length without that,
 * the snippet is appended to the chunk instead. Injection needs a delegate stream whose class name
 * contains ServletOutputStreamImpl and whose reflected "clen" field is non-null and non-negative.
 * Instance state belongs to one response and is not synchronized; the reflection caches are static
 * and shared.
 */
package com.ixnodor.agent.js.wrapper.weblogic;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * 响应流包装
 */
public class WebLogicOutputStream extends ServletOutputStream {

  private static final AgentLog log = IxnodorLogger.getLog(WebLogicOutputStream.class);

  // 需要返回的响应
  private HttpServletResponse delegate;
  // 注入的js地址
  private String jsEnvAdd = null;
  private String env = null;
  private String jsInjectPosition = null;
  private String jsInject;
  // 响应状态标识
  private boolean isInjected = false;
  private boolean canInjected = true;
  //当前响应体长度
  private int contentLengthWrite = 0;
  //需要设置的响应体长度
  private int contentLengthInjected = 0;
  //原有的响应体长度
  private int contentLengthOrigin = -1;
  // Trailing bytes of an incomplete character, held until the next write.
  private byte[] carry = null;

  private int beginCount = 0;
  private int endCount = 0;

  private static ConcurrentHashMap<String, Method> methodMaps = new ConcurrentHashMap<>();
  private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<>();


  public WebLogicOutputStream(HttpServletResponse response, String jsEnvAdd, String env, String jsInjectPosition) {
    super();
    this.delegate = response;
    this.jsEnvAdd = jsEnvAdd;
    this.env = env;
    this.jsInjectPosition = jsInjectPosition;
  }

  /**
   * write
   */
  public void write(int b) throws IOException {
    // Held-back bytes go out first so byte order is kept; single bytes skip injection and are not
    // added to contentLengthWrite.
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

  /**
   * carry is cleared before writing, so a failed write does not send the same bytes again on the
   * next call.
   */
  private void writeCarry() throws IOException {
    if (carry != null) {
      byte[] c = carry;
      carry = null;
      contentLengthWrite += c.length;
      delegate.getOutputStream().write(c);
    }
  }

  public void write(byte b[], int off, int len) throws IOException {
    // Bytes held back last time are prepended, e.g. 1 carried byte plus len 10 gives an 11-byte
    // array from offset 0, so a character split across writes decodes whole.
    if (carry != null) {
      byte[] joined = new byte[carry.length + len];
      System.arraycopy(carry, 0, joined, 0, carry.length);
      System.arraycopy(b, off, joined, carry.length, len);
      b = joined;
      off = 0;
      len = joined.length;
      carry = null;
    }
    // Kept after the join so the catch block can write exactly what arrived, carried bytes
    // included.
    byte[] bOrigin = b;
    int offOrigin = off;
    int lenOrigin = len;
    try {
      log.debug("init off:%s,len:%s,contentLength:%s", off, len, contentLengthWrite);

      ServletOutputStream outputStream = delegate.getOutputStream();
      //检测流类型是否为支持注入的
      canInjected = isServletStream(outputStream);
      if (!canInjected) {
        log.debug("canInjected false!");
        contentLengthWrite += len;
        outputStream.write(b, off, len);
        return;
      }
      String bodyString = null;
      String characterEncoding = delegate.getCharacterEncoding();
      log.debug("characterEncoding :%s", characterEncoding);
      if (!isInjected) {
        // The last tail bytes move into carry and are left out of this chunk's decode and write;
        // the next write, flush or close sends them.
        int tail = Util.incompleteTail(b, off, len, characterEncoding);
        if (tail > 0) {
          carry = new byte[tail];
          System.arraycopy(b, off + len - tail, carry, 0, tail);
          len -= tail;
        }
        bodyString = UtilWeblogic.genBodyString(b, off, len, characterEncoding);
        //统计开始标签个数
        int beginCountTemp = UtilWeblogic.indexHtmlBeginCount(bodyString, jsInjectPosition);
        log.debug("one time begin count :%s", beginCountTemp);
        beginCount += beginCountTemp ;
        log.debug("allbegin count :%s", beginCount);
        // With no opening tag seen yet the chunk passes through, but later chunks are still
        // scanned because canInjected is recomputed each call.
        if (beginCount == 0) {
          canInjected = false;
          contentLengthWrite += len;
          outputStream.write(b, off, len);
          return;
        }

        //获取设置插桩信息
        if (StringUtil.isEmpty(jsInject)) {
          // Runs only while jsInject is unset; it may turn canInjected off, which the next check
          // honours.
          setJSInject(outputStream);
        }
        if (!canInjected) {
          contentLengthWrite += len;
          outputStream.write(b, off, len);
          return;
        }

        //获取end标签是否存在
        int endCountTemp = UtilWeblogic.indexHtmlEndCount(bodyString, jsInjectPosition);
        log.debug("one time end count :%s", endCountTemp);
        endCount += endCountTemp;
        log.debug("allend count :%s", endCount);
        //结束标签个数不少于开始标签时才进行插桩
        if ((endCount != 0 && endCount >= beginCount)) {
          log.debug("begin html inject ，jsInjectPosition : %s", jsInjectPosition);
          String injectDatas = UtilWeblogic.genJSInjectDatas(bodyString, jsInjectPosition, jsInject);
          log.debug("injectDatas : %s", injectDatas);
          // Null means this chunk has no closing tag, so it is written as is; otherwise the whole
          // chunk is re-encoded with the snippet inside.
          if (injectDatas != null) {
            if (StringUtil.isEmpty(characterEncoding)) {
              b = injectDatas.getBytes();
            } else {
              b = injectDatas.getBytes(characterEncoding);
            }
            off = 0;
            len = b.length;
            isInjected = true;
          }
        }
      }
      contentLengthWrite += len;
      //如果服务器真实响应达到原始长度且并未执行过插桩 则进行字符串结尾添加
      if (contentLengthWrite >= contentLengthOrigin
          && contentLengthOrigin >= 0
          && !isInjected
          && !StringUtil.isEmpty(bodyString)
          && !StringUtil.isEmpty(jsInject)) {
        b = UtilWeblogic.tailJSInjectContent(bodyString, jsInject, characterEncoding);
        off = 0;
        contentLengthWrite -= len;
        len = b.length;
        contentLengthWrite += len;
        isInjected = true;
      }
      //设置响应长度
      if (isInjected) {
        setWeblogicContentLength(outputStream);
      }
      log.debug("off:%s,len:%s,contentLength:%s", off, len, contentLengthWrite);
      outputStream.write(b, off, len);
    } catch (Throwable e) {
      log.warn("write failed : %s", e);
      //异常情况直接进行输出
      carry = null;
      delegate.getOutputStream().write(bOrigin, offOrigin, lenOrigin);
    }
  }

  /**
   * 读取原始Content-Length并生成注入的js字符串
   */
  private void setJSInject(ServletOutputStream outputStream) {
    try {
      //目前仅支持weblogic的ServletOutputStreamImpl
      Field clen = ReflectUtil.getFieldFromCache(fieldMaps, outputStream, "clen");
      Object clenObj = clen.get(outputStream);

      log.debug("clenObj :%s", clenObj);
      if (clenObj == null) {
        canInjected = false;
        return;
      }
      contentLengthOrigin = Integer.parseInt(clenObj.toString());
      log.debug("length int :%s", contentLengthOrigin);
      jsInject = UtilWeblogic.genIxnodor(env, jsEnvAdd);
      // E.g. clen 500 and a 60-byte snippet (platform default charset) declare 560; a negative
      // clen disables injection.
      if (contentLengthOrigin >= 0) {
        int length = jsInject.getBytes().length;
        contentLengthInjected = contentLengthOrigin + length;
        delegate.setContentLength(contentLengthInjected);
        canInjected = true;
      } else {
        canInjected = false;
      }
    } catch (Exception e) {
      //异常默认不进行后续注入操作
      log.warn("setJSInject failed :%s", e);
      canInjected = false;
    }
  }

  /**
   * 判断OutputStream是否支持注入
   */
  private boolean isServletStream(ServletOutputStream outputStream) {
    try {
      Class outputStreamClass = outputStream.getClass();
      log.debug("OutputStream type is :%s", outputStreamClass);
      // Matching is by class-name substring only.
      if (outputStreamClass.getName().contains("ServletOutputStreamImpl")) {
        return true;
      }
    } catch (Exception e) {
      //异常默认不进行后续注入操作
      log.warn("isServletStream failed :%s", e);
    }
    return false;
  }

  private void setWeblogicContentLength(ServletOutputStream outputStream) {
    // Done only when the config flag is set; reflection failures are logged and injection output
    // goes ahead anyway.
    if (JSInjectConfig.resetWeblogicContentLength) {
      try {
        Method setEnforceContentLength = ReflectUtil
            .getMethodFromCache(methodMaps, outputStream, "setEnforceContentLength", new Class[]{boolean.class});
        ReflectUtil.invokeMethod(outputStream, setEnforceContentLength, new Object[]{false});
        log.debug("setWeblogicContentLength success.");
      } catch (Exception e) {
        log.warn("setWeblogicContentLength failed :%s", e);
      }
    }

  }

  /**
   * Reports not ready when the delegate stream cannot be obtained or throws.
   */
  public boolean isReady() {
    boolean rtn = false;
    try {
      rtn = delegate.getOutputStream().isReady();
    } catch (Exception e) {
      log.error("isReady error:%s", e);
    }
    return rtn;
  }

  /**
   * A failure to fetch the delegate stream is logged and the listener is not registered.
   */
  public void setWriteListener(WriteListener listener) {
    try {
      delegate.getOutputStream().setWriteListener(listener);
    } catch (IOException e) {
      log.error("setWriteListener error:%s", e);
    }
  }
}
