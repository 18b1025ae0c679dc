package com.ixnodor.agent.app.constant;

/**
 * 插件模式
 */
public enum PluginMode
{
	/**
	 * Each index equals the constant's position, 0 to 6. Reordering the constants breaks that
	 * match.
	 */
	Default(0, "default"),
	Install(1, "dx"),
	Gradle(2, "gradle"),
	Ant(3, "ant"),
	Maven(4, "maven"),
	Eclipse(5, "eclipse"),
	Aar(6, "aar")
	;
	//数组下标
	private int index;
	//描述
	private String value;

	/**
	 * 构造函数
	 */
	PluginMode(int ind, String val)
	{
		this.index = ind;
		this.value = val;
	}

	/**
	 * 获得构建信息
	 * @return 返回构建信息
     */
	public String getValue()
	{
		return this.value;
	}

	/**
	 * 返回索引id
	 * @return 返回索引id
     */
	public int getIndex()
	{
		return this.index;
	}
}
