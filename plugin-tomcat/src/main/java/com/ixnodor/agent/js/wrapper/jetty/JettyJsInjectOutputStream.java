/*
 * Wraps a Jetty response's byte output stream, puts the ixnodor script into the first qualifying
 * chunk, and keeps Content-Length in step with the larger body. Before injection, each write
 * decodes its bytes with the response encoding. Any trailing bytes of a split character are held
 * back in carry and placed in front of the next write, and the single-byte write, flush and close
 * send carry first so byte order is kept. Tag counting, strict-mode postponement and placement use
 * the same running totals as the writer wrappers, except that a jetty marker in JSInjectConfig.js
 * forces HTML placement. The Content-Length update depends on which Jetty marker that string
 * contains.
 */
package com.ixnodor.agent.js.wrapper.jetty;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

public class JettyJsInjectOutputStream extends ServletOutputStream {

    private static final AgentLog log = IxnodorLogger.getLog(JettyJsInjectOutputStream.class);
    /**
     * Reflection caches shared by every instance and filled through ReflectUtil: methodMap holds
     * getHeader, and fieldMap holds the response's _contentLength field.
     */
    private static Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
    private static Map<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();


    private HttpServletResponse delegate;

    private String jsEnvAdd = null;
    private String ixnodor = null;

    private String jsInjectPosition = null;
    private boolean isInjected = false;

    /**
     * Bytes sent to the wrapped stream after substitution, added to by write(byte[], int, int) and
     * writeCarry; this is the value given to setContentLength.
     */
    private int contentLength = 0;
    // Trailing bytes of an incomplete character, held until the next write.
    private byte[] carry = null;

    /**
     * Content-Length header as first read under jetty7, -1 until then; it is read only once, so
     * later calls don't add the script length again to a value this class already raised.
     */
    private int headerLength = -1;

    private int beginCount =0;

    private int endCount =0;

    private int scriptBeginCount=0;

    private int scriptEndCount =0;

    /**
     * 1 arms the single strict-mode postponement and 0 means inject as soon as the tags allow.
     */
    private int injectDelayCount = 0;

    private int spaceCount = 2;

    public JettyJsInjectOutputStream(HttpServletResponse response, String jsEnvAdd, String ixnodor, String jsInjectPosition){

        this.delegate = response;
        this.jsEnvAdd = jsEnvAdd;
        this.ixnodor = ixnodor;
        this.jsInjectPosition = jsInjectPosition;

        if(AgentConfig.getInstance().getJsModel().isJsInjectStrict()){
            injectDelayCount = 1;
        }else{
            injectDelayCount = 0;
        }
        spaceCount = AgentConfig.getInstance().getJsModel().getJsInjectSpace();

    }


    /**
     * Carry bytes go out before b so a held-back partial character stays ahead of the byte that
     * follows it; b itself is not scanned for tags.
     */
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

