/*
 * Runs one audit from a settings file given as the only argument: its properties fill an
 * AuditProcessor, whose init yields the statement list printed to standard output as one JSON
 * array. If any key starts with "remote.", that list is then sent through TransRemote, whose
 * static settings must be set before the upload call. Any other argument count prints the usage
 * and ends with exit status 2, which MainTest checks.
 */
package com.belvatro.cloudstack.explain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.belvatro.cloudstack.explain.domain.ExplainContent;
import com.belvatro.cloudstack.explain.domain.SqlItem;
import com.belvatro.cloudstack.explain.processor.AuditProcessor;
import com.belvatro.cloudstack.explain.transmission.remote.TransRemote;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Audits the mapper files that a settings file names, prints the result as JSON and, when the
 * settings name the remote store, uploads it there.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Main <settings.properties>");
            System.exit(2);
        }
        Properties settings = new Properties();
        // A missing or unreadable file throws out of main; try-with-resources closes the stream
        // once the properties are loaded.
        try (InputStream inputStream = new FileInputStream(args[0])) {
            settings.load(inputStream);
        }

        AuditProcessor auditProcessor = new AuditProcessor();
        // Splits on commas with any spaces around them, so "a, b" gives ["a", "b"]; an absent key
        // gives a list holding one empty string.
        auditProcessor.setMapperLocations(Arrays.asList(settings.getProperty("mapperLocations", "").split("\\s*,\\s*")));
        // parseBoolean gives false for an absent key and for anything but "true" in any letter
        // case, so explain runs only when asked for.
        auditProcessor.setExecuteExplain(Boolean.parseBoolean(settings.getProperty("executeExplain")));
        auditProcessor.setUrl(settings.getProperty("url"));
        auditProcessor.setUsername(settings.getProperty("username"));
        auditProcessor.setPassword(settings.getProperty("password"));
        auditProcessor.setCdlAppId(settings.getProperty("cdlAppId"));
        auditProcessor.setCdlAppKey(settings.getProperty("cdlAppKey"));
        auditProcessor.setCdlAppName(settings.getProperty("cdlAppName"));
        auditProcessor.setCdlEnv(settings.getProperty("cdlEnv"));
        auditProcessor.setCdlGroupName(settings.getProperty("cdlGroupName"));
        List<SqlItem> sqlItemList = auditProcessor.init();
        // Without this feature fastjson writes an object it meets again as a "$ref" pointer; with
        // detection off every occurrence is written in full.
        System.out.println(JSON.toJSONString(sqlItemList, SerializerFeature.DisableCircularReferenceDetect));

        if (settings.stringPropertyNames().stream().anyMatch(name -> name.startsWith("remote."))) {
            TransRemote.setAppId(settings.getProperty("remote.appId"));
            TransRemote.setAppKey(settings.getProperty("remote.appKey"));
            TransRemote.setAppName(settings.getProperty("remote.appName"));
            TransRemote.setEnv(settings.getProperty("remote.env"));
            TransRemote.setGroupName(settings.getProperty("remote.groupName"));
            ExplainContent explainContent = new ExplainContent();
            explainContent.setNotifyEmails(settings.getProperty("notifyEmails"));
            explainContent.setRemoteRepo(settings.getProperty("remoteRepo"));
            explainContent.setBranch(settings.getProperty("branch"));
            // The cdl app id and group reuse the audit's own keys, not the "remote." ones.
            explainContent.setCdlAppId(settings.getProperty("cdlAppId"));
            explainContent.setCdlGroup(settings.getProperty("cdlGroupName"));
            TransRemote.writeSqlItemListRemote(sqlItemList, explainContent);
        }
    }
}
