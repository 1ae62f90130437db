package priralio.nosqlcache;

/**
 * Where the result of the last NosqlResultCache call came from.
 */
public enum NosqlCacheType {
	/** Served by the database. */
	USERDB,
	/** Served from the Redis cache. */
	REDIS,
	/** Served from the HBase cache. */
	HBASE,
	/** Read from the database and written back to Redis. */
	REDIS_DB,
	/** Read from the database and written back to HBase. */
	HBASE_DB,
	/** An update that bumped the HBase versions. */
	HBASE_WR
}
