/*
 * Checks where Configuration finds its settings file and what it does when it cannot find one. The
 * first test loads the file named by nosqlcache.config.path into a Properties object and compares
 * it with the singleton's getters. The second test builds new instances through load(), so the
 * shared singleton stays unchanged. It tries the config.file.path fallback, and then a path to a
 * file that does not exist. Both system properties are restored in finally, so later tests see the
 * original path.
 */
package priralio.nosqlcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.TableMapper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * J13: where Configuration reads its settings from.
 */
public class ConfigurationTest {

    /** A second Configuration, read as the singleton would be under the current properties. */
    static Configuration load() throws Exception {
        // getDeclaredConstructor finds the no-argument constructor even when it is private, and
        // setAccessible(true) lets newInstance call it. Each call builds a new instance that
        // reflects the system properties set just before it.
        Constructor<Configuration> constructor = Configuration.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void settingsAreReadFromTheConfiguredPath() throws Exception {
        Properties file = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("nosqlcache.config.path"))) {
            file.load(in);
        }
        Configuration config = Configuration.getInstance();
        assertEquals(file.getProperty("HBASE_CACHE_TABLE_NAME"), config.getHbaseCacheTableName());
        assertEquals(file.getProperty("DB_CONNECTION_URL"), config.getDatabaseConnectionUrl());
        assertEquals(Integer.parseInt(file.getProperty("REDIS_PORT_1")), config.getRedisServerList().get(0).getPort());
        assertTrue(TableMapper.getTableCode("PT_VO_WATCH_HISTORY").isPersonalTable());
        assertFalse(TableMapper.getTableCode("PT_VO_CATEGORY").isPersonalTable());
    }

    @Test
    public void fallbackPathAndMissingFile() throws Exception {
        String path = System.getProperty("nosqlcache.config.path");
        File other = new File("target/other-nosql.conf");
        FileUtils.writeStringToFile(other, "HBASE_CACHE_TABLE_NAME=OTHER\nREDIS_SERVER_NUM=\n", "UTF-8");
        try {
            // With the primary property cleared, config.file.path is the only source left, so the
            // value OTHER can only come from the file written above.
            System.clearProperty("nosqlcache.config.path");
            System.setProperty("config.file.path", other.getPath());
            Configuration config = load();
            assertEquals("OTHER", config.getHbaseCacheTableName());
            assertEquals("a key with an empty value reads as 0", 0, config.getRedisServerList().size());

            // Setting nosqlcache.config.path again wins over config.file.path: the result is no
            // longer OTHER. The named file does not exist, yet loading does not throw, and the
            // getters fall back to the defaults checked below.
            System.setProperty("nosqlcache.config.path", "target/missing-nosql.conf");
            config = load();
            assertEquals("", config.getHbaseCacheTableName());
            assertEquals(1500L, config.getHbaseFullBlockingWatchDogTimeoutMilli());
            assertEquals(500L, config.getRedisCalculatedTimeoutMilli());
            assertEquals("debug", config.getLogLevel());
        } finally {
            System.clearProperty("config.file.path");
            System.setProperty("nosqlcache.config.path", path);
        }
    }
}
