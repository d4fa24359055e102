/*
 * Stand-in for the CDL client's configuration manager, which is served by no registry here. In
 * place of the configuration centre it reads a local properties file, named by the system property
 * "cdl.config" (default "cdl.properties" in the working directory), holding
 * <groupName>.url, <groupName>.username and <groupName>.password for each group.
 */
package com.shangou.cdl.client.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DbConfigManager {

    private final Properties groupConfig = new Properties();

    private String appId;

    private String appKey;

    private String appName;

    private String env;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void init() throws IOException {
        File configFile = new File(System.getProperty("cdl.config", "cdl.properties"));
        if (!configFile.isFile()) {
            throw new IllegalStateException("cdl config file not found: " + configFile.getAbsolutePath()
                    + " (app " + appName + ", env " + env + ")");
        }
        try (InputStream inputStream = new FileInputStream(configFile)) {
            groupConfig.load(inputStream);
        }
    }

    /**
     * Returns one setting of a group, failing when the config file does not hold it.
     */
    public String getGroupConfig(String groupName, String key) {
        String value = groupConfig.getProperty(groupName + "." + key);
        if (value == null) {
            throw new IllegalStateException("cdl group '" + groupName + "' has no " + key + " in the cdl config");
        }
        return value;
    }
}
