/*
 * Static text helpers for script injection: decoding byte chunks, counting opening and closing
 * tags of the configured position, locating where the script goes, building the script markup and
 * re-encoding the result. Tag strings built from the position are cached in static fields, so the
 * counting and locating methods are synchronized to keep those shared fields consistent between
 * threads. Each tag search tries the lower-case form first and falls back to upper case only when
 * the lower-case form finds nothing.
 */
package com.ixnodor.agent.js.wrapper.tomcat;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;

import java.io.UnsupportedEncodingException;

public class UtilTomcat {
    private static final AgentLog log = IxnodorLogger.getLog(UtilTomcat.class);
    public static final String JSINJECT_IDENTIFY = "ixnodor";
    /**
     * Cached tag strings derived from the last position seen; each method rebuilds its pair when
     * the cached tag no longer contains the trimmed position.
     */
    private static String indexPositon = null;
    private static String indexPositonUpperCase = null;
    private static String indexBeginPositon = null;
    private static String indexBeginPositonUpperCase = null;
    private static String indexEndPositon = null;
    private static String indexEndPositonUpperCase = null;
    private static int tagLength = 0;

    /**
     * 将字节流转成字符串
     */
    public static String genBodyString(byte[] ori, int offset, int length, String characterEncoding) throws UnsupportedEncodingException {

        String str = null;
        if (StringUtil.isEmpty(characterEncoding)) {
            // Without an encoding the platform default charset is used, matching the re-encoding
            // in tailJSInjectContent and TomcatOutputStream.
            str = new String(ori, offset, length);
        } else {
            str = new String(ori, offset, length, characterEncoding);
        }
        log.debug("Util -------byte-------- body : %s", str);
        return str;
    }

    /**
     * 生成被注入后的相应信息
     */
    public static String genJSInjectDatas(String body, String position, String ixnodor) {
        // Splits the body at the index from indexHtmlEnd and puts the script between the halves;
        // e.g. with position body and "<body>x</body>", htmlEnd is 14, equal to the length, so the
        // script follows the whole text.
        int htmlEnd = indexHtmlEnd(body, position);
        if (htmlEnd == -1) {
            return null;
        }
        int bodyLength = body.length();
        log.debug("JsInjectWriter ----------- htmlEnd : %s ----------- body length:%s", htmlEnd, bodyLength);
        String part1 = null;
        String part2 = null;
        if (htmlEnd == bodyLength) {
            part1 = body;
            part2 = "";
        } else {
            part1 = body.substring(0, htmlEnd);
            part2 = body.substring(htmlEnd);
        }
        return getJSInjectContent(part1, part2, ixnodor).toString();
    }

    /**
     * 生成字节流
     */
    public static byte[] tailJSInjectContent(String body, String ixnodor, String characterEncoding) throws UnsupportedEncodingException {
        log.debug("tailJSInjectContent origin : %s ", body);
        String result = body + ixnodor;
        log.debug("tailJSInjectContent Rresult: %s ", result);
        if (StringUtil.isEmpty(characterEncoding)) {
            return result.getBytes();
        }
        return result.getBytes(characterEncoding);
    }

    /**
     * 统计BEGIN标签的个数
     */
    public static synchronized int indexHtmlBeginCount(String content, String position) {
        // A begin tag is only "<" plus the name, without ">", so tags carrying attributes such as
        // "<body class=..." still match.
        if (UtilTomcat.indexBeginPositon == null || !UtilTomcat.indexBeginPositon.contains(position.trim())) {
            UtilTomcat.indexBeginPositon = "<" + position.trim();
            UtilTomcat.indexBeginPositonUpperCase = "<" + position.trim().toUpperCase();
        }
        int count = UtilTomcat.indexStrCount(content, UtilTomcat.indexBeginPositon);
        if (count == 0) {
            count = UtilTomcat.indexStrCount(content, UtilTomcat.indexBeginPositonUpperCase);
        }
        return count;
    }

