package com.ixnodor.agent.js.wrapper.weblogic;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * weblogic 插桩处理工具类
 */
public class UtilWeblogic {
    /**
     * Every tag pattern below is cached in static fields and shared by all callers and threads.
     */
    private static final AgentLog log = IxnodorLogger.getLog(UtilWeblogic.class);
    public static final String JSINJECT_IDENTIFY = "ixnodor";
    private static String indexPositon = null;
    private static String indexPositonUpperCase = null;
    private static String indexBeginPositon = null;
    private static String indexBeginPositonUpperCase = null;
    private static String indexEndPositon = null;
    private static String indexEndPositonUpperCase = null;
    private static int tagLength = 0;

    /**
     * 生成响应体字符串
     *
     * @param ori               原始byte
     * @param off               偏移量
     * @param len               长度
     * @param characterEncoding 编码
     * @return String
     * @throws UnsupportedEncodingException 异常
     */
    public static String genBodyString(byte[] ori, int off, int len, String characterEncoding) throws UnsupportedEncodingException {
        String str = null;
        if (StringUtil.isEmpty(characterEncoding)) {
            // An empty encoding falls back to the platform default charset.
            str = new String(ori, off, len);
        } else {
            str = new String(ori, off, len, characterEncoding);
        }
        log.debug("Util -------byte-------- body : %s", str);
        return str;
    }

    /**
     * 生成插入js字符串
     *
     * @param body          body 响应体
     * @param position      js注入位置
     * @param jsInject      js字符串
     * @return String
     */
    public static String genJSInjectDatas(String body, String position, String jsInject) {
        // -1 means the closing tag is not in this body, and the caller treats the null result as
        // "not injected here".
        int htmlEnd = indexHtmlEnd(body, position);
        if (htmlEnd == -1) {
            return null;
        }
        int bodyLength = body.length();

        log.debug("JsInjectWriter ----------- htmlEnd : %s ----------- body length:%s", htmlEnd, bodyLength);
        String part1 = null;
        String part2 = null;
        // Inserting at the very end needs no split. For "<body></body>" with "body", the insertion
        // point is 13, which is the body length.
        if (htmlEnd == bodyLength) {
            part1 = body;
            part2 = "";
        } else {
            part1 = body.substring(0, htmlEnd);
            part2 = body.substring(htmlEnd);
        }
        return getJSInjectContent(part1, part2, jsInject).toString();
    }

    /**
     * 生成注入JS字符串累加至响应体
     *
     * @param body              body 响应体
     * @param jsInject          js字符串
     * @param characterEncoding characterEncoding编码
     * @return String
     * @throws UnsupportedEncodingException 异常
     */
    public static byte[] tailJSInjectContent(String body, String jsInject, String characterEncoding) throws UnsupportedEncodingException {
        log.debug("tailJSInjectContent origin : %s ", body);
        String result = body + jsInject;
        log.debug("tailJSInjectContent Rresult: %s ", result);

        if (StringUtil.isEmpty(characterEncoding)) {
            return result.getBytes();
        } else {
            return result.getBytes(characterEncoding);
        }
    }

    /**
     * 统计响应体中开始标签的个数
     *
     * @param content  响应体
     * @param position 标签名
     * @return int
     */
    public static synchronized int indexHtmlBeginCount(String content, String position) {
        // The cached tag is rebuilt only when it does not already contain the trimmed name.
        if (indexBeginPositon == null || !indexBeginPositon.contains(position.trim())) {
            indexBeginPositon = "<" + position.trim();
            indexBeginPositonUpperCase = "<" + position.trim().toUpperCase();
        }
        // The upper-case form is tried only when the lower-case form never occurs. Mixed case is
        // not counted.
        int count = indexStrCount(content, indexBeginPositon);
        if (count == 0) {
            count = indexStrCount(content, indexBeginPositonUpperCase);
        }
        return count;
    }

