/*
 * Wraps a servlet response's character writer and puts the ixnodor script into the first chunk
 * written once the configured closing tag has been seen at least as often as its opening tag. Each
 * overridden write overload funnels into write(char[], int, int), which keeps tag totals across
 * chunks until injection, chooses HTML or script placement, and then forwards the chars, rewritten
 * or not, to the wrapped response's getWriter(). Once isInjected is set, later chunks pass through
 * with only their byte count taken. Strict mode can postpone injection by one write when line
 * breaks follow the closing tag, and notJudgeSuffix holds that rule.
 */
package com.ixnodor.agent.js.wrapper;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;

public class JsInjectWriter extends PrintWriter {

    /**
     * The wrapped response: chars go to its getWriter(), and its character encoding sizes
     * contentLength.
     */
    private HttpServletResponse delegate;

    private static final AgentLog log = IxnodorLogger.getLog(JsInjectWriter.class);

    private String jsEnvAdd ;

    private String jsInjectPosition;

    private String ixnodor ;

    /**
     * Never reset and checked before any scanning, so each writer injects at most once.
     */
    private boolean isInjected = false;

    /**
     * Running total of bytes forwarded in the response's character encoding, counted after any substitution, so it includes the
     * injected text. It becomes the Content-Length when that header is reset.
     */
    private int contentLength = 0;

    /**
     * Opening-tag occurrences summed over every chunk seen before injection.
     */
    private int beginCount =0;

    /**
     * Closing-tag occurrences summed the same way; injection is considered only when this is
     * nonzero and not below beginCount.
     */
    private int endCount =0;

    /**
     * Script open and close tags found after the closing tag, summed across chunks; any nonzero
     * total moves the writer from HTML placement to script placement.
     */
    private int scriptBeginCount=0;

    private int scriptEndCount =0;

    /**
     * 1 arms a single strict-mode postponement; it drops to 0 after the first check, so the delay
     * can't repeat.
     */
    private int injectDelayCount = 0;

    /**
     * Minimum count of line-break characters after the closing tag that postpones injection; the
     * constructor replaces this 2 with the configured value.
     */
    private int spaceCount = 2;