    /**
     * Sends held-back bytes unchanged and counts them; carry is cleared first so a repeat call
     * can't resend them.
     */
    private void writeCarry() throws IOException {
        if (carry != null) {
            byte[] c = carry;
            carry = null;
            contentLength += c.length;
            delegate.getOutputStream().write(c);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        // Puts last call's held-back bytes in front so the split character decodes whole. Example:
        // 2 carried bytes and a 10-byte write give a 12-byte array with off 0 and len 12.
        if (carry != null) {
            byte[] joined = new byte[carry.length + len];
            System.arraycopy(carry, 0, joined, 0, carry.length);
            System.arraycopy(b, off, joined, carry.length, len);
            b = joined;
            off = 0;
            len = joined.length;
            carry = null;
        }
        log.debug("init off:%s,len:%s,contentLength:%s" ,new Object[]{off , len ,contentLength  });
        String characterEncoding = delegate.getCharacterEncoding();


        // After injection there is no splitting or decoding, and bytes pass straight through.
        if (!isInjected) {

            // If incompleteTail returns 2 for a 100-byte chunk, bytes 98 and 99 move to carry and
            // only the first 98 are decoded and written now.
            int tail = Util.incompleteTail(b, off, len, characterEncoding);
            if (tail > 0) {
                carry = new byte[tail];
                System.arraycopy(b, off + len - tail, carry, 0, tail);
                len -= tail;
            }
            String bodyString = Util.genBodyString(b, off, len,characterEncoding);
            int count = Util.indexHtmlBeginCount(bodyString,jsInjectPosition);
            log.debug("one time begin count :%s" , new Object[]{count});
            beginCount += count;
            log.debug("allbegin count :%s" , new Object[]{beginCount});
            int count2 = Util.indexHtmlEndCount(bodyString,jsInjectPosition);
            log.debug("one time end count2 :%s" , new Object[]{count2});
            endCount += count2;
            log.debug("allend count2 :%s" ,new Object[]{endCount});

            // Same balance rule as the writers: at least one closing tag, and no fewer closing
            // than opening tags across all chunks so far.
            if((endCount !=0) && (endCount >= beginCount)){
                String surffixString = Util.genSurffixString(bodyString,jsInjectPosition);
                int scBeginCount = Util.indexScriptBeginCount(surffixString,jsInjectPosition);
                scriptBeginCount += (scBeginCount);
                log.debug("one time begin scBeginCount :%s" , new Object[]{scBeginCount});
                int scEndCount = Util.indexScriptEndCount(surffixString);
                log.debug("one time end scEndCount :%s" , new Object[]{scEndCount});
                scriptEndCount += (scEndCount);

                // With a jetty marker in JSInjectConfig.js, HTML placement is used even when
                // script tags follow the closing tag, and notJudgeSuffix then skips its line-break
                // check whenever a script count is nonzero.
                if((scriptBeginCount == 0 && scriptEndCount == 0) || JSInjectConfig.js.contains("jetty")){
                    if( notJudgeSuffix(surffixString)){
                        log.debug("begin html inject ，jsInjectPosition : %s",new Object[]{jsInjectPosition});
                        // A postponed injection finds its closing tag in an earlier chunk, so the script
                        // goes at the start of this one.
                        String injectDatas = count2 == 0 ? Util.getJSInjectContent("", bodyString, ixnodor, jsEnvAdd).toString()
                                : Util.genJSInjectDatas(bodyString, jsInjectPosition, ixnodor, jsEnvAdd);
                        log.debug("injectDatas : %s" , new Object[]{injectDatas});
                        // The replacement is re-encoded in the response encoding, or the platform
                        // default when none is set, so len becomes its byte length.
                        if (injectDatas != null) {

                            if (characterEncoding == null) {
                                b = injectDatas.getBytes();
                            } else {
                                b = injectDatas.getBytes(characterEncoding);
                            }

                            off = 0;
                            len = b.length;

                            isInjected = true;
                        }
                    }else{
                        // Postponed: these bytes go out unchanged, and the next qualifying write
                        // injects at once.
                        log.debug(" will begin html inject nextRead !!", new Object[0]);
                        injectDelayCount = 0;
                    }
                }else if(scriptEndCount >= scriptBeginCount){
                    log.debug("begin script inject !!", new Object[0]);
                    String injectDatas = Util.genJSInjectScriptDatas(bodyString, ixnodor, jsEnvAdd);
                    log.debug("injectDatas : %s" , new Object[]{injectDatas});
                    if (injectDatas != null) {

                        if (characterEncoding == null) {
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

        }

        // Bytes actually sent in this call, after carry was joined, the tail removed and any
        // substitution applied.
        contentLength += len;
        // Content-Length is adjusted once the script is in or any opening tag has been seen;
        // markers are checked in the order jetty7, jetty8, jetty9, and the first match wins.
        if (isInjected || this.beginCount > 0) {
            if(JSInjectConfig.js.contains("jetty7")){
                // Content-Length is read through the reflected getHeader, whose Method is cached
                // in methodMap.
                Method getHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, delegate,
                        "getHeader", new Class<?>[]{String.class});
                Object lengthObject = ReflectUtil.invokeMethod(delegate, getHeaderMethod, new Object[]{"Content-Length"});
                if (lengthObject != null) {
                    if (headerLength < 0) {
                        headerLength = Integer.parseInt(lengthObject.toString());
                    }
                    int length = headerLength;
                    // While the declared length exceeds the bytes sent so far, the header becomes
                    // that length plus the char length of the bare script text; otherwise it
                    // becomes the running total. Example: declared 1000, 300 sent and a 50-char
                    // script give 1050.
                    if (length > contentLength) {
                        delegate.setContentLength(length + Util.getJSInjectContent("","",ixnodor,jsEnvAdd).length());
                    } else {
                        delegate.setContentLength(contentLength);
                    }
                }

            }else if(JSInjectConfig.js.contains("jetty8")){
                // jetty8 sets the running total, and only after injection.
                if(isInjected) {

                    delegate.setContentLength(contentLength);
                }
            }else if(JSInjectConfig.js.contains("jetty9")){
                // jetty9 reads the response's _contentLength field reflectively and updates the
                // header only after injection, when that field is non-null and not -1.
                Field contentLengthField = ReflectUtil.getFieldFromCache(fieldMap, delegate, "_contentLength");
                Object contentLengthObj = ReflectUtil.getField(delegate, contentLengthField);
                if(isInjected && contentLengthObj !=null && !"-1".equals(contentLengthObj.toString())) {
                    delegate.setContentLength(contentLength);
                }
            }
        }

        log.debug("off:%s,len:%s,contentLength:%s" ,new Object[]{ off, len, contentLength});
        // Unlike the writer wrappers, exceptions from this write reach the caller.
        delegate.getOutputStream().write(b, off, len);

    }

    /**
     * In strict mode, checks once whether the text after the end tag holds at least
     * spaceCount line breaks; if so, injection is deferred to the next write.
     */
    private boolean notJudgeSuffix(String surffixString) {

        log.debug("begin notJudgeSuffix:%s",new Object[]{surffixString});

        if(injectDelayCount == 0){
            return  true;
        }else{
            // Script counts can be nonzero here only under the jetty condition; the line-break
            // check is skipped and the postponement stays armed.
            if(scriptBeginCount>0 || scriptEndCount >0){
                return true;
            }else {
                // Disarmed before counting, so the line-break check runs at most once.
                injectDelayCount = 0 ;

                int length = surffixString.length();
                log.debug("surffixString length :%s",new Object[]{length});

                // With spaceCount 2, "\r\n" fails this "\n"-only count (1), but after "\r" is also
                // removed the total is 2, which postpones.
                surffixString = surffixString.replace("\n","");
                int relaceLength = length - surffixString.length();
                log.debug("surffixString replaceLength1 :%s",new Object[]{relaceLength});

                if(relaceLength >= spaceCount){
                    return false;
                }
                surffixString = surffixString.replace("\r","");
                relaceLength = length - surffixString.length();
                log.debug("surffixString replaceLength2 :%s",new Object[]{relaceLength});

                if(relaceLength >= spaceCount){
                    return false;
                }

            }
        }

        // Too few line breaks, so injection goes ahead in the current write.
        return true;
    }


    @Override
    public boolean isReady() {
        // Reports false when fetching or querying the wrapped stream throws, rather than passing
        // the error on.
        boolean rtn = false;
        try {
            rtn = this.delegate.getOutputStream().isReady();
        }catch (Exception e){
            log.error("isReady :",e);
        }
        return  rtn;
    }

    @Override
    public void setWriteListener(WriteListener listener) {
        try {
            // If getOutputStream throws an IOException, the error is logged and the listener is
            // not registered.
            this.delegate.getOutputStream().setWriteListener(listener);
        }catch (IOException e){
            log.error("setWriteListener :",e);
        }

    }
}
