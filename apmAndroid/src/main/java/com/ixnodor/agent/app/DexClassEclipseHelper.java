/*
 * Static helpers that find the home directory for logs, append timestamped log lines and read the
 * agent-app/enable value from an XML file. Others decide whether logging is on, search a tree for
 * assets/ixnodor-mobile.xml, check a jar for agent classes and build a class loader. No state is
 * shared: isWriteLog builds on getLogPath, and unzipJar logs through ixnodorPrintf. Each method
 * catches its own exceptions and returns null, false or its argument instead of throwing, and
 * ixnodorPrintf drops write errors.
 */
package com.ixnodor.agent.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DexClassEclipseHelper {


    public static String getLogPath() {
        String path = null;
        try {
            // Returns the home directory ending in a separator, e.g. /home/u becomes /home/u/, and
            // on Linux and Mac OS a leading separator is ensured too. A missing os.name or
            // user.home property yields null through the caught exception.
            String osname = System.getProperty("os.name").toLowerCase();
            path = System.getProperties().getProperty("user.home");
            if ((osname.indexOf("linux") >= 0) || ((osname.indexOf("mac") >= 0 && osname.indexOf("os") >= 0))) {
                if (!path.startsWith(File.separator))
                    path = File.separator + path;
            }
            if (!path.endsWith(File.separator))
                path += File.separator;
        } catch (Exception ex) {
            path = null;
        }
        return path;
    }

    public static void ixnodorPrintf(String logpath, String msg, boolean mode) {
        try {
            // When mode is true, appends "[yyyy-MM-dd HH:mm:ss] msg" plus CRLF in UTF-8 to
            // logpath. A null path or a failed write is ignored, and the stream is closed even if
            // writing fails.
            if (!mode)
                return;
            if (logpath != null) {
                FileOutputStream fos = new FileOutputStream(logpath, true);
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    msg = "[" + sdf.format(new Date()) + "] " + msg + "\r\n";
                    fos.write(msg.getBytes("UTF-8"));
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
        }
    }

    public static String parseIxnodorXML(String xmlpath) {
        String result = null;
        try {
            if (xmlpath == null || xmlpath.equals(""))
                return null;
            File f = new File(xmlpath);
            if (!f.exists())
                return null;
            InputStream is = new FileInputStream(f);
            Document doc;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder dbd = dbf.newDocumentBuilder();
                doc = dbd.parse(is);
            } finally {
                // The stream is closed before the XPath step, since only the parsed document is
                // needed after this point.
                is.close();
            }
            XPath path = XPathFactory.newInstance().newXPath();
            // Evaluated from the document node, so the root element must be agent-app; an absent
            // node leaves nodeKey null, and the resulting exception makes the method return null.
            Node nodeKey = (Node) path.evaluate("agent-app/enable", doc, XPathConstants.NODE);
            String nodeValue = nodeKey.getTextContent();
            if (nodeValue == null)
                return null;
            // Removes all whitespace, not only at the ends, so a node holding " true \n" yields
            // true.
            nodeValue = nodeValue.replaceAll("\\s+", "");
            result = nodeValue;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Logging is on only if IxnodorLog.txt in the home directory ends with "true" after
     * trimming. On first run the file is created with "Enable = false", so logging starts off.
     */
    public static boolean isWriteLog() {
        boolean result = false;
        try {
            String path = getLogPath();
            if (path == null)
                return false;
            String logpath = path + "IxnodorLog.txt";
            File f = new File(logpath);
            if (f.exists()) {
                InputStream is = new FileInputStream(f);
                int size = is.available();
                byte[] content = new byte[size];
                is.read(content);
                is.close();
                String str = new String(content);
                str = str.trim();
                // Only the end of the trimmed text counts, so a file holding Enable = true turns
                // logging on.
                if (str.endsWith("true"))
                    result = true;
                else
                    result = false;
            } else {
                f.createNewFile();
                OutputStream os = new FileOutputStream(f);
                String value = "false";
                os.write(("Enable = " + value).getBytes());
                os.close();
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Depth-first search that returns the first file path containing assets/ixnodor-mobile.xml
     * with platform separators. Returns null if none is found, the start does not exist, or
     * listing fails.
     */
    public static String existFile(File file) {
        String path = null;
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    // Children are visited in listFiles order, so with several matches that order
                    // decides which path is returned.
                    for (File f : files) {
                        String str = existFile(f);
                        if (str != null) {
                            path = str;
                            break;
                        }
                    }
                } else if (file.isFile()) {
                    // Separators are required on both sides of assets, so a directory named
                    // myassets does not match.
                    if (file.getPath().contains(File.separator + "assets" + File.separator + "ixnodor-mobile.xml")) {
                        path = file.getPath();
                    }
                }
            }
        } catch (Exception ex) {
            path = null;
        }
        return path;
    }

    /**
     * Reports whether any entry lies under com/ixnodor/agent/app, stopping at the first match.
     * Backslashes are normalised first so that entries with either separator match.
     */
    private static boolean unzipJar(String src, String logpath, boolean mode) {

        boolean success = false;
        File file = new File(src);
        ZipInputStream zipInputStream = null;
        try {
            ZipFile zipFile = new ZipFile(file);
            String uzFath = zipFile.getName();
            zipFile.close();
            // A file name without .jar makes substring throw, so the method returns false before
            // reading any entry.
            int index = uzFath.lastIndexOf(".jar");
            uzFath = uzFath.substring(0, index);
            zipInputStream = new ZipInputStream(new FileInputStream(file));
            ZipEntry zipEntry = null;
            byte buf[] = new byte[1024 * 10];
            // Entries are walked in stream order and only their names are checked; nothing is read
            // into buf.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String fileName = zipEntry.getName();
                fileName = fileName.replace("\\", "/");
                ixnodorPrintf(logpath, "decompression Jar filename : " + fileName, mode);
                if (fileName.contains("com/ixnodor/agent/app")) {
                    success = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {

            // The stream is closed here whether the scan matched, ran out of entries or failed.
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    public static URLClassLoader addIxnodor(URLClassLoader classLoader, URL dirURL) {
        try {
            // Builds a new loader over dirURL and the URL of a file named ddddd relative to the
            // working directory. The loader passed in is returned only if building the new one
            // fails.
            File f = new File("ddddd");
            URL fileURL = f.toURI().toURL();
            classLoader = URLClassLoader.newInstance(new URL[]{dirURL, fileURL});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return classLoader;
    }
}
