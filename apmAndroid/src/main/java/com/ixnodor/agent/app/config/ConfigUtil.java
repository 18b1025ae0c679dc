package com.ixnodor.agent.app.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 配置文件工具类
 */
public class ConfigUtil
{
	/**
	 * 返回配置文档
	 * @param xmlpath 配置文件路径
	 * @return 返回Document对象
     */
	public static Document getDocument(String xmlpath)
	{
		// Returns null for a null or empty path, a missing file, or any read or parse failure, so
		// callers must handle null.
		Document doc = null;
		try
		{
			if(xmlpath==null||xmlpath.equals("")){
				return null;
			}
			File f=new File(xmlpath);
			if(!f.exists()){
				return null;
			}
			InputStream is = new FileInputStream(f);
			try
			{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Parameter entities are turned off as well, and entity references are not expanded.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder dbd = factory.newDocumentBuilder();
			doc = dbd.parse(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception ex)
		{
			doc = null;
		}
		return doc;
	}

	/**
	 * 返回节点数据
	 * @param doc 配置文档对象
	 * @param nodekey 解析节点关键字 支持XPath模式表达式，如a/b/c
     * @return 返回节点
     */
	public static Node getNode(Document doc, String nodekey)
	{
		try
		{
			if(doc==null){
				return null;
			}
			// The expression is evaluated against the whole document. It returns the first
			// matching node, or null when nothing matches or the expression fails.
			XPath path = XPathFactory.newInstance().newXPath();
			Node node =(Node) path.evaluate(nodekey, doc, XPathConstants.NODE);
			return node;
			} catch (Exception e)
			{
				return null;
			}
	}

	/**
	 * 读取并过滤注入包列表
	 * @param node 注入包节点
     * @return 返回正常的包列表
     */
	public static List<String> filterAndInjectPackageList(Node node)
	{
		// Never returns null. A null node or any error gives the list as built so far, which is
		// empty for a null node.
		List<String> list = new ArrayList<String>();
		try
		{
			if(node==null){
				return list;
			}
			NodeList nodelist = node.getChildNodes();
			if (nodelist != null && nodelist.getLength() > 0)
			{
				for (int j = 0; j < nodelist.getLength(); j++)
				{
					// Whitespace text between child elements trims to empty and is skipped. Other
					// entries are added without trimming.
					String cont = nodelist.item(j).getTextContent();
					if (!cont.isEmpty() && !cont.trim().toString().isEmpty() && !cont.contains("<item"))
					{
						list.add(cont);
					}
				}
			}
		} catch (Exception s)
		{
		}
		return list;
	}

	/**
	 * 解析对应的值为布尔类型
	 * @param node 包含值的节点
     * @return 返回布尔类型 true|false
     */
	public static boolean parseValueToBoolean(Node node)
	{
		try
		{

			if(node == null){
				return false;
			}
			String value = node.getTextContent();
			if(value == null){
				return false;
			}

			// Only "true" counts, in any case and with surrounding whitespace allowed. " TRUE "
			// gives true, while "yes" or "1" give false.
			if(!value.trim().toLowerCase().equals("true")){
				return false;
			}
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
}
