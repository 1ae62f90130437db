/*
 * Provides one shared BackupRepository, a DatabaseBackupRepository built on first request, through
 * double-checked locking on the class object.
 */
package priralio.nosqlcache.hbase;

import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.hbase.backuprepo.DatabaseBackupRepository;
import priralio.nosqlcache.util.FinalWrapper;

public abstract class BackupRepository {
    static FinalWrapper<BackupRepository> singletone;

    public abstract int updateCurrentVersion(VersionUpdateCheckKey versionUpdateCheckKey)
            throws NosqlCacheException;

    public static BackupRepository getDefaultBackupRepository() {
        // Reading the field once into a local makes the null test and the returned value come from
        // the same read, even if another thread assigns singletone meanwhile.
        FinalWrapper<BackupRepository> snapshot = singletone;
        if (snapshot == null){
            synchronized (BackupRepository.class) {
                if (singletone == null) {
                    singletone = new FinalWrapper<BackupRepository>(new DatabaseBackupRepository());
                }
                snapshot = singletone;
            }
        }
        return snapshot.value;
    }
}
