-- Backup repository of DatabaseBackupRepository: version keys whose HBase write failed.
CREATE SCHEMA IF NOT EXISTS NOSQL;
CREATE TABLE IF NOT EXISTS NOSQL.TB_NOSQL_HDTV_HBASE_CVER_WFAIL (
    FAILED_WRITE VARCHAR(400) NOT NULL,
    PROC_YN      CHAR(1),
    REG_DT       TIMESTAMP,
    REG_ID       VARCHAR(20),
    UPD_DT       TIMESTAMP,
    UPD_ID       VARCHAR(20),
    REG_DAY      VARCHAR(10)
);
