/*
 * Holds the settings of the "ixnodor" build script block and answers queries about them. Scalar
 * options are set through DSL-style methods and read back through getters. The filter string given
 * to setInjectModule is parsed into the flags in moduleMap, which isModuleInject then checks.
 * UploadSymbol and ExcludePackage are each created once with the extension and filled through
 * Action callbacks, so a build script configures them in nested blocks. The constructor seeds
 * every recognised module key, and setInjectModule ignores any name that is not already a key.
 */
package com.ixnodor.agent.plugin.dsl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Project;

/**
 * Gradle DSL extension named "ixnodor". Module selection lives in moduleMap, where 1 means
 * enabled; the constructor fixes which keys exist.
 */
public class IxnodorExtension {
    public static final String MODULE_ALL = "ALL";
    public static final String MODULE_HTTP = "HTTP";
    public static final String MODULE_OKHTTP = "OKHTTP";
    public static final String MODULE_SOCKET = "SOCKET";
    public static final String MODULE_CLICK = "CLICK";
    public static final String MODULE_H5 = "H5";
    public static final String MODULE_THREAD = "THREAD";
    public static final String MODULE_BITMAP = "BITMAP";
    public static final String MODULE_SQL = "SQL";
    public static final String MODULE_JSON = "JSON";
    public static final String MODULE_APP = "APPLICATION";
    public static final String TAG = "ixnodor";

    //upload
    public static final String UPLOAD_URI = "/mobile/api/SDKAutoAddDictionary";
    
