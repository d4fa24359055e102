-- One row per audited SQL variant, written by TransRemote.writeSqlItemListRemote.
CREATE TABLE IF NOT EXISTS original_sql (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    notifyEmails VARCHAR(1024),
    sourceRepo VARCHAR(512),
    sourceBranch VARCHAR(255),
    sourceFile VARCHAR(1024),
    sourceMethod VARCHAR(512),
    sourceSql TEXT,
    sourceTables TEXT,
    cdlAppId VARCHAR(255),
    cdlGroup VARCHAR(255),
    parseStatus INT,
    effectiveContent TEXT
);
