/*
 * Holds the agent's tracing settings and the lists derived from them. Field initializers give the
 * defaults, and the constructor builds the URI exclude lists and header list from those defaults.
 * resetConfig re-reads every setting from a Properties object. It rebuilds the derived lists only
 * when their source strings change, and it scales time and size values into smaller units. Other
 * code reads the settings through the getters, uses matche to test URIs against the exclude rules,
 * and calls toString for a readable dump.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.enums.TraceStackModeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * 采集配置
 */
public class ConfigTraceModel extends AbstractBaseConfig implements IConfigBase {

    /**
     * 不去追踪的包
     */
    private volatile List<String> excludesString = new ArrayList<>();

    /**
     * 不去追踪的包, 正则
     */
    private volatile List<Pattern> excludesPattern = new ArrayList<>();

    /**
     * 方法追踪开关
     */
    private boolean tracer = true;

    /**
     * 黑白名单模式
     */
    private int traceStackMode = 4;

    /**
     * 黑名单默认列表
     */
    private String traceStackBlackDefault;

    /**
     * 黑名单
     */
    private String traceStackBlack;

    /**
     * 白名单
     */
    private String traceStackWhite;

    /**
     * 启动时默认transform黑名单
     */
    private String traceTransformBlackDefault;

    /**
     * transform黑名单
     */
    private String traceTransformBlack;

    /**
     * 方法参数解析为Java类型
     */
    private boolean traceMethodDesc = false;

    /**
     * 是否开启URI过滤规则
     */
    private boolean traceUriFilter = false;

    /**
     * 过滤的URI上下文
     */
    private String httpTraceExclude = "~.*js,~.*jpg,~.*css,~.*png,~.*jpeg,~.*gif,~.*ico,js,jpg,css,png,jpeg,gif,ico";

    /**
     * 是否开启SQL过滤规则
     */
    private boolean traceSQLFilter = false;

    /**
     * 是否开启NOSQL过滤规则
     */
    private boolean traceNosqlFilter = false;

    /**
     * 方法追踪最小时间
     */
    private long minTraceMethodTime = 5000L;

    /**
     * SQL方法追踪最小时间
     */
    private long minTraceSqlMethodTime = 1000L;

    /**
     * NOSQL方法追踪最小时间
     */
    private long minTraceNosqlMethodTime = 1000L;

    /**
     * 方法堆栈调用最大层数
     */
    private int maxTraceRecord = 500;

    /**
     * 用户设置采集的请求header
     */
    private String traceHeaders = "";

    /**
     * Comma-separated default header names. setTraceHeaderItems puts them ahead of traceHeaders in
     * traceHeaderItems, and resetConfig rebuilds that list when either string changes.
     */
    private String traceDefaultHeaders = "";

    /**
     * Flattened header names from traceDefaultHeaders followed by traceHeaders.
     * setTraceHeaderItems replaces it with a new list and never edits it in place, so a caller
     * holding an older reference keeps the older contents.
     */
    private List<String> traceHeaderItems = new ArrayList<>();

    /**
     * 异常堆栈最大采集层数
     */
    private int traceExceptionStackRow = 20;

    /**
     * 非HTTP请求的netty，是否采集服务端响应内容
     */
    private boolean nettyMoreTrace = false;

    /**
     * 不做netty堆栈采集的类
     */
    private String nettyTraceBlack = ".apache.dubbo.remoting.transport.netty4.NettyCodecAdapte;"
            +".netty.http.server.HttpTrafficHandler;"
            +".netty.transport.ServerTransport$Acceptor;"
            +".netty.transport.TcpServer;"
            +".taobao.hsf.io.netty.tcp.NettyProtocolHandler;"
            +".taobao.hsf.io.netty.server.NettyServerStreamHandler;"
            +".netty.channel.ChannelOperationsHandler;";

    /**
     * Set from tracer.netty.codec, default false. toString describes it as whether non-HTTP netty
     * traffic gets encoding conversion.
     */
    private boolean nettyTraceCodec = false;

    /**
     * Set from tracer.accessor.enable, default false, and exposed only through isAccessorTrace.
     */
    private boolean accessorTrace = false;

    /**
     * 重转方法匹配
     */
    private boolean retransformMatchMethods = true;

    /**
     * 自动开启追踪的框架
     */
    private String autoFrameworks = "";

    /**
     * 异常信息最大大小
     */
    private int traceExceptionMax = 10;

    /**
     * 是否开启异步堆栈追踪
     */
    private boolean traceAsynchronous = false;

