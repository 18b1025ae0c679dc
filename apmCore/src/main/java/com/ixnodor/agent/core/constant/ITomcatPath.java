/*
 * Directory names, with "/" as separator, for finding web application classes.
 */
package com.ixnodor.agent.core.constant;

//各个容器目录下的class文件路径规范
public interface ITomcatPath {
    String WEBAPPS = "webapps";
    String WEB_INF_CLASSES = "WEB-INF/classes";
}
