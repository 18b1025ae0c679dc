package com.ixnodor.agent.app.constant;

/**
 * 配置常量类
 */
public class ConfConst
{
	// 节点根路径 agent-app
	public static final String NODE_ROOT = "agent-app";
	// 节点：注入调试 injectDebug
	public static final String NODE_INJECT_DEBUG = "injectDebug";
	// 节点：注入过滤包  filter-package
	public static final String NODE_FILTER_PACKAGE = "filter-package";
	// 节点： 子节点默认名字 include-package
	public static final String INJECT_PACKAGE = "include-package";

	//autoUpload
	public static final String NODE_AUTO_UPLOAD = "autoUpload";

	//cleanCache
	public static final String NODE_CLEAN_CACHE = "cleanCache";

	//mainActivity
	public static final String NODE_MAIN_ACTIVITY = "mainActivity";

	//日志类前缀
	public static final String NODE_LOG_PREFIX = "logPrefix";

	// 应用信息节点
	public static final String NODE_APPINFO = "appInfo";
	// 应用标识节点 appKey
	public static final String NODE_APPKEY = "appKey";
	//用户域名节点
	public static final String NODE_CONFIG_DOMAIN = "userdomain";
	//上传参数
	public static final String NODE_UPLOAD_PARAM = "uploadparam";

	//上传地址
	public static final String UPLOAD_URI = "/mobile/api/SDKAutoAddDictionary";
}