    /**
     * 开启采集的线程池列表
     */
    private String traceThreadPool = "java.util.concurrent.ThreadPoolExecutor;" +
            "java.util.concurrent.ScheduledThreadPoolExecutor";

    /**
     * 是否开启端到端信息传递
     */
    private boolean traceEndtoendEnable = true;

    /**
     * 是否开启POST参数采集
     */
    private boolean traceRequestPostParam = false;

    /**
     * With both header strings empty at construction, traceHeaderItems starts as an empty list.
     * The exclude lists start from the default httpTraceExclude. resetConfig skips setExcludes
     * when the configured value equals this default, so these lists stay in use.
     */
    public ConfigTraceModel(){
        setExcludes(httpTraceExclude);
        setTraceHeaderItems();
    }

    /**
     * Each setting is read with its own default, in declaration order, inside one try block. If
     * any step throws, the catch logs the error. Fields assigned before that step already hold new
     * values, and later fields keep their previous values.
     */
    @Override
    public void resetConfig(Properties properties) {
        try{
            tracer = boolCfg(properties, "tracer", true);

            // The default comes from TraceStackModeEnum.allConf, not from the field initializer of
            // 4. toString lists modes 0 to 4.
            traceStackMode = intCfg(properties, "tracer.stack.mode",
                    TraceStackModeEnum.allConf.getIndex());

            traceStackBlackDefault = stringCfg(properties, "tracer.stack.black.default",
                    "");

            traceStackBlack = stringCfg(properties, "tracer.stack.black", "");

            traceStackWhite = stringCfg(properties, "tracer.stack.white", "");

            traceTransformBlackDefault = stringCfg(properties, "agent.transform.black.default",
                    "");

            traceTransformBlack = stringCfg(properties, "agent.transform.black", "");

            traceMethodDesc = boolCfg(properties, "tracer.mehtod.desc", false);

            traceUriFilter = boolCfg(properties, "tracer.uri.filter", false);

            // The default passed here matches the field initializer, so a missing key compares
            // equal to an unchanged field.
            String currHttpTraceExclude = stringCfg(properties, "tracer.http.exclude",
                            "~.*js,~.*jpg,~.*css,~.*png,~.*jpeg,~.*gif,~.*ico," +
                            "js,jpg,css,png,jpeg,gif,ico");

            // Rebuilding only on change avoids recompiling the regex list on every reload. For
            // example, a reload that returns the same string leaves excludesPattern as the same
            // list object.
            if (!httpTraceExclude.equals(currHttpTraceExclude)){
                httpTraceExclude = currHttpTraceExclude;
                setExcludes(httpTraceExclude);
            }

            traceSQLFilter = boolCfg(properties, "tracer.sql.filter", false);

            traceNosqlFilter = boolCfg(properties, "tracer.nosql.filter", false);

            // The property is in microseconds and the field stores nanoseconds, so the default
            // 5000 becomes 5,000,000. Before the first resetConfig, the getter returns the
            // initializer value 5000 without this scaling; the same holds for the SQL and NOSQL
            // thresholds below.
            minTraceMethodTime = longCfg(properties, "tracer.min.method.time",
                    5000L) * 1000L;

            minTraceSqlMethodTime = longCfg(properties, "tracer.min.sql.method.time",
                    1000L) * 1000L;

            minTraceNosqlMethodTime = longCfg(properties, "tracer.min.nosql.method.time",
                    1000L) * 1000L;

            maxTraceRecord = intCfg(properties, "tracer.max.stacks", 500);

            String currTraceHeaders = stringCfg(properties, "tracer.http.header",
                    "");

            String currTraceHeadersDefault = stringCfg(properties, "tracer.http.header.default",
                    "");

            // The two header strings share one combined list, so a change to either one rebuilds
            // the whole list. Both fields are assigned before setTraceHeaderItems, because it
            // reads them.
            if (!currTraceHeaders.equals(traceHeaders)
                    || !currTraceHeadersDefault.equals(traceDefaultHeaders)){

                traceHeaders = currTraceHeaders;
                traceDefaultHeaders = currTraceHeadersDefault;

                setTraceHeaderItems();
            }

            traceExceptionStackRow = intCfg(properties, "tracer.exception.stack.row",
                    20);

            nettyMoreTrace = boolCfg(properties, "tracer.netty.more", false);

            nettyTraceBlack = stringCfg(properties, "tracer.netty.black",
                    ".apache.dubbo.remoting.transport.netty4.NettyCodecAdapte;"
                    +".netty.http.server.HttpTrafficHandler;"
                    +".netty.transport.ServerTransport$Acceptor;"
                    +".netty.transport.TcpServer;"
                    +".taobao.hsf.io.netty.tcp.NettyProtocolHandler;"
                    +".taobao.hsf.io.netty.server.NettyServerStreamHandler;"
                    +".netty.channel.ChannelOperationsHandler;");

            nettyTraceCodec = boolCfg(properties, "tracer.netty.codec", false);

            accessorTrace = boolCfg(properties, "tracer.accessor.enable",
                    false);

            retransformMatchMethods = boolCfg(properties, "agent.retransform.match.methods",
                    true);

            // The property is in kilobytes and the field stores bytes, so the default 10 becomes
            // 10240. The initializer value 10 is not scaled.
            traceExceptionMax = intCfg(properties, "tracer.exception.max.size", 10)
                        * 1024;

            autoFrameworks = stringCfg(properties, "tracer.frameworks", "");

            traceAsynchronous = boolCfg(properties, "tracer.asynchronous",
                    false);

            traceThreadPool = stringCfg(properties, "tracer.threadpool",
                    "java.util.concurrent.ThreadPoolExecutor;"
                            +"java.util.concurrent.ScheduledThreadPoolExecutor");

            traceEndtoendEnable = boolCfg(properties, "tracer.endtoend.enable",
                    true);

            traceRequestPostParam = boolCfg(properties, "tracer.request.post.param",
                    false);

        }catch (Exception e){
            // Only the exception is logged. No field is rolled back, so the object can hold a mix
            // of new and old values.
            log.error("Exception : ", e);
        }
    }

