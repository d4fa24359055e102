package com.belvatro.cloudstack.explain.domain;

/**
 * What an upload of audited statements is stored under: who is notified, the repo and branch, and
 * the cdl application and group the statements run on.
 */
public class ExplainContent {
    /**
     * This is kept as the single string from the settings and is never split here.
     */
    private String notifyEmails;

    private String remoteRepo;

    private String branch;

    /**
     * Main fills this from the same cdlAppId setting the audit uses.
     */
    private String cdlAppId;

    /**
     * Main fills this from the cdlGroupName setting, not from remote.groupName.
     */
    private String cdlGroup;

    public String getNotifyEmails() {
        return notifyEmails;
    }

    public void setNotifyEmails(String notifyEmails) {
        this.notifyEmails = notifyEmails;
    }

    public String getRemoteRepo() {
        return remoteRepo;
    }

    public void setRemoteRepo(String remoteRepo) {
        this.remoteRepo = remoteRepo;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getCdlAppId() {
        return cdlAppId;
    }

    public void setCdlAppId(String cdlAppId) {
        this.cdlAppId = cdlAppId;
    }

    public String getCdlGroup() {
        return cdlGroup;
    }

    public void setCdlGroup(String cdlGroup) {
        this.cdlGroup = cdlGroup;
    }
}
