/*
 * Helpers that decode response bytes to text, count and locate opening and closing tags, and
 * splice the agent's script tags into the text. The tag strings for a position are cached in
 * static fields that all threads share; the synchronized methods rebuild them when the position
 * changes. indexStrCount does the counting, lastIndexOf finds the splice point, and
 * getJSInjectContent builds the result.
 */
package com.ixnodor.agent.js.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class Util {
	private static final AgentLog log = IxnodorLogger.getLog(Util.class);
	/**
	 *  the value "ixnodor" will be used by mobile js agent to extract data
	 */
	public static final String JSINJECT_IDENTIFY = "ixnodor";
	/**
	 * Cache for indexHtmlEnd: the lower and upper case closing tags and their shared length.
	 */
	private static String indexPositon = null;
	private static String indexPositonUpperCase = null;
	/**
	 * Cache for indexHtmlBeginCount, separate from the closing-tag cache.
	 */
	private static String indexBeginPositon = null;
	private static String indexBeginPositonUpperCase = null;
	private static String indexEndPositon = null;
	private static String indexEndPositonUpperCase = null;
	private static int tagLength =0;
	
	public static String genBodyString(byte[] ori, int offset, int length,String characterEncoding) throws UnsupportedEncodingException {
		String str = "";
    	// A null encoding decodes with the platform default charset.
    	if(characterEncoding==null){
    		str = new String(ori,offset,length);
    	}else{
    		str = new String(ori,offset,length,characterEncoding);
    	}
    	log.debug("Util -------byte-------- body : %s",str);
    	return str;
    }
    
	/**
	 * The count of bytes at the end of the chunk that begin a character the chunk does not finish;
	 * 0 when the chunk ends whole or the encoding is unknown.
	 */
	public static int incompleteTail(byte[] b, int off, int len, String characterEncoding) {
		// Decoding with endOfInput false leaves the bytes of an unfinished multibyte sequence
		// unread in the buffer, so remaining() is the tail; e.g. a UTF-8 chunk ending in two of a
		// character's three bytes gives 2. Any exception, such as an unknown charset, gives 0.
		try {
			Charset cs = characterEncoding == null ? Charset.defaultCharset() : Charset.forName(characterEncoding);
			CharsetDecoder decoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
			ByteBuffer in = ByteBuffer.wrap(b, off, len);
			// The output buffer holds every char the input can yield, so decoding never stops
			// early and leaves whole characters unread.
			decoder.decode(in, CharBuffer.allocate((int) (len * decoder.maxCharsPerByte()) + 1), false);
			return in.remaining();
		} catch (Exception e) {
			return 0;
		}
	}

    /**
     * method for char[]
     */
    public static String genBodyString(char[] ori, int offset, int length) {
    	String str = new String(ori,offset,length);
    	log.debug("Util -------char-------- body : %s",str);
    	return str;
    }
    
    /**
     * Splits the body at indexHtmlEnd and puts the scripts at that point; returns null when the
     * closing tag is absent.
     */
    public static String genJSInjectDatas(String body,String position,String ixnodor,String jsEnvAdd){
    	int htmlEnd = indexHtmlEnd(body,position);
    	if(htmlEnd == -1){
    		return null;
    	}
    	int bodyLength = body.length();
    	log.debug("JsInjectWriter ----------- htmlEnd : %s ----------- body length:%s",htmlEnd,bodyLength);
    	String part1 = null;
    	String part2 = null;
    	if(htmlEnd == bodyLength){
    		part1 = body;
    		part2 = "";
    	}else{
    		part1 = body.substring(0,htmlEnd);
    		part2 = body.substring(htmlEnd);
    	}

    	return getJSInjectContent(part1, part2, ixnodor, jsEnvAdd).toString();
    }
    
    /**
     * Same as genJSInjectDatas, but the split point is just after the last closing script tag.
     */
    public static String genJSInjectScriptDatas(String body,String ixnodor,String jsEnvAdd){
    	int htmlEnd = indexScriptEnd(body);
    	if(htmlEnd == -1){
    		return null;
    	}
    	int bodyLength = body.length();
    	log.debug("JsInjectWriter ----------- script : %s ----------- body length:%s",htmlEnd,bodyLength);
    	String part1 = null;
    	String part2 = null;
    	if(htmlEnd == bodyLength){
    		part1 = body;
    		part2 = "";
    	}else{
    		part1 = body.substring(0,htmlEnd);
    		part2 = body.substring(htmlEnd);
    	}

    	return getJSInjectContent(part1, part2, ixnodor, jsEnvAdd).toString();
    }
    public static synchronized int indexHtmlBeginCount(String content ,String position){
    	
    	// The cached tag is rebuilt only when it does not contain the trimmed position, so
    	// repeated calls with one position reuse it.
    	if(indexBeginPositon == null || !indexBeginPositon.contains(position.trim())){
    		indexBeginPositon = "<"+position.trim();
    		indexBeginPositonUpperCase = "<"+position.trim().toUpperCase();
    	}
    	int count = indexStrCount(content,indexBeginPositon);
    	// The upper case form is counted only when the lower case count is zero, so the two counts
    	// are never added together.
    	if(count == 0){
    		count = indexStrCount(content,indexBeginPositonUpperCase);
    	}
    	return count;
    }
    public static synchronized int indexHtmlEndCount(String content ,String position){
    	if(indexEndPositon == null || !indexEndPositon.contains(position.trim())){
    		indexEndPositon = "</"+position.trim()+">";
    		indexEndPositonUpperCase = "</"+position.trim().toUpperCase()+">";
    	}
    	int count = indexStrCount(content,indexEndPositon);
    	if(count == 0){
    		count = indexStrCount(content,indexEndPositonUpperCase);
    	}
    	return count;
    	
    }
    /**
     * Returns the text after the closing tag, or from "</head>" for head; "" when the tag ends the
     * content, and the whole content when the tag is absent.
     */
    public static String genSurffixString(String content,String position){
    	int htmlPos = indexHtmlEnd(content,position);
    	if(htmlPos == content.length()){
    		return "";
    	}else if(htmlPos != -1){
    		content = content.substring(htmlPos);
    		return content;
    	}
    	return content;
    }
    /**
     * Counts lower case "<script" occurrences and falls back to upper case only when there are
     * none.
     */
    public static int indexScriptBeginCount(String content ,String position){
    	int count = indexStrCount(content,"<script");
    	if(count == 0){
    		count = indexStrCount(content,"<SCRIPT");
    	}
    	return count;
    }
    public static int indexScriptEndCount(String content ){
    	int count = indexStrCount(content,"</script");
    	if(count == 0){
    		count = indexStrCount(content,"</SCRIPT");
    	}
    	return count;
    }

    /**
     * Example: position "body" with "</body>" at index 10 returns 17, just after the tag. For
     * "head" it returns 10, so scripts land inside the head. The "head" test uses the trimmed
     * position.
     */
    public static synchronized int indexHtmlEnd(String content ,String position){

    	// Rebuilding also resets tagLength, which the offsets returned below depend on.
    	if(indexPositon == null || !indexPositon.contains(position.trim())){
    		indexPositon = "</"+position.trim()+">";
    		indexPositonUpperCase = "</"+position.trim().toUpperCase()+">";
    		tagLength = indexPositon.length();
    	}

    		//如果在" "内可能会截取到不需要的地方
        	int end = content.lastIndexOf(indexPositon);
        	if (end != -1){
        		if("head".equals(position.trim())){
        			return end;
        		}
        		return end + tagLength;
        	}
        	end = content.lastIndexOf(indexPositonUpperCase);
        	if (end != -1) {
        		if("head".equals(position.trim())){
        			return end;
        		}
        		return end + tagLength;
        	}
    	return -1;
    }
    /**
     * 9 is the length of "</script>", so the result is the index just after the last closing
     * script tag.
     */
    public static int indexScriptEnd(String content ){
    	int end = content.lastIndexOf("</script>") ;
    	if(end != -1){
    		return end + 9;
    	}
    	end = content.lastIndexOf("</SCRIPT>") ;
    	if(end != -1){
    		return end + 9;
    	}
    	return -1;
    }
    /**
     * Output is part1, then an inline var script only when ixnodor is non-null, then the
     * external script tag, then part2.
     */
    public static StringBuilder getJSInjectContent(String part1,String part2,String ixnodor,String jsEnvAdd){
    	StringBuilder sb2 = new StringBuilder(part1);
    	if (ixnodor != null) {
			log.debug("JSINJECT_IDENTIFY  ixnodor: %s",ixnodor);
			sb2.append("<script>var ");
			sb2.append(JSINJECT_IDENTIFY);
			sb2.append(" = \""+ ixnodor +"\"</script>");
		}
		sb2.append("<script src=\"");
		sb2.append(jsEnvAdd);
		sb2.append("\"></script>");
		sb2.append(part2);
		return sb2;
    }
    
    /**
     * Counts non-overlapping matches of des, skipping any match directly followed by ':' or 'e'.
     * Example: "<head" in "<head><header>" matches at 0, followed by '>', which counts; it matches
     * again at 6, followed by 'e', which is skipped; the result is 1. A null str gives 0.
     */
    public static int indexStrCount(String str ,String des){
    	if(str == null){
    		return 0;
    	}

		int count = 0;
		int posTemp1Pre = 0;
		int  posTemp1Now = -1;
		int desLength=des.length();

		/**
		 * 过滤indexOf("head") 获取到的变量名如：this.head等情况
		 */
		int strLength = str.length();
		while(true){
			posTemp1Now = str.indexOf(des,posTemp1Pre);
			// Each search resumes past the previous match, so overlapping occurrences are not
			// counted.
			posTemp1Pre = posTemp1Now+desLength;
			
			//退出
			if(posTemp1Now == -1){
				return count;
			}else if(posTemp1Pre>=strLength) {
				count++;
			}else if(str.charAt(posTemp1Pre)==':' || str.charAt(posTemp1Pre) == 'e'){
				// 这个位置不处理,定义情况：this.head.name || let head 这些情况下
			}else{
				count++;
			}
		}
    }
}