    /**
     * 获取方法追踪开关
     */
    public boolean isTracer() {
        return tracer;
    }

    /**
     * 获取黑白名单模式
     */
    public int getTraceStackMode() {
        return traceStackMode;
    }

    public String getTraceStackBlackDefault() {
        return traceStackBlackDefault;
    }

    /**
     * 获取方法追踪黑名单
     */
    public String getTraceStackBlack() {
        return traceStackBlack;
    }

    /**
     * 获取方法追踪白名单
     */
    public String getTraceStackWhite() {
        return traceStackWhite;
    }

    /**
     * 获取默认transform黑名单
     */
    public String getTraceTransformBlackDefault() {
        return traceTransformBlackDefault;
    }

    /**
     * 获取transform黑名单
     */
    public String getTraceTransformBlack() {
        return traceTransformBlack;
    }

    /**
     * 方法参数字节解析开关
     */
    public boolean isTraceMethodDesc() {
        return traceMethodDesc;
    }

    /**
     * URI过滤规则开关
     */
    public boolean isTraceUriFilter() {
        return traceUriFilter;
    }

    /**
     * 获取过滤上下文
     */
    public String getHttpTraceExclude() {
        return httpTraceExclude;
    }

    /**
     * SQL过滤规则开关
     */
    public boolean isTraceSQLFilter() {
        return traceSQLFilter;
    }

    public boolean isTraceNosqlFilter() {
        return traceNosqlFilter;
    }

    /**
     * 方法追踪阈值
     */
    public long getMinTraceMethodTime() {
        return minTraceMethodTime;
    }

    /**
     * SQL方法追踪阈值
     */
    public long getMinTraceSqlMethodTime() {
        return minTraceSqlMethodTime;
    }

    public long getMinTraceNosqlMethodTime() {
        return minTraceNosqlMethodTime;
    }

    public int getMaxTraceRecord() {
        return maxTraceRecord;
    }

    public List<String> getTraceHeaderItems() {
        return traceHeaderItems;
    }

    /**
     * 获取异常堆栈最大采集行数
     */
    public int getTraceExceptionStackRow() {
        return traceExceptionStackRow;
    }

    public boolean isNettyMoreTrace() {
        return nettyMoreTrace;
    }

    public String getNettyTraceBlack() {
        return nettyTraceBlack;
    }

    public boolean isNettyTraceCodec() {
        return nettyTraceCodec;
    }

    public boolean isAccessorTrace() {
        return accessorTrace;
    }

    /**
     * 重转换方法匹配开关
     */
    public boolean isRetransformMatchMethods() {
        return retransformMatchMethods;
    }

    /**
     * 获取异常信息最大大小
     */
    public int getTraceExceptionMax() {
        return traceExceptionMax;
    }

    /**
     * 获取自动开启追踪的框架
     */
    public String getAutoFrameworks() {
        return autoFrameworks;
    }

    public boolean isTraceAsynchronous() {
        return traceAsynchronous;
    }

