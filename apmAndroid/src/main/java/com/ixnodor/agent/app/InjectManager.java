package com.ixnodor.agent.app;

import com.ixnodor.agent.app.config.ConfigUtil;
import com.ixnodor.agent.app.constant.ConfConst;
import com.ixnodor.agent.app.constant.ConfigModel;
import com.ixnodor.agent.app.log.CLog;

import java.io.File;
import java.net.URLClassLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Entry point of the Ant, Eclipse and Maven builds: the rewritten dx hands every class's bytes to
 * agentInject. The settings come from the project's assets/ixnodor-mobile.xml.
 */
public class InjectManager {

    /**
     * Set by the transformers: false stops every injection.
     */
    public static boolean isInject = false;

    private static String configPath = null;

    /**
     * Called from dx's processClass with the class file's name and bytes; returns the bytes dx goes
     * on with. The project is DexClassAntTransformer.projectRootPath when known, else the working
     * directory of the build. Any failure keeps the original bytes.
     */
    public static byte[] agentInject(String name, byte[] bytes) {
        if (!isInject || bytes == null) {
            return bytes;
        }
        try {
            String root = DexClassAntTransformer.projectRootPath != null ? DexClassAntTransformer.projectRootPath : System.getProperty("user.dir");
            File xml = new File(root, "assets" + File.separator + "ixnodor-mobile.xml");
            if (!xml.getAbsolutePath().equals(configPath)) {
                parseAntXml(xml.getAbsolutePath());
            }
            ConfigModel config = ConfigModel.getInstance();
            if (StringUtil.isFilter(name, config.getPkglist(), config.getInjectPkglist())) {
                return bytes;
            }
            ClassLoader loader = InjectManager.class.getClassLoader();
            return ClassRewriter.rewriteBytes(loader instanceof URLClassLoader ? (URLClassLoader) loader : null, name, bytes,
                    CLog.getLogDebug(), config.getMainActivity());
        } catch (Throwable e) {
            LogUtils.Log("agentInject -------- " + name + " Exception : " + e.toString(), true);
            return bytes;
        }
    }

    /**
     * Reads agent-app/{injectDebug, filter-package, include-package, autoUpload, cleanCache,
     * mainActivity, logPrefix, appInfo/{appKey, userdomain, uploadparam}} into ConfigModel. The
     * upload URL is userdomain followed by uploadparam, or by ConfConst.UPLOAD_URI without one.
     */
    public static void parseAntXml(String path) {
        configPath = path;
        ConfigModel config = ConfigModel.getInstance();
        config.reset();
        Document doc = ConfigUtil.getDocument(path);
        String root = ConfConst.NODE_ROOT + "/";
        String appInfo = root + ConfConst.NODE_APPINFO + "/";
        CLog.setLogDebug(ConfigUtil.parseValueToBoolean(ConfigUtil.getNode(doc, root + ConfConst.NODE_INJECT_DEBUG)));
        CLog.setLogPre(ConfigUtil.parseValueToBoolean(ConfigUtil.getNode(doc, root + ConfConst.NODE_LOG_PREFIX)));
        config.setPkglist(ConfigUtil.filterAndInjectPackageList(ConfigUtil.getNode(doc, root + ConfConst.NODE_FILTER_PACKAGE)));
        config.setInjectPkglist(ConfigUtil.filterAndInjectPackageList(ConfigUtil.getNode(doc, root + ConfConst.INJECT_PACKAGE)));
        config.setAutoUpload(ConfigUtil.parseValueToBoolean(ConfigUtil.getNode(doc, root + ConfConst.NODE_AUTO_UPLOAD)));
        config.setClean(ConfigUtil.parseValueToBoolean(ConfigUtil.getNode(doc, root + ConfConst.NODE_CLEAN_CACHE)));
        config.setMainActivity(text(doc, root + ConfConst.NODE_MAIN_ACTIVITY));
        config.setAppKey(text(doc, appInfo + ConfConst.NODE_APPKEY));
        String uri = text(doc, appInfo + ConfConst.NODE_UPLOAD_PARAM);
        String domain = text(doc, appInfo + ConfConst.NODE_CONFIG_DOMAIN);
        if (domain != null) {
            config.setUploadUrl(domain + (uri == null || uri.isEmpty() ? ConfConst.UPLOAD_URI : uri));
        }
    }

    private static String text(Document doc, String node) {
        Node n = ConfigUtil.getNode(doc, node);
        return n == null ? null : n.getTextContent().trim();
    }

    public static String getAppKey() {
        return ConfigModel.getInstance().getAppKey();
    }

    public static String getUploadUrl() {
        return ConfigModel.getInstance().getUploadUrl();
    }

    public static boolean getAutoUpload() {
        return ConfigModel.getInstance().isAutoUpload();
    }
}
