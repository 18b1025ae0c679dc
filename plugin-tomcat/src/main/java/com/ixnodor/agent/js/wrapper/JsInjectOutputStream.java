/*
 * Passes response bytes to the underlying response's stream, decoding each chunk to text until the
 * script is injected. Opening and closing tag counts for the configured position build up across
 * writes; once the closing tags are at least as many as the opening ones, that one chunk is
 * rewritten with the script tags and isInjected stops all further scanning. Bytes of a character
 * split across writes are held in carry, then put in front of the next write(byte[]) or written as
 * they are by write(int), flush or close.
 */
package com.ixnodor.agent.js.wrapper;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.js.util.Util;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

public class JsInjectOutputStream extends ServletOutputStream {
	private static final AgentLog log = IxnodorLogger.getLog(JsInjectOutputStream.class);
	private HttpServletResponse delegate;
	private String jsEnvAdd=null;
	private String ixnodor=null;
	private String jsInjectPosition=null;
	private boolean isInjected=false;
	private int contentLength=0;
	private int beginCount=0;
	private int endCount=0;
	private int scriptBeginCount=0;
	private int scriptEndCount=0;
	private int injectDelayCount = 0;
	private int spaceCount = 2;
	// Trailing bytes of an incomplete character, held until the next write.
	private byte[] carry = null;

	
	public JsInjectOutputStream(HttpServletResponse response,String jsEnvAdd,String ixnodor,String jsInjectPosition){
		this.delegate = response;
		this.jsEnvAdd = jsEnvAdd;
		this.ixnodor = ixnodor;
		this.jsInjectPosition = jsInjectPosition;
		// Strict mode sets a one-time delay: notJudgeSuffix may postpone injection once when many
		// line breaks follow the closing tag.
		if(AgentConfig.getInstance().getJsModel().isJsInjectStrict()){
			injectDelayCount = 1;
		}else{
			injectDelayCount = 0;
		}
		spaceCount = AgentConfig.getInstance().getJsModel().getJsInjectSpace();
	}

	@Override
	public void write(int b) throws IOException {
		writeCarry();
		delegate.getOutputStream().write(b);
	}
	
	@Override
	public void write(byte[] b,int off, int len) throws IOException {
		log.debug("init off:%s,len:%s,contentLength:%s",off,len,contentLength);
		String characterEncoding = delegate.getCharacterEncoding();
		// Held bytes go in front so the split character decodes whole in this chunk.
		if(carry != null){
			byte[] joined = new byte[carry.length + len];
			System.arraycopy(carry,0,joined,0,carry.length);
			System.arraycopy(b,off,joined,carry.length,len);
			b = joined;
			off = 0;
			len = joined.length;
			carry = null;
		}
		if(!isInjected){
			// The tail is split off only before injection; afterwards bytes pass through without
			// being decoded.
			int tail = Util.incompleteTail(b,off,len,characterEncoding);
			if(tail > 0){
				carry = new byte[tail];
				System.arraycopy(b,off+len-tail,carry,0,tail);
				len -= tail;
			}
			String bodyString = Util.genBodyString(b,off,len,characterEncoding);
			int count = Util.indexHtmlBeginCount(bodyString,jsInjectPosition);
			log.debug("one time begin count :%s",count);
			beginCount += count;
			log.debug("allbegin count :%s",beginCount);

			int count2 = Util.indexHtmlEndCount(bodyString,jsInjectPosition);
			log.debug("one time end count2 :%s",count2);
			endCount += count2;
			log.debug("allend count2 :%s",endCount);
			
			// Example: two opening tags seen but one closing tag means waiting; a closing tag with
			// no opening tag counted is enough to inject.
			if(endCount == 0 || endCount < beginCount){//如果body做过压缩等操作，则beginCount可能等于0
				//暂时不注入...等待下一次循环
			}else{
				String surffixString = Util.genSurffixString(bodyString,jsInjectPosition);
				
				//<script注入的一些逻辑，js放置到后面的情况
				int scBeginCount = Util.indexScriptBeginCount(surffixString,jsInjectPosition);
				scriptBeginCount += scBeginCount;
				log.debug("one time begin scBeginCount :%s",scBeginCount);

				int scEndCount = Util.indexScriptEndCount(surffixString);
				log.debug("one time end scEndCount :%s",scEndCount);
				
				scriptEndCount += scEndCount;	
				
				// With no script tags after the closing tag the script goes at the position;
				// otherwise it goes after the last "</script>" once those tags balance.
				if(scriptBeginCount == 0 && scriptEndCount == 0){
					//判断通过body内容后面的尾部是不是</html>
					if (notJudgeSuffix(surffixString)) {
						log.debug("begin html inject \uff0cjsInjectPosition : %s",jsInjectPosition);
						// A postponed injection finds its closing tag in an earlier chunk, so the script
						// goes at the start of this one.
						String injectDatas = count2 == 0 ? Util.getJSInjectContent("", bodyString, ixnodor, jsEnvAdd).toString()
								: Util.genJSInjectDatas(bodyString, jsInjectPosition,ixnodor,jsEnvAdd);
						
						log.debug("injectDatas : %s",injectDatas);
						if(injectDatas != null){
							if(characterEncoding == null){
								b = injectDatas.getBytes();
							}else{
								// The rewritten text is encoded again with the response charset,
								// and len becomes the new byte count, which includes the added
								// tags.
								b = injectDatas.getBytes(characterEncoding);
							}
							off = 0;
							len = b.length;
							isInjected = true;
						}						
					}else{
						log.debug(" will begin html inject nextRead !!");
						// The delay is spent, so the next write injects without checking, and its
						// chunk usually has no closing tag, which puts the script at its start.
						injectDelayCount = 0;								
					}
				} else {
					if (scriptEndCount >= scriptBeginCount) {
						log.debug("begin script inject !!");
						String injectDatas = Util.genJSInjectScriptDatas(bodyString,ixnodor,jsEnvAdd);
						log.debug("injectDatas : %s",injectDatas);
						if(injectDatas != null){
							if(characterEncoding == null){
								b = injectDatas.getBytes();
							}else{
								b = injectDatas.getBytes(characterEncoding);
							}
							off = 0;
							len = b.length;
							isInjected = true;
						}	
					}
				}
			}
		}
		
		// contentLength totals the bytes actually written; in JBoss mode Content-Length is updated
		// on every write after injection.
		contentLength+=len;
		if (  isInjected && JSInjectConfig.jsInjectJboss()) {
			delegate.setContentLength(contentLength);
		}

		log.debug("off:%s,len:%s,contentLength:%s",off,len,contentLength);
		delegate.getOutputStream().write(b,off,len);
	}
	