    public String getTraceThreadPool() {
        return traceThreadPool;
    }

    /**
     * 获取是否开启端到端信息传递
     */
    public boolean isTraceEndtoendEnable() {
        return traceEndtoendEnable;
    }

    /**
     * 获取是否开启POST参数采集
     */
    public boolean isTraceRequestPostParam() {
        return traceRequestPostParam;
    }

    /**
     * Default headers come first, then user headers, each split on commas. Duplicates are kept:
     * "Referer" in both strings appears twice. The list is built in a local variable and assigned
     * at the end, so the field never exposes a half-filled list. If both strings are empty, the
     * result is an empty list.
     */
    private void setTraceHeaderItems(){
        List<String> tempItems = new ArrayList<>();
        if( !StringUtil.isEmpty(traceDefaultHeaders) ){
            tempItems.addAll( StringUtil.splitReturnList(
                    traceDefaultHeaders, ',') );
        }

        if( !StringUtil.isEmpty(traceHeaders) ){
            tempItems.addAll( StringUtil.splitReturnList(
                    traceHeaders, ',') );
        }

        traceHeaderItems = tempItems;
    }

    /**
     * 判断URI是否被过滤
     */
    public boolean matche(String s) {
        // A URI is excluded if it ends with any plain entry or fully matches any regex entry. With
        // the defaults, "/static/app.js" matches the suffix "js". "/page.jsp" matches neither the
        // suffix "js" nor the regex ".*js". Plain entries are raw suffixes with no dot, so
        // "/api/getjs" is also excluded. A null URI throws inside the try, the error is logged,
        // and the method returns false. When both lists are empty, no exception occurs.
        try {
            for (String exclude : excludesString) {
                if (s.endsWith(exclude)) {
                    return true;
                }
            }

            // matches() needs the whole URI to fit the pattern, not just a substring. This is why
            // the default patterns begin with ".*".
            for (Pattern p : excludesPattern) {
                if (p.matcher(s).matches()) {
                    return true;
                }
            }
        }catch (Exception e){
            log.error("Exception : ", e);
        }

        return false;
    }

