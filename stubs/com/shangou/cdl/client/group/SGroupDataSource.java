/*
 * Stand-in for the CDL client's group data source, which is served by no registry here: a Druid
 * pool opened on the url, username and password that the DbConfigManager stand-in holds for the
 * group.
 */
package com.shangou.cdl.client.group;

import com.alibaba.druid.pool.DruidDataSource;
import com.shangou.cdl.client.config.DbConfigManager;

import java.sql.SQLException;

public class SGroupDataSource extends DruidDataSource {

    private String groupName;

    private DbConfigManager dbConfigManager;

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setDbConfigManager(DbConfigManager dbConfigManager) {
        this.dbConfigManager = dbConfigManager;
    }

    @Override
    public void init() throws SQLException {
        if (!isInited()) {
            setUrl(dbConfigManager.getGroupConfig(groupName, "url"));
            setUsername(dbConfigManager.getGroupConfig(groupName, "username"));
            setPassword(dbConfigManager.getGroupConfig(groupName, "password"));
        }
        super.init();
    }
}