    /**
     * 统计END标签的个数
     */
    public static synchronized int indexHtmlEndCount(String content, String position) {
        if (UtilTomcat.indexEndPositon == null || !UtilTomcat.indexEndPositon.contains(position.trim())) {
            UtilTomcat.indexEndPositon = "</" + position.trim() + ">";
            UtilTomcat.indexEndPositonUpperCase = "</" + position.trim().toUpperCase() + ">";
        }
        int count = UtilTomcat.indexStrCount(content, UtilTomcat.indexEndPositon);
        if (count == 0) {
            count = UtilTomcat.indexStrCount(content, UtilTomcat.indexEndPositonUpperCase);
        }
        return count;
    }


    /**
     * 获取注入位置下标：head 为结束标签的首字符下标，其他为结束标签之后的下标
     */
    public static synchronized int indexHtmlEnd(String content, String position) {

        if (UtilTomcat.indexPositon == null || !UtilTomcat.indexPositon.contains(position.trim())) {
            UtilTomcat.indexPositon = "</" + position.trim() + ">";
            UtilTomcat.indexPositonUpperCase = "</" + position.trim().toUpperCase() + ">";
            UtilTomcat.tagLength = UtilTomcat.indexPositon.length();
        }
        // lastIndexOf picks the last closing tag in the chunk as the insertion point.
        int end = content.lastIndexOf(UtilTomcat.indexPositon);
        if (end != -1) {
            // "head" is compared trimmed, so " head" places the script before the tag.
            if ("head".equals(position.trim())) {
                // With "head" the returned index is the start of "</head>", so the script lands
                // inside the head element.
                return end;
            }
            return end + UtilTomcat.tagLength;
        }
        end = content.lastIndexOf(UtilTomcat.indexPositonUpperCase);
        if (end != -1) {
            if ("head".equals(position.trim())) {
                return end;
            }
            return end + UtilTomcat.tagLength;
        }
        return -1;
    }

    /**
     * 生成 cloudwise信息
     */
    public static String genIxnodor(String ixnodor, String jsEnvAdd) {
        StringBuilder sb = new StringBuilder();
        // A null identifier omits the variable script, leaving only the tag that loads jsEnvAdd.
        if (ixnodor != null) {
            log.debug("JSINJECT_IDENTIFY  ixnodor: %s", ixnodor);
            sb.append("<script>var ");
            sb.append(JSINJECT_IDENTIFY);
            sb.append(" = \"" + ixnodor + "\"</script>");
        }
        sb.append("<script src=\"");
        sb.append(jsEnvAdd);
        sb.append("\"></script>");
        return sb.toString();
    }

    public static StringBuilder getJSInjectContent(String part1, String part2, String ixnodor) {
        StringBuilder sb = new StringBuilder(part1);
        sb.append(ixnodor);
        sb.append(part2);
        return sb;
    }

    /**
     * Counts non-overlapping matches of des, skipping any match directly followed by ':' or 'e';
     * e.g. in "<head><head>" with des "<head", the match at 0 is followed by '>' and the one at 6
     * ends the string, giving 2.
     */
    public static int indexStrCount(String str, String des) {
        // A null string counts as zero matches.
        if (str == null) {
            return 0;
        }
        int count = 0;
        int posTemp1Pre = 0;
        int posTemp1Now = -1;
        final int desLength = des.length();
        final int strLength = str.length();
        while (true) {
            posTemp1Now = str.indexOf(des, posTemp1Pre);
            posTemp1Pre = posTemp1Now + desLength;
            if (posTemp1Now == -1) {
                break;
            }
            // 跳过如 "<head:" 或 "<heade..." 这类并非目标标签的匹配
            if (posTemp1Pre >= strLength) {
                count++;
            } else if (!(str.charAt(posTemp1Pre) == ':' || str.charAt(posTemp1Pre) == 'e')) {
                count++;
            }
        }
        return count;
    }
}
