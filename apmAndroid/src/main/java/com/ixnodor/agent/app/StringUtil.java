/*
 * Static helpers that flatten stack traces and errors into single '#'-separated lines, replace and
 * split strings literally without regular expressions, read XML files and query them by XPath, and
 * decide from package lists whether a class path is excluded. The XML helpers catch every
 * exception and return null or an empty list, so callers cannot tell a missing file, bad XML and
 * an unmatched expression apart. Both filter methods map the path and each list entry to dotted
 * form before substring matching.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.app.log.CLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StringUtil {
	/*
	 * 对栈帧转化为字符串
	 */
	public static String printStrackTrace(StackTraceElement[] stes) {
		StringBuilder sb = new StringBuilder();

		// stackTrace
		for (StackTraceElement ste : stes) {
			sb.append(ste.toString());
			// Each frame is followed by '#', so two frames give 'f1#f2#' and an empty array gives
			// an empty string.
			sb.append("#");
		}
		return sb.toString();
	}

	public static String printError(Throwable e) {
		StringBuilder sb = new StringBuilder();

		String msg = e.getMessage();

		// Tabs and line breaks become spaces so the message stays on one line; for example
		// 'bad\ninput' with one frame f yields 'bad input#f#'.
		if (msg != null) {
			msg = StringUtil.replace(msg, "\t", " ");
			msg = StringUtil.replace(msg, "\r", " ");
			msg = StringUtil.replace(msg, "\n", " ");
			sb.append(msg);
			sb.append("#");
		} else {
			sb.append("No messages.#");
		}
		StackTraceElement[] stes = e.getStackTrace();
		sb.append(StringUtil.printStrackTrace(stes));

		return sb.toString();
	}

	/**
	 * 替换字符串
	 */
	public static String replace(String ori, String target, String rep) {
		// Any null argument returns ori as it is, which may itself be null.
		if (ori == null || rep == null || target == null) {
			return ori;
		}

		// An empty target passes this check, but the window length never equals zero, so the whole
		// string lands in cache and comes back unchanged.
		if (ori.indexOf(target) < 0) {
			return ori;
		}

		// Scans with a window (cache) as long as target: a match emits rep and clears the window,
		// otherwise only the oldest char is emitted and the window slides by one, so matches are
		// found left to right without overlap. Example: ori 'aab', target 'ab', rep 'X': window
		// 'aa' emits 'a', then 'ab' matches, giving 'aX'.
		StringBuilder sb = new StringBuilder();
		StringBuilder cache = new StringBuilder();
		int pos = 0;
		int len = target.length();

		char c;
		for (int i = 0; i < ori.length(); i++) {
			c = ori.charAt(i);

			cache.append(c);
			int curLen = cache.length();
			if (curLen == len) {
				String curWord = cache.toString();
				if (curWord.equals(target)) {
					sb.append(rep);
					cache.delete(0, cache.length());
				} else {
					sb.append(cache.charAt(0));
					cache.delete(0, 1);
				}
			}

			pos++;
		}

		// Chars left in the window, fewer than target's length, are copied through unchanged.
		sb.append(cache);

		return sb.toString();
	}

	/**
	 * 替换字符串
	 */
	public static String replace(String ori, char target, String rep) {
		if (ori == null || rep == null) {
			return ori;
		}

		if (ori.indexOf(String.valueOf(target)) < 0) {
			return ori;
		}

		StringBuilder sb = new StringBuilder();
		char c;
		for (int i = 0; i < ori.length(); i++) {
			c = ori.charAt(i);

			// Each occurrence of the char is swapped directly, so replace('a.b.c', '.', "/") gives
			// 'a/b/c'.
			if (c == target) {
				sb.append(rep);
			} else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * 分割字符串
	 */
	public static List<String> split(char target, String ori) {
		// Never returns null; a null ori yields an empty list.
		List<String> result = new ArrayList<String>();

		if (ori == null) {
			return result;
		}

		StringBuilder sb = new StringBuilder();
		char c;
		for (int i = 0; i < ori.length(); i++) {
			c = ori.charAt(i);

			// A separator only closes a non-empty token, so leading, trailing and repeated
			// separators give no empty strings: split('/', '/a//b/') gives ['a', 'b'].
			if (c == target) {
				if (sb.length() > 0) {
					if (sb.length() > 0) {
						result.add(sb.toString());
						sb.delete(0, sb.length());
					}
				}
			} else {
				sb.append(c);
			}
		}

		if (sb.length() > 0) {
			result.add(sb.toString());
		}

		return result;
	}

	// 获取Document 对象
	public static Document getDocument(String xmlpath) {
		Document doc = null;
		try {
			// Null comes back for a null or empty path, a missing file, or any failure while
			// building or parsing.
			if ((xmlpath == null) || (xmlpath.equals("")))
				return null;
			File file = new File(xmlpath);

			if (!file.exists())
				return null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止加载外部实体
			try {
				// If the parser rejects one of these features, the calls after it are skipped and
				// parsing goes ahead with the parser's defaults for them.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException pce) {
				// 解析器不支持这些特性
			}
			dbf.setXIncludeAware(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputStream is = new FileInputStream(file);
			// The stream is closed even when parse throws; that exception then reaches the outer
			// catch and null is returned.
			try {
				doc = builder.parse(is);
			} finally {
				is.close();
			}
		} catch (Exception ex) {
			doc = null;
		}
		return doc;
	}

	// 查找指定的节点
	public static Node getNode(Document doc, String nodekey) {
		try {
			if (doc == null)
				return null;
			// Only the first node matched by the expression is returned; no match or an invalid
			// expression gives null.
			XPath path = XPathFactory.newInstance().newXPath();
			Node node = (Node) path.evaluate(nodekey, doc,
					XPathConstants.NODE);
			return node;
		} catch (Exception ex) {
			return null;
		}
	}

	// 通过父节点取得所有的子节点内容
	public static List<String> filterPackageList(Document doc, String nodekey) {
		List<String> list = new ArrayList<String>();
		try {
			if (doc != null) {
				XPath path = XPathFactory.newInstance().newXPath();
				Node node = (Node) path.evaluate(nodekey, doc, XPathConstants.NODE);
				if (node != null) {
					NodeList nodelist = node.getChildNodes();
					if (nodelist.getLength() > 0) {
						for (int i = 0; i < nodelist.getLength(); i++) {
							String cont = nodelist.item(i).getTextContent();
							// Blank children, such as indentation text between elements, are
							// skipped; kept text is added untrimmed.
							if (!cont.isEmpty()) {
								if (!cont.trim().toString().isEmpty()) {
									list.add(cont);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {

		}
		return list;
	}

	// 解析xml
	public static String parseXML(Document doc, String nodekey) {
		String result = null;
		try {
			if (doc == null) {
				return result;
			}
			XPath path = XPathFactory.newInstance().newXPath();
			Node nodeKey = (Node) path.evaluate(nodekey, doc, XPathConstants.NODE);
			// When nothing matches, nodeKey is null, so this call throws and the catch returns
			// null.
			String nodeValue = nodeKey.getTextContent();
			if (nodeValue != null) {
				nodeValue = nodeValue.replace("//s+", "");
				result = nodeValue;
				return result;
			}
			return null;
		} catch (Exception ex) {
			result = null;
			return result;
		}
	}

	// 判断是否需要进行过滤操作, 过滤方法为：通过需要过滤的列表进行匹配过滤；
	// pkglist 代表需要过滤的列表； inject_package 代表需要注入包的列表； path 代表需要进行匹配的路径信息；
	public static boolean isFilter2(String path, List<String> pkglist, List<String> inject_package) {
		// True as soon as any pkglist entry, after both sides lose one leading slash and map '/'
		// and '\\' to '.', is a substring of path. A null or empty pkglist, a blank path or any
		// exception gives false.
		boolean matched = false;
		try {
			if (pkglist != null && pkglist.size() > 0) {
				if (path == null || path.trim().toString().isEmpty()) {
					return false;
				}
				for (int i = 0; i < pkglist.size(); i++) {
					String p = path;
					if (p.startsWith("\\") || p.startsWith("/")) {
						p = p.substring(1);
					}
					String item = pkglist.get(i).toString();
					if (item.startsWith("\\") || item.startsWith("/")) {
						item = item.substring(1);
					}
					// Example: path '/com/foo/Bar.class' becomes 'com.foo.Bar.class', which
					// contains entry 'com/foo' as 'com.foo'.
					if (p.replace("\\", ".").replace("/", ".").contains(item.replace("\\", ".").replace("/", "."))) {
						matched = true;
						CLog.p("Package Name : --------> %s" , pkglist.get(i).toString());
						CLog.p("Current Class Path : --------> %s is filtered out.\r\n" , path);
						break;
					}
				}
			}
		} catch (Exception ex) {
			matched = false;
		}
		return matched;
	}

	// 判断是否需要进行过滤操作， 过滤方法为：除注入的包之外，其余的都进行过滤。
	// pkglist 代表需要过滤的列表； inject_package 代表需要注入包的列表； path 代表需要进行匹配的路径信息；
	public static boolean isFilter(String path, List<String> pkglist,
			List<String> inject_package) {
		// Two stages. If inject_package is non-empty, a path containing none of its entries is
		// filtered at once. Otherwise the path is filtered only if it contains a pkglist entry.
		// Example with inject ['com/app'] and pkglist ['com/app/gen']: 'com/lib/X' gives true,
		// 'com/app/Main' gives false, 'com/app/gen/R' gives true.
		boolean matched = false;
		try {
			String p = path;
			if (p == null || p.trim().isEmpty()) {
				return false;
			}
			if (p.startsWith("\\") || p.startsWith("/")) {
				p = p.substring(1);
			}
			// The path is normalised once here; each entry below gets the same slash strip and
			// separator mapping before the substring test.
			p = p.replace("\\", ".").replace("/", ".");
			if ((inject_package != null) && (inject_package.size() > 0)) {
				boolean blInclude = false;
				for (int i = 0; i < inject_package.size(); i++) {
					String item = inject_package.get(i);
					if (item.startsWith("\\") || item.startsWith("/")) {
						item = item.substring(1);
					}
					item = item.replace("\\", ".").replace("/", ".");
					if (p.contains(item)) {
						blInclude = true;
						break;
					}
				}
				if (!blInclude) {
					CLog.p("Current Class Path : --------> " + path + " is include.\r\n");
					return true;
				}
			}

			if (pkglist != null && pkglist.size() > 0) {
				for (int i = 0; i < pkglist.size(); i++) {
					String item = pkglist.get(i);
					if (item.startsWith("\\") || item.startsWith("/")) {
						item = item.substring(1);
					}
					item = item.replace("\\", ".").replace("/", ".");
					if (p.contains(item)) {
						matched = true;
						CLog.p("Package Name : --------> " + pkglist.get(i));
						CLog.p("Current Class Path : --------> " + path + " is filtered out.\r\n");
						break;
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, such as a null list entry, is logged and yields false, so the class
			// is not filtered.
			CLog.p("Current Class Path : --------> " + path + " ------> Exception : " + ex.toString());
			matched = false;
		}
		return matched;
	}
}