	/**
	 * Returns false, meaning postpone, when the text after the tag holds at least spaceCount '\n'
	 * or '\r' characters; e.g. spaceCount 2 with suffix "\n\n" removes 2 and postpones. Resetting
	 * injectDelayCount makes this check run only once.
	 */
	private boolean notJudgeSuffix(String surffixString) {
		log.debug("begin notJudgeSuffix:%s",surffixString);
		if(injectDelayCount == 0){
			return true;
		}else {
			if(scriptBeginCount <= 0 && scriptEndCount <= 0){
				injectDelayCount = 0;
				int length = surffixString.length();
				log.debug("surffixString length :%s",length);
				
				surffixString = surffixString.replace("\n", "");
				int relaceLength= length - surffixString.length();
				log.debug("surffixString replaceLength1 :%s",relaceLength);
				if(relaceLength >= spaceCount){
					return false;
				}		
				
				relaceLength= length - surffixString.replace("\r", "").length();
				log.debug("surffixString replaceLength2 :%s",relaceLength);
				if(relaceLength >= spaceCount){
					return false;
				}		
				
				return true;
			}else{
				return true;
			}
		}
	}
	
	/**
	 * The field is cleared before writing so the same bytes are never written twice; they go out
	 * undecoded and are added to contentLength.
	 */
	private void writeCarry() throws IOException {
		if(carry != null){
			byte[] c = carry;
			carry = null;
			contentLength += c.length;
			if (isInjected && JSInjectConfig.jsInjectJboss()) {
				delegate.setContentLength(contentLength);
			}
			delegate.getOutputStream().write(c);
		}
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
	 * Non-blocking IO APIs for async servlets
	 */

	@Override
	public boolean isReady() {
		// Any failure to get the underlying stream reports the stream as not ready.
		boolean rtn = false;
		try {
			rtn = delegate.getOutputStream().isReady();
		} catch (Exception e) {
			log.error("isReady :", e);
		}
		return rtn;
	}

	@Override
	public void setWriteListener(WriteListener listener) {
		try {
			delegate.getOutputStream().setWriteListener(listener);
		} catch (IOException e) {
			log.error("setWriteListener :", e);
		}
	}
	
}