    /**
     * Reported by getSdkVersion unless the build script calls sdkVersion.
     */
    String sdkVersion="2.2.0";

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }
    public void sdkVersion(String sdkVersion){
        this.sdkVersion=sdkVersion;
    }

    boolean injectDebug= false;
    public void injectDebug(boolean injectDebug){
        this.injectDebug=injectDebug;
    }

    boolean isCleanProject= false;
    public void cleanProject(boolean cleanProject){
        this.isCleanProject=cleanProject;
    }

    /**
     * Stays null until the build script names one, so getMainActivity can return null.
     */
    String mainActivity=null;
    public void mainActivity(String mainActivity){
        this.mainActivity=mainActivity;
    }

    boolean logPrefix=false;
    public void logPrefix(boolean logPrefix){
        this.logPrefix=logPrefix;
    }

    /**
     * Defaults to true and changes only through setIncremental.
     */
    boolean incremental=true;
    String injectModule=null;
    /**
     * Maps each module name to a flag, where 1 means enabled and 0 disabled. In isModuleInject an
     * "ALL" entry of 1 overrides every other entry.
     */
    public Map<String,Integer> moduleMap = new HashMap<String,Integer>();
    /**
     * Parses a "|"-separated, case-insensitive list. Example: " http | Click" sets HTTP and CLICK
     * to 1, leaves ALL at 0 and gives count 2. An "all" entry sets ALL to 1 and ends the loop. A
     * null or empty string, or one with no known names such as "foo", leaves count at 0, so ALL
     * returns to 1 and every module counts as injected.
     */
    public void setInjectModule(String injectModule){
        this.injectModule=injectModule;
        int count=0;
        try {
            // ALL is reset first so that a list of specific modules turns off the constructor's
            // default of ALL enabled.
            moduleMap.put("ALL", 0);
            if (injectModule == null || injectModule.equals("")) {
                moduleMap.put("ALL", 1);
            } else {
                // The bar is escaped because split takes a regular expression. An unescaped bar
                // would split between every character.
                String[] arrs = injectModule.split("\\|");
                for (int i = 0; i < arrs.length; i++) {
                    String item=arrs[i].trim().toUpperCase();
                    if(item.equals("ALL")){
                        moduleMap.put("ALL", 1);
                        count++;
                        break;
                    }
                    // Only names already seeded as keys are accepted. Unknown names are skipped
                    // without error.
                    if(moduleMap.get(item)!=null){
                        moduleMap.put(item,1);
                        count++;
                    }
                }
            }
        }catch(Exception e){
        }
        if(count<=0){
            moduleMap.put("ALL",1);
        }
    }
    public String getInjectModule(){
        return injectModule;
    }

    public String getSdkVersion(){return sdkVersion;}

    public boolean isIncremental(){return incremental;}

    public boolean isInjectDebug(){return injectDebug;}

    public boolean isCleanProject(){return  isCleanProject;}

    public  String getMainActivity(){return mainActivity;}
    
    public boolean isLogPrefix(){return logPrefix;}
    /**
     * The lookup ignores case, and ALL set to 1 returns true at once. An unknown name gives false
     * unless ALL is 1. A null argument throws NullPointerException at trim.
     */
    public boolean isModuleInject(String module){
        module=module.trim().toUpperCase();
        if(moduleMap.get("ALL")==1){
            return true;
        }else{
            if(moduleMap.get(module)!=null && moduleMap.get(module)==1){
                return true;
            }
        }
        return false;
    }

    public  String name = TAG;

    /**
     * Settings filled in an uploadSymbol block. autoUpload defaults to false, and the string
     * fields stay null until set.
     */
    public class UploadSymbol {

        boolean autoUpload=false;
        String appKey;
        String uploadDomain;
        String uploadUri;

        String versionName;
        public void autoUpload(boolean autoUpload){
            this.autoUpload = autoUpload;
        }
        public void appKey(String appKey) {
            this.appKey = appKey;
        }
        public void uploadDomain(String uploadDomain) {
            this.uploadDomain = uploadDomain;
        }
        public void uploadUri(String uploadUri) {
            this.uploadUri = uploadUri;
        }

        public void versionName(String versionName){
            this.versionName = versionName;
        }

        public String getVersionName(){
            return versionName;
        }

        public boolean isAutoUpload(){
            return autoUpload;
        }
        public String getAppKey() {
            return appKey;
        }
        public String getUploadDomain() {
            return uploadDomain;
        }
        public String getUploadUri() {
            return uploadUri;
        }

    }
    /**
     * Holds two prefix lists supplied by the build script. Both stay null until set, and each
     * check returns false while its list is null or empty.
     */
    public class ExcludePackage{
        ArrayList<String> includePackage;
        ArrayList<String> filterPackage;
        public void includePackage(ArrayList<String> includePackage) {
            this.includePackage = includePackage;
        }
        public void filterPackage(ArrayList<String> filterPackage) {
            this.filterPackage = filterPackage;
        }

        public ArrayList<String> getIncludePackage() {
            return includePackage;
        }
        public ArrayList<String>getFilterPackage() {
            return filterPackage;
        }

        /**
         * A plain prefix match on the name as given, and slashes are not converted. With include
         * "com.app", both "com.app.Main" and "com.application.X" match.
         */
        public boolean isIncludePackage(String pkg){
            if(includePackage!=null && includePackage.size()>0&&pkg!=null){
                boolean isInclude=false;
                for (String include : includePackage) {
                    if (pkg.startsWith(include)) {
                        isInclude=true;
                        break;
                    }
                }
                return isInclude;
            }else {
                return false;
            }
        }
        /**
         * Takes dotted or slash-separated names: "com/app/net/Http" becomes "com.app.net.Http"
         * before the prefix match against each filter. An empty name is never filtered.
         */
        public boolean isFilterPackage(String pkg){
            if(filterPackage!=null && filterPackage.size()>0&&pkg!=null){
                if(pkg.length()==0){
                    return false;
                }
                boolean isFilter=false;
                pkg=pkg.replace("/",".");
                for (String filter : filterPackage) {
                    if (pkg.startsWith(filter)) {
                        isFilter=true;
                        break;
                    }
                }
                return isFilter;
            }else {
                return false;
            }
        }
    }

    /**
     * Each object is created once per extension. Every uploadSymbol or excludePackage call
     * configures these same instances, so a repeated block updates the earlier object.
     */
    UploadSymbol uploadSymbol =new UploadSymbol();
    ExcludePackage excludePackage=new ExcludePackage();
    public void uploadSymbol(Action<UploadSymbol> action) {
        action.execute(uploadSymbol);
    }
    public void excludePackage(Action<ExcludePackage> action) {
        action.execute(excludePackage);
    }

    public UploadSymbol getUploadSymbol() {
        return uploadSymbol;
    }
    public ExcludePackage getExcludePackage() {
        return excludePackage;
    }

    /**
     * Seeds ALL as enabled and the other ten modules as disabled, so when no injectModule is set,
     * all modules are injected. The keys match the values of the MODULE_* constants.
     */
    public IxnodorExtension(Project project) {
        moduleMap.put("ALL",1);
        moduleMap.put("APPLICATION",0);
        moduleMap.put("HTTP",0);
        moduleMap.put("OKHTTP",0);
        moduleMap.put("CLICK",0);
        moduleMap.put("H5",0);
        moduleMap.put("SOCKET",0);
        moduleMap.put("THREAD",0);
        moduleMap.put("BITMAP",0);
        moduleMap.put("JSON",0);
        moduleMap.put("SQL",0);
    }
}
