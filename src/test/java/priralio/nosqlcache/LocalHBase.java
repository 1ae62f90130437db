/*
 * Brings up an in-process ZooKeeper and HBase cluster once and creates the cache table on it, so
 * tests and the example share one cluster per JVM. start and stop are synchronized on the class,
 * and sCluster doubles as the started flag. start returns early while it is set, and stop clears
 * it, so repeated calls of either do nothing more.
 */
package priralio.nosqlcache;

import java.io.File;
import java.net.InetSocketAddress;

import priralio.nosqlcache.conf.Configuration;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real HBase 0.98 started in this JVM for the tests and the example: ZooKeeper on
 * 127.0.0.1:2181, one master and one region server on localhost, data under target/local-hbase,
 * and the cache table named by HBASE_CACHE_TABLE_NAME with family cf1.
 */
public class LocalHBase {
    static {
        // HBase 0.98's ClassSize cannot parse JDK 17's version string.
        System.setProperty("java.version", "1.8.0_999");
    }

    /**
     * Kept so stop can shut ZooKeeper down after the cluster.
     */
    private static ServerCnxnFactory sZooKeeper;
    private static LocalHBaseCluster sCluster;

    public static synchronized void start() throws Exception {
        if (sCluster != null) {
            return;
        }
        // Deleting the data directory first means each start begins with empty HBase and ZooKeeper
        // state.
        File dir = new File("target/local-hbase").getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        File zkDir = new File(dir, "zookeeper");
        zkDir.mkdirs();
        // 100 caps the ZooKeeper client connections. 2000 is the server's tick time in
        // milliseconds.
        sZooKeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 2181), 100);
        sZooKeeper.startup(new ZooKeeperServer(zkDir, zkDir, 2000));

        org.apache.hadoop.conf.Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.rootdir", "file://" + new File(dir, "root").getPath());
        conf.setBoolean("hbase.cluster.distributed", false);
        conf.set("hbase.zookeeper.quorum", "localhost");
        conf.set("hbase.master.hostname", "localhost");
        conf.set("hbase.regionserver.hostname", "localhost");
        // The cluster is created with no masters or region servers. The info ports are set to -1
        // on conf before addMaster and addRegionServer, so those servers start no web UI.
        sCluster = new LocalHBaseCluster(conf, 0, 0);
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);
        sCluster.addMaster(conf, 0);
        sCluster.addRegionServer(conf, 0);
        sCluster.startup();
        // startup can return before the master is ready, so the loop polls every 200 ms until an
        // active master reports itself initialized. Creating the table needs that master.
        while (sCluster.getActiveMaster() == null || !sCluster.getActiveMaster().isInitialized()) {
            Thread.sleep(200);
        }

        HBaseAdmin admin = new HBaseAdmin(conf);
        HTableDescriptor table = new HTableDescriptor(TableName.valueOf(Configuration.getInstance().getHbaseCacheTableName()));
        table.addFamily(new HColumnDescriptor("cf1"));
        admin.createTable(table);
        admin.close();
    }

    public static synchronized void stop() throws Exception {
        if (sCluster != null) {
            sCluster.shutdown();
            // join waits for the cluster threads to end before ZooKeeper is shut down beneath
            // them.
            sCluster.join();
            sZooKeeper.shutdown();
            sCluster = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Local HBase is running (ZooKeeper 127.0.0.1:2181). Press Ctrl+C to stop.");
        // A thread joining itself never returns, which keeps the JVM and the cluster alive until
        // the process is stopped.
        Thread.currentThread().join();
    }
}
