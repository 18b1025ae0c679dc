package com.ixnodor.agent.app.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置数据模型类
 */
public class ConfigModel
{
	// 是否清理
	private boolean isClean = false;

	//过滤包名
	private List<String> pkglist = new ArrayList<String>();
	//需要注入的包名
	private List<String> injectPkglist = new ArrayList<String>();

	//是否执行注入
	private boolean isInject = true;

	//是否自动上传字典
	private boolean isAutoUpload = false;
	//上传APP字典的APPKEY以及地址
	private String appKey = "";
	private String uploadUrl = "";
	private String mainActivity = "";

	/**
	 * A lazily created instance shared by every caller of getInstance().
	 */
	private static ConfigModel instance = null;

	/**
	 * 获得单一实例
	 * @return 返回配置模型类
     */
	public static ConfigModel getInstance()
	{
		if (instance == null)
		{
			synchronized (ConfigModel.class)
			{
				// Checked again inside the lock so two threads that both passed the first check
				// still create only one instance.
				if (instance == null)
				{
					instance = new ConfigModel();
				}
			}
		}
		return instance;
	}

	/**
	 * 私有化构造函数
     */
	private ConfigModel()
	{
	}

	/**
	 * 重置所有内容
     */
	public void reset()
	{
		// Lists are cleared in place, so a list given to a setter or taken from a getter is
		// emptied as well.
		isClean = false;
		pkglist.clear();
		injectPkglist.clear();
		isInject = true;
		isAutoUpload = false;
		appKey = "";
		uploadUrl = "";
		mainActivity = "";
	}

	/**
	 * 是否清理包
	 * @return 返回布尔值 true|false
     */
	public boolean isClean()
	{
		return isClean;
	}

	/**
	 * 设置清理包
	 * @param clean true|false
     */
	public void setClean(boolean clean)
	{
		isClean = clean;
	}

	/**
	 * 返回包列表
	 * @return 返回包列表
     */
	public List<String> getPkglist()
	{
		// Returns the live list and not a copy, so changes made by the caller change the model.
		return pkglist;
	}

	/**
	 * 设置包列表
	 * @param pkglist 包列表
     */
	public void setPkglist(List<String> pkglist)
	{
		// Keeps the caller's list itself, and reset() will later clear that same list.
		this.pkglist = pkglist;
	}

	/**
	 * 返回需要注入的包
	 * @return 返回注入包名
     */
	public List<String> getInjectPkglist()
	{
		return injectPkglist;
	}

	/**
	 * 设置需要注入的包名列表
	 * @param inject_pkglist 注入包名列表
     */
	public void setInjectPkglist(List<String> inject_pkglist)
	{
		this.injectPkglist = inject_pkglist;
	}

	/**
	 * 是否执行注入
	 * @return 布尔值定义 true|false
     */
	public boolean isInject()
	{
		return isInject;
	}

	/**
	 * 设置是否需要注入
	 * @param inject  是否需要注入
     */
	public void setInject(boolean inject)
	{
		isInject = inject;
	}

	/**
	 * 是否需要自动上传
	 * @return 是否需要自动上传 true|false
     */
	public boolean isAutoUpload()
	{
		return isAutoUpload;
	}
	/**
	 * 设置是否需要自动上传
	 * @param autoUpload 是否需要自动上传 true|false
     */
	public void setAutoUpload(boolean autoUpload)
	{
		this.isAutoUpload = autoUpload;
	}

	/**
	 * 返回APPKEY
	 * @return 返回APPKEY
     */
	public String getAppKey()
	{
		return appKey;
	}
	/**
	 * 设置APPKEY
	 * @param appKey APPKEY
     */
	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}
	/**
	 * 返回上传地址
	 * @return 返回上传地址
     */
	public String getUploadUrl()
	{
		return uploadUrl;
	}
	/**
	 * 设置上传地址
	 * @param uploadUrl 上传地址
     */
	public void setUploadUrl(String uploadUrl)
	{
		this.uploadUrl = uploadUrl;
	}
	public String getMainActivity()
	{
		return mainActivity;
	}
	public void setMainActivity(String main)
	{
		// Null becomes "", and slashes become dots, so "com/a/Main" is stored as "com.a.Main".
		if (main != null) {
			main = main.replace("/", ".");
		} else {
			main = "";
		}
		this.mainActivity = main;
	}
}