    /**
     * 统计响应体中结束标签的个数
     *
     * @param content  响应体
     * @param position 标签名
     * @return int
     */
    public static synchronized int indexHtmlEndCount(String content, String position) {
        if (indexEndPositon == null || !indexEndPositon.contains(position.trim())) {
            indexEndPositon = "</" + position.trim() + ">";
            indexEndPositonUpperCase = "</" + position.trim().toUpperCase() + ">";
        }
        int count = indexStrCount(content, indexEndPositon);
        if (count == 0) {
            count = indexStrCount(content, indexEndPositonUpperCase);
        }
        return count;
    }

    /**
     * 获取响应体中js插入点
     *
     * @param content  响应体
     * @param position 插入标签位置
     * @return int
     */
    public static synchronized int indexHtmlEnd(String content, String position) {

        // tagLength comes from the lower-case tag and is reused for the upper-case match. That
        // works because ASCII tag names keep their length when upper-cased.
        if (indexPositon == null || !indexPositon.contains(position.trim())) {
            indexPositon = "</" + position.trim() + ">";
            indexPositonUpperCase = "</" + position.trim().toUpperCase() + ">";
            tagLength = indexPositon.length();
        }

        //先获取小写的
        int end = content.lastIndexOf(indexPositon);
        if (end != -1) {
            // For "head" the insertion point is the start of "</head>", which puts the script
            // inside head. Other tags insert after the closing tag. The comparison uses the
            // trimmed name.
            if ("head".equals(position.trim())) {
                return end;
            }
            return end + tagLength;
        }

        //如果小写找不到 找大写的
        end = content.lastIndexOf(indexPositonUpperCase);
        if (end != -1) {
            if ("head".equals(position.trim())) {
                return end;
            }
            return end + tagLength;
        }
        return -1;
    }

    /**
     * 生成js字符串
     *
     * @param env               环境变量
     * @param jsEnvAdd         js的url
     * @return String
     */
    public static String genIxnodor(String env, String jsEnvAdd) {
        // With env "x" and jsEnvAdd "a.js" this yields <script>var ixnodor = "x"</script><script
        // src="a.js"></script>. A null env drops the first script.
        StringBuilder sb = new StringBuilder();
        if (env != null) {
            log.debug("JSINJECT_IDENTIFY  ixnodor: %s", env);
            sb.append("<script>var ");
            sb.append(JSINJECT_IDENTIFY);
            sb.append(" = \"" + env + "\"</script>");
        }
        sb.append("<script src=\"");
        sb.append(jsEnvAdd);
        sb.append("\"></script>");
        return sb.toString();
    }

    /**
     * js插入响应体操作
     *
     * @param part1   插入标签前的内容
     * @param part2   插入标签后的内容
     * @param jsInject 插入js字符串
     * @return StringBuilder
     */
    public static StringBuilder getJSInjectContent(String part1, String part2, String jsInject) {
        StringBuilder sb = new StringBuilder(part1);
        sb.append(jsInject);
        sb.append(part2);
        return sb;
    }

    /**
     * 统计str中des的次数（des后紧跟':'或'e'的不计）
     *
     * @param str 源字符串
     * @param des 目标字符串
     * @return int int
     */
    public static int indexStrCount(String str, String des) {
        if (str == null) {
            return 0;
        }

        int count = 0;
        int prevPos = 0;
        int pos = -1;
        int desLength = des.length();
        int strLength = str.length();

        while ((pos = str.indexOf(des, prevPos)) != -1) {
            // The search resumes after the whole match, so occurrences never overlap.
            prevPos = pos + desLength;
            // A match at the very end of the string always counts.
            if (prevPos >= strLength) {
                count++;
                continue;
            }
            // A following ':' or 'e' is skipped. For example, "<head" counts once in
            // "<head><header>".
            if (str.charAt(prevPos) != ':' && str.charAt(prevPos) != 'e') {
                count++;
            }
        }
        return count;
    }

}