    /**
     * 设置过滤配置
     */
    private void setExcludes(String excludes) {
        // Null or empty input leaves both lists untouched, so the previous filters stay in force.
        // Only non-empty input replaces them with lists rebuilt from scratch.
        try {
            if (excludes != null && excludes.length() > 0){
                List<Pattern> newPatterns = new ArrayList<>();
                List<String> newStrings = new ArrayList<>();

                try {
                    // Entries are split on ",". An entry starting with "~" has the tilde removed
                    // and is compiled as a regex: "~.*css" becomes the pattern ".*css". Any other
                    // entry is kept as a plain suffix.
                    String[] excludeArray = StringUtil.split(excludes, ",");
                    for (String exclude : excludeArray) {
                        if (exclude != null) {
                            if (exclude.startsWith("~")) {
                                // An invalid regex makes Pattern.compile throw. The finally block
                                // still publishes the entries parsed before it and drops the rest,
                                // and the outer catch logs the error.
                                Pattern p = Pattern.compile(exclude.substring(1));
                                newPatterns.add(p);
                            } else {
                                newStrings.add(exclude);
                            }
                        }
                    }
                } finally {
                    // Both fields are volatile and get whole new lists, so a concurrent matche
                    // call reads either the old list or the new one, never a partly built one.
                    // Patterns and strings are assigned one after the other, so a reader may
                    // briefly see the new patterns with the old strings.
                    excludesPattern = newPatterns;
                    excludesString = newStrings;
                }
            }
        }catch (Exception ex){
            log.error("Exception : ", ex);
        }

        // The log runs even when the input was empty or parsing failed, so it shows the lists
        // actually in force.
        log.debug("excludesString = [%s], excludesPattern = [%s]",
                excludesString, excludesPattern);
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        // When the logger is not at level 4, toString returns an empty string.
        if (IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            sb.append("tracer                        = ["+ tracer +"] ----（）\r\n");
            sb.append("traceStackMode                = ["+ traceStackMode +"] ----（黑白名单模式：默认：0。" +
                    "0：关闭黑白名单及自动获取（只打plugins中的类）；" +
                    "1：只自动获取业务包；" +
                    "2：关闭自动获取业务包，手动设置黑白名单（在白名单 且 不再黑名单 就采集）；" +
                    "3：只开启黑名单(抓取不在黑名单中类)；" +
                    "4：自动获取业务包、手动设置白名单、开启黑名单（" +
                    "(自动获取业务包 或 在白名单) 且 不再黑名单 就采集））\r\n");
            sb.append("traceStackBlackDefault        = ["+ traceStackBlackDefault +"] ----（黑名单默认列表）\r\n");
            sb.append("traceStackBlack               = ["+ traceStackBlack +"] ----（黑名单设置列表）\r\n");
            sb.append("traceStackWhite               = ["+ traceStackWhite +"] ----（白名单设置列表）\r\n");
            sb.append("traceTransformBlackDefault    = ["+ traceTransformBlackDefault +"] ----（agent transform 默认黑名单）\r\n");
            sb.append("traceTransformBlack           = ["+ traceTransformBlack +"] ----（agent transform 黑名单）\r\n");
            sb.append("traceMethodDesc               = ["+ traceMethodDesc +"] ----（方法参数是否由字节码转成JAVA格式，默认：true）\r\n");
            sb.append("traceUriFilter                = ["+ traceUriFilter +"] ----（是否针对URI进行过滤，默认：false）\r\n");
            sb.append("httpTraceExclude              = ["+ httpTraceExclude +"] ----（配置不去追踪的包，文件）\r\n");
            sb.append("traceSQLFilter                = ["+ traceSQLFilter +"] ----（是否针对SQL耗时短的进行过滤，默认：false）\r\n");
            sb.append("traceNosqlFilter              = ["+ traceNosqlFilter +"] ----（是否针对NOSQL耗时短的进行过滤，默认：false）\r\n");
            // The values are printed after resetConfig scaled them, so the number is in
            // nanoseconds, while the note beside it describes the configured microsecond unit.
            sb.append("minTraceMethodTime            = ["+ minTraceMethodTime +"]纳秒 ----（方法追踪最小时间, 单位：微秒，默认：5000微秒）\r\n");
            sb.append("minTraceSqlMethodTime         = ["+ minTraceSqlMethodTime +"]纳秒 ----（SQL方法追踪最小时间, 单位：微秒，默认：1000微秒）\r\n");
            sb.append("minTraceNosqlMethodTime       = ["+ minTraceNosqlMethodTime +"]纳秒 ----（NOSQL方法追踪最小时间, 单位：微秒，默认：1000微秒）\r\n");
            sb.append("maxTraceRecord                = ["+ maxTraceRecord +"]层 ----（堆栈追踪最大深度，默认：500层）\r\n");
            sb.append("traceHeaders                  = ["+ traceHeaders +"] ----（用户设置抓取的请求头标识，多个标识之间用英文逗号（,）隔开）\r\n");
            sb.append("traceDefaultHeaders           = ["+ traceDefaultHeaders +
                    "] ----（默认抓取的请求头标识，多个标识之间用英文逗号（,）隔开，默认：Referer,Content-Length,Content-Type,User-Agent）\r\n");
            sb.append("traceExceptionStackRow        = ["+ traceExceptionStackRow +"] ----（异常堆栈最大采集行数，默认：20）\r\n");
            sb.append("nettyMoreTrace                = ["+ nettyMoreTrace +"] ----（非HTTP请求的netty，是否采集服务端响应内容，默认：false）\r\n");
            sb.append("nettyTraceBlack               = ["+ nettyTraceBlack +"] ----（dubbo底层使用netty，如果是dubbo服务，netty相关堆栈不进行采集，之间用英文分号（;）隔开）\r\n");
            sb.append("nettyTraceCodec               = ["+ nettyTraceCodec +"] ----（非HTTP请求的netty，是否进行编码转换，默认：false）\r\n");
            sb.append("accessorTrace                 = ["+ accessorTrace +"] ----（）\r\n");
            sb.append("retransformMatchMethods       = ["+ retransformMatchMethods +"] ----（）\r\n");
            sb.append("autoFrameworks                = ["+ autoFrameworks +"] ----（）\r\n");
            // The value shown is in bytes after the ×1024 scaling, and the note describes the
            // kilobyte unit used in configuration.
            sb.append("traceExceptionMax             = ["+ traceExceptionMax +"]B ----（异常信息最大size 单位：KB，默认：10KB）\r\n");
            sb.append("traceAsynchronous             = ["+ traceAsynchronous +"] ----（是否开启异步堆栈采集，默认：false）\r\n");
            sb.append("traceEndtoendEnable           = ["+ traceEndtoendEnable +"] ----（是否开启端到端信息传递，默认：true）\r\n");
            sb.append("traceRequestPostParam         = ["+ traceRequestPostParam +"] ----（是否获取请求POST参数，默认：false）\r\n");
        }

        return sb.toString();
    }

}
