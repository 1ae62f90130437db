/*
 * Builds the bucket and row key names under which cache statistics are recorded for one cached
 * query. At class load, three configured comma-separated code lists become per-type feature lists
 * shared by all instances. Each instance captures the result key, SQL id and shard key from a
 * RowKeyList. getStatisticsBucketAndRows then stamps the current hour and makes one pair per
 * feature of the requested type. For DISABLE it adds one more pair flagged as a delete key.
 */
package priralio.nosqlcache.stat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import priralio.nosqlcache.RowKeyList;
import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.SqlIdParser;
import priralio.nosqlcache.exceptions.NosqlCacheException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class CacheStatBuilder {
	/**
	 * Filled once by the static initializer and then only read; getStatisticsBucketAndRows picks
	 * one of the three by type.
	 */
	static List<CacheStatFeature> STATISTIC_BIRTH_CATEGORY_LIST = new ArrayList<CacheStatFeature>();
	static List<CacheStatFeature> STATISTIC_REFRESH_CATEGORY_LIST = new ArrayList<CacheStatFeature>();
	static List<CacheStatFeature> STATISTIC_DISABLE_CATEGORY_LIST = new ArrayList<CacheStatFeature>();

	/**
	 * Produces ten digits, yyyyMMddHH, and is safe to share between threads. getRowKey keeps all of them for HOUR and the first 8, 6 or
	 * 4 for DAY, MONTH and YEAR.
	 */
	static FastDateFormat STANDARD_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHH");

	/**
	 * Each comma-separated token becomes one feature, and StringTokenizer yields no empty tokens
	 * for doubled commas. A token padded with spaces is not exactly three characters, so
	 * CacheStatFeature falls back to its default code for it.
	 */
	private static void createStatFeaturesFromConfiguration() {
		StringTokenizer st = new StringTokenizer(Configuration.getInstance().getStatBirthList(), ",");
		while (st.hasMoreTokens()) {
			String birthFeature = st.nextToken();
			STATISTIC_BIRTH_CATEGORY_LIST.add(new CacheStatFeature(CacheStatType.BIRTH, birthFeature));
		}

		st = new StringTokenizer(Configuration.getInstance().getStatRefreshList(), ",");
		while (st.hasMoreTokens()) {
			String refreshFeature = st.nextToken();
			STATISTIC_REFRESH_CATEGORY_LIST.add(new CacheStatFeature(CacheStatType.REFRESH, refreshFeature));
		}

		st = new StringTokenizer(Configuration.getInstance().getStatDisableList(), ",");
		while (st.hasMoreTokens()) {
			String disableFeature = st.nextToken();
			STATISTIC_DISABLE_CATEGORY_LIST.add(new CacheStatFeature(CacheStatType.DISABLE, disableFeature));
		}
	}

	static {
		createStatFeaturesFromConfiguration();
	}

	private SqlIdParser parser = null;
	private String resultKey = null;
	private String sqlId = null;
	private boolean isRedis = false;
	private String shardKey = null;

	/**
	 * Captured once so that getRowKey and the delete-key pair reuse the same identifiers on every
	 * call.
	 */
	public CacheStatBuilder(RowKeyList rowKeyList) throws NosqlCacheException {
		resultKey = rowKeyList.getResultKey();
		sqlId = rowKeyList.getSqlId();
		parser = new SqlIdParser(sqlId);
		isRedis = rowKeyList.isRedisKey();

		/*
		 * REDIS with no Shard Concept
		 */
		if (isRedis) {
			shardKey = "";
		} else {
			shardKey = rowKeyList.getShardKey();
		}
	}

	/**
	 * Joins up to four segments with "^": shard key (non-Redis only), feature header, then period
	 * and SQL-id parts in the feature's order. For example, a BIRTH feature with code "SDT" on a
	 * non-Redis key gives shard^STATJ_SDT^BIR^yyyyMMdd^serviceNameAndOrder. The DAY period keeps
	 * only the date. With code "AHS" the SQL-id part comes first and the full ten-digit hour comes
	 * last.
	 */
	private String getRowKey(CacheStatFeature feature, String currentDate) {
		StringBuffer sb = new StringBuffer();

		String periodPart;

		/*
		 * STEP 1. PERIOD PART CREATE
		 */
		switch (feature.getPeriod()) {

		case HOUR:
			periodPart = currentDate;
			break;
		case DAY:
			periodPart = currentDate.substring(0, 8);
			break;
		case MONTH:
			periodPart = currentDate.substring(0, 6);
			break;
		case YEAR:
			periodPart = currentDate.substring(0, 4);
			break;
		default:
			periodPart = currentDate;
			break;
		}

		// Redis keys were given an empty shard key in the constructor, and here they also skip the
		// separator.
		if (isRedis == false) {
			sb.append(shardKey).append("^");
		}

		sb.append(feature.getStatRowKeyHeader()).append("^");

		/*
		 * STEP 2. SERVICE ID(SEQ) _ MODIFIED CREATE
		 */
		String sqlIdPart;
		switch (feature.getDepth()) {
		case SERVICE_ID_SEQ_MODIFIED_DATE:
			sqlIdPart = sqlId;
			break;
		case SERVICE_ID_SEQ:
			sqlIdPart = parser.getServiceNameAndOrder();
			break;
		case SERVICE_ID:
			sqlIdPart = parser.getServiceName();
			break;
		default:
			sqlIdPart = sqlId;
			break;
		}

		/*
		 * STEP 3. ROWKEY COMBINE
		 */
		switch (feature.getCondOrder()) {
		case TIME:
			sb.append(periodPart).append("^").append(sqlIdPart);
			break;
		case SQLID:
			sb.append(sqlIdPart).append("^").append(periodPart);
			break;
		default:
			break;
		}

		return sb.toString();
	}

	public List<CacheStatBucketRowPair> getStatisticsBucketAndRows(CacheStatType type) {

		List<CacheStatBucketRowPair> pairList = new ArrayList<CacheStatBucketRowPair>();

		// Formatted once, so every pair from one call shares the same hour even if the loop runs
		// across an hour boundary.
		String currentDate = STANDARD_DATE_FORMAT.format(new Date());

		List<CacheStatFeature> features = null;

		switch (type) {
		case BIRTH:
			features = STATISTIC_BIRTH_CATEGORY_LIST;
			break;
		case REFRESH:
			features = STATISTIC_REFRESH_CATEGORY_LIST;
			break;
		// Covers DISABLE and any other type.
		default:
			features = STATISTIC_DISABLE_CATEGORY_LIST;
			break;
		}

		for (CacheStatFeature feature : features) {

			CacheStatBucketRowPair pair = new CacheStatBucketRowPair();

			pair.setBucketId(feature.getBucketId());
			pair.setRowKey(getRowKey(feature, currentDate));

			pairList.add(pair);
		}

		// DISABLE also records a delete-key pair. The pair is skipped only when the timestamp
		// helper returns an empty string, which happens on an exception. An empty feature list
		// still gets this pair.
		if (CacheStatType.DISABLE == type) {

			String dateFormat = createDateFormatWithMicroSeconds();

			if (StringUtils.isNotBlank(dateFormat)) {
				CacheStatBucketRowPair deleteKey = new CacheStatBucketRowPair();
				deleteKey.setDeleteKey(true);
				
				StrBuilder bucketBuilder = new StrBuilder();
				
				if(isRedis) {
					// type.code() is always "DIS" here, so the Redis bucket is B^DIS^ROW^ followed
					// by the current day as yyyyMMdd.
					bucketBuilder.append(CacheStatFeature.STAT_BUCKET_HEADER_MARKER).append("^");

					bucketBuilder.append(type.code()).append("^");

					bucketBuilder.append(CacheStatFeature.STAT_DISABLE_BUCKET_HEADER_MARKER).append("^");

					bucketBuilder.append(DateFormatUtils.format(new Date(), "yyyyMMdd"));
				} else {					
					// The non-Redis bucket is unique per call: shard^STATJ_ROW^DIS^<microsecond
					// timestamp>^[resultKey].
					bucketBuilder.append(shardKey).append("^");

					bucketBuilder.append(CacheStatFeature.STAT_DISABLE_ROWKEY_HEADER_MARKER).append("^");
					
					bucketBuilder.append(type.code()).append("^");

					bucketBuilder.append(dateFormat).append("^");
					
					bucketBuilder.append("[").append(resultKey).append("]");
				}

				deleteKey.setBucketId(bucketBuilder.toString());
				
				deleteKey.setRowKey(resultKey);

				pairList.add(deleteKey);
			}
		}

		return pairList;
	}

	/**
	 * Returns "yyyy-MM-dd HH:mm:ss" plus six fractional digits. If the millisecond clock ends in
	 * 123 and nanoTime/1000 % 1000 is 456, microTime % 1000000 is 123000 + 456 = 123456, giving
	 * ".123456". The sub-millisecond digits come from a different clock than the seconds.
	 */
	private String createDateFormatWithMicroSeconds() {
		// wall-clock time in microseconds; nanoTime only supplies the sub-millisecond digits
		long microTime = System.currentTimeMillis() * 1000 + (System.nanoTime() / 1000) % 1000;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date resultdate = new Date(microTime / 1000);
			String result = sdf.format(resultdate) + String.format(".%06d", microTime % 1000000);

			// A blank result, like an exception, maps to "", which tells the caller to skip the
			// delete-key pair.
			if (!StringUtils.isNotBlank(result)) {
				return "";
			} else {
				return result;
			}

		} catch (Exception ignored) {
		}

		return "";
	}
}
