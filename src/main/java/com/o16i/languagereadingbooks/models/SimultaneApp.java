/*
 * Plain holder for a companion app's display name, link, icon resource name and language code,
 * matched by SimultaneAppsManager.
 */
package com.o16i.languagereadingbooks.models;

public class SimultaneApp {

    public String AppName;
    public String AppUrl;
    public String AppIcon;
    public String languageCode;
    
    public SimultaneApp(String appName, String appUrl, String appIcon, String languageCode) {
        AppName = appName;
        AppUrl = appUrl;
        AppIcon = appIcon;
        this.languageCode = languageCode;
    }
    
    
}
