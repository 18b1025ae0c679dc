/*
 * Wraps a Jetty response's character writer and puts the ixnodor script into the first chunk
 * written once the configured closing tag balances its opening tags. Each overridden write
 * overload funnels into write(char[], int, int), which sums tag and script counts across chunks,
 * picks HTML or script placement, and forwards the chars to the wrapped response's getWriter().
 * After injection, every write resets Content-Length to the running byte total. Strict mode can
 * postpone injection by one write, and notJudgeSuffix holds that rule.
 */
package com.ixnodor.agent.js.wrapper.jetty;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.js.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

public class JettyJsInjectWriter extends PrintWriter {


    private static Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

    /**
     * The original response: chars go to its writer, and its encoding sizes contentLength.
     */
    private HttpServletResponse delegate;

    private static final AgentLog log = IxnodorLogger.getLog(JettyJsInjectWriter.class);

    private String jsEnvAdd ;

    private String jsInjectPosition;

    private String ixnodor ;

    /**
     * Never reset and checked before scanning, so each writer injects at most once.
     */
    private boolean isInjected = false;

    /**
     * Encoded bytes forwarded so far, counted after substitution.
     */
    private int contentLength = 0;

    /**
     * Opening-tag count summed over chunks before injection.
     */
    private int beginCount =0;

    /**
     * Closing-tag count summed the same way; it must be nonzero and at least beginCount before
     * injection is tried.
     */
    private int endCount =0;

    /**
     * Script tag totals taken only from text after the closing tag; any nonzero value switches to
     * script placement.
     */
    private int scriptBeginCount=0;

    private int scriptEndCount =0;

    /**
     * 1 in strict mode arms one postponement, cleared after its first use.
     */
    private int injectDelayCount = 0;

    /**
     * Line-break threshold that triggers the postponement; the constructor overwrites the 2 with
     * the configured value.
     */
    private int spaceCount = 2;

    public JettyJsInjectWriter(HttpServletResponse response, String jsEnvAdd, String ixnodor, String jsInjectPosition) throws IOException {

        // The response's writer becomes PrintWriter's target, while the write methods below call
        // delegate.getWriter() directly.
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

        // A single char is scanned as a chunk of length 1.
        char[] buf = new char[1];

        buf[0] = (char) c;

        this.write(buf);

    }

    @Override
    public void write(char[] b, int off, int len) {

        log.debug("init off:%s,len:%s,contentLength:%s" ,new Object[]{off , len ,contentLength  });
        if (!isInjected) {

            // Only this chunk's text is scanned; state between chunks lives in the running totals.
            String bodyString = Util.genBodyString(b, off, len);
            int count = Util.indexHtmlBeginCount(bodyString,jsInjectPosition);
            log.debug("one time begin count :%s" , new Object[]{count});
            beginCount += count;
            log.debug("allbegin count :%s" , new Object[]{beginCount});
            int count2 = Util.indexHtmlEndCount(bodyString,jsInjectPosition);
            log.debug("one time end count2 :%s" , new Object[]{count2});
            endCount += count2;
            log.debug("allend count2 :%s" ,new Object[]{endCount});
            // Example: beginCount 2 from a nested opening tag and endCount 1 fail 1 >= 2, so
            // nothing happens until a second closing tag arrives.
            if((endCount !=0 ) &&  (endCount >= beginCount)){
                String surffixString = Util.genSurffixString(bodyString,jsInjectPosition);
                int scBeginCount = Util.indexScriptBeginCount(surffixString,jsInjectPosition);
                scriptBeginCount += (scBeginCount);
                log.debug("one time begin scBeginCount :%s" , new Object[]{scBeginCount});
                int scEndCount = Util.indexScriptEndCount(surffixString);
                log.debug("one time end scEndCount :%s" , new Object[]{scEndCount});
                scriptEndCount += (scEndCount);
                if((scriptBeginCount == 0 && scriptEndCount == 0)){
                    if( notJudgeSuffix(surffixString)){
                        log.debug("begin html inject ，jsInjectPosition : %s",new Object[]{jsInjectPosition});
                        // A postponed injection finds its closing tag in an earlier chunk, so the script
                        // goes at the start of this one.
                        String injectDatas = count2 == 0 ? Util.getJSInjectContent("", bodyString, ixnodor, jsEnvAdd).toString()
                                : Util.genJSInjectDatas(bodyString, jsInjectPosition, ixnodor, jsEnvAdd);
                        log.debug("injectDatas : %s" , new Object[]{injectDatas});
                        // A null result writes the chunk unchanged and retries on the next write.
                        if (injectDatas != null) {
                            b = injectDatas.toCharArray();
                            off = 0;
                            len = b.length;
                            isInjected = true;
                        }
                    }else{
                        // Postponed: the chunk goes out as is, and the next qualifying write
                        // injects at once.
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

        // Counts bytes in the response encoding, after substitution. That includes everything
        // written before injection.
        contentLength += new String(b, off, len).getBytes(Charset.forName(delegate.getCharacterEncoding())).length;
        // Once injected, every write, this one included, sets Content-Length to the running total,
        // so the header grows with the body; before injection it is left alone.
        if(isInjected ){
                delegate.setContentLength(contentLength);
        }
        try {
            log.debug("off:%s,len:%s,contentLength:%s" ,new Object[]{off, len, contentLength});
            // Errors are logged as warnings and not rethrown, since PrintWriter's write methods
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

        // Strict mode is off or already used up, so injection goes ahead now.
        if(injectDelayCount == 0){
            return  true;
        }else{
            if(scriptBeginCount>0 || scriptEndCount >0){
                return true;
            }else {
                // Disarmed first, so this check runs at most once per writer.
                injectDelayCount = 0 ;

                int length = surffixString.length();
                log.debug("surffixString length :%s",new Object[]{length});

                // Example with spaceCount 3: "\r\n\r\n" loses 2 chars here (2 < 3), then removing
                // "\r" makes the total 4, and 4 >= 3 postpones.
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

        // Line breaks below the threshold, so injection goes ahead now.
        return true;

    }



}