    public JsInjectWriter(HttpServletResponse response, String jsEnvAdd, String ixnodor, String jsInjectPosition) throws IOException {

        // PrintWriter needs a target up front, so the response's writer is passed, though the
        // write methods below call delegate.getWriter() themselves.
        super(response.getWriter());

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



    @Override
    public void write(int c) {

        // A single char takes the same path as a chunk of length 1.
        char[] buf = new char[1];

        buf[0] = (char) c;

        this.write(buf);

    }

    @Override
    public void write(char[] b, int off, int len) {

        log.debug("init off:%s,len:%s,contentLength:%s" ,new Object[]{off , len ,contentLength  });
        if (!isInjected) {

            // Each call scans only its own chunk's text; the running totals are what carry state
            // from one chunk to the next.
            String bodyString = Util.genBodyString(b, off, len);
            int count = Util.indexHtmlBeginCount(bodyString,jsInjectPosition);
            log.debug("one time begin count :%s" , new Object[]{count});
            beginCount += count;
            log.debug("allbegin count :%s" , new Object[]{beginCount});
            int count2 = Util.indexHtmlEndCount(bodyString,jsInjectPosition);
            log.debug("one time end count2 :%s" , new Object[]{count2});
            endCount += count2;
            log.debug("allend count2 :%s" ,new Object[]{endCount});
            // Example: one opening tag in an early chunk makes beginCount 1, and the chunk holding
            // the closing tag makes endCount 1, so 1 >= 1 allows injection; a second opening tag
            // would raise beginCount to 2 and hold injection off until a second closing tag.
            if((endCount !=0 ) &&  (endCount >= beginCount)){
                String surffixString = Util.genSurffixString(bodyString,jsInjectPosition);
                int scBeginCount = Util.indexScriptBeginCount(surffixString,jsInjectPosition);
                scriptBeginCount += (scBeginCount);
                log.debug("one time begin scBeginCount :%s" , new Object[]{scBeginCount});
                int scEndCount = Util.indexScriptEndCount(surffixString);
                log.debug("one time end scEndCount :%s" , new Object[]{scEndCount});
                scriptEndCount += (scEndCount);
                // No script tags after the closing tag, so the script is placed at the closing
                // tag, subject to the strict-mode check.
                if((scriptBeginCount == 0 && scriptEndCount == 0)){
                    if( notJudgeSuffix(surffixString)){
                        log.debug("begin html inject ，jsInjectPosition : %s",new Object[]{jsInjectPosition});
                        // A postponed injection finds its closing tag in an earlier chunk, so the script
                        // goes at the start of this one.
                        String injectDatas = count2 == 0 ? Util.getJSInjectContent("", bodyString, ixnodor, jsEnvAdd).toString()
                                : Util.genJSInjectDatas(bodyString, jsInjectPosition, ixnodor, jsEnvAdd);
                        log.debug("injectDatas : %s" , new Object[]{injectDatas});
                        // A null result leaves the chunk as it is and isInjected false, so the
                        // next write tries again.
                        if (injectDatas != null) {
                            b = injectDatas.toCharArray();
                            off = 0;
                            len = b.length;
                            isInjected = true;
                        }
                    }else{
                        // Postponed: this chunk goes out unchanged, and with injectDelayCount at 0
                        // the next write that still meets the tag condition injects at once.
                        log.debug(" will begin html inject nextRead !!", new Object[0]);
                        injectDelayCount = 0;
                    }
                }else if(scriptEndCount >= scriptBeginCount){
                    log.debug("begin script inject !!", new Object[0]);
                    String injectDatas = Util.genJSInjectScriptDatas(bodyString, ixnodor, jsEnvAdd);
                    log.debug("injectDatas : %s" , new Object[]{injectDatas});
                    if (injectDatas != null) {
                        b = injectDatas.toCharArray();
                        off = 0;
                        len = b.length;
                        isInjected = true;
                    }
                }
            }
        }
        // Counts encoded bytes, not chars. Example: "é" adds 2 under UTF-8 and 1 under ISO-8859-1.
        contentLength += new String(b, off, len).getBytes(Charset.forName(delegate.getCharacterEncoding())).length;
        // Content-Length is rewritten only after injection and only when the JBoss option is on;
        // each later write raises it to the new total.
        if(isInjected && JSInjectConfig.jsInjectJboss()){
            delegate.setContentLength(contentLength);
        }
        try {
            log.debug("off:%s,len:%s,contentLength:%s" ,new Object[]{off, len, contentLength});
            // Failures are logged as warnings and not rethrown, since PrintWriter's write methods
            // declare no IOException.
            delegate.getWriter().write(b, off, len);
        }catch (Exception e){
            log.warn("js inject failed! %s",e);
        }

    }



    @Override
    public void write(char[] buf) {
        this.write(buf, 0, buf.length);
    }

    @Override
    public void write(String s, int off, int len) {
        // off and len index into the char array of s, whose positions match the string's.
        this.write(s.toCharArray(), off, len);
    }

    @Override
    public void write(String s) {
        this.write(s.toCharArray(), 0, s.length());
    }


    /**
     * In strict mode, checks once whether the text after the end tag holds at least
     * spaceCount line breaks; if so, injection is deferred to the next write.
     */
    private boolean notJudgeSuffix(String surffixString) {

        log.debug("begin notJudgeSuffix:%s",new Object[]{surffixString});

        // Strict mode is off or its one postponement is used up, so injection goes ahead now.
        if(injectDelayCount == 0){
            return  true;
        }else{
            if(scriptBeginCount>0 || scriptEndCount >0){
                return true;
            }else {
                // Disarmed before the count, so whatever the outcome this check runs at most once
                // per writer.
                injectDelayCount = 0 ;

                int length = surffixString.length();
                log.debug("surffixString length :%s",new Object[]{length});

                // Example with spaceCount 2: the suffix "\r\n\r\n" loses 2 chars here, and 2 >= 2
                // postpones; the suffix "\r\n" loses 1 here, then removing "\r" makes the total 2,
                // because the second count covers "\n" and "\r" together, and that also postpones.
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

        // Fewer line breaks than spaceCount, so injection goes ahead in the current write.
        return true;

    }



}
