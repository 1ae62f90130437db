/*
 * Describes one statistics feature: a type plus depth, period and order choices, each with a
 * one-letter code. Both constructors end in initFeatures. initFeatures derives the bucket id and
 * row key header once, so later reads need no further work. The three-character string form, such
 * as "MDT", lets configuration name a feature compactly. Depth and period both use the letter "M",
 * but position keeps them apart.
 */
package priralio.nosqlcache.stat;

public class CacheStatFeature {

	static final String STAT_FEATURE_DELIMITER = "^";
	static final String STAT_TYPE_DELIMITER = "_";
	static final String STAT_BUCKET_HEADER_MARKER = "B";
	static final String STAT_ROWKEY_HEADER_MARKER = "STATJ";

	static final String STAT_DISABLE_BUCKET_HEADER_MARKER = "ROW";
	static final String STAT_DISABLE_ROWKEY_HEADER_MARKER = "STATJ_ROW";

	CacheStatType mType;
	CacheStatDepth mDepth;
	CacheStatPeriod mPeriod;
	CacheStatConditionOrder mCondOrder;

	String mBucketId = "";
	String mStatRowKeyHeader = "";

	public CacheStatFeature(CacheStatType type, CacheStatDepth depth, CacheStatPeriod period, CacheStatConditionOrder condOrder) {
		initFeatures(type, depth, period, condOrder);
	}

	/**
	 * Reads the code letter by letter: depth, period, then condition order. "AHS" gives
	 * SERVICE_ID, HOUR and SQLID.
	 */
	public CacheStatFeature(CacheStatType type, String typeCode) {
		String defaultTypeCode = "MDT";

		// Null or any length other than three falls back to "MDT", which is the same as the
		// defaults below.
		if (typeCode == null || typeCode.length() != 3) {
			typeCode = defaultTypeCode;
		}

		String depthTypeCode = typeCode.substring(0, 1);
		String periodTypeCode = typeCode.substring(1, 2);
		String condOrderTypeCode = typeCode.substring(2, 3);

		CacheStatDepth depth = CacheStatDepth.SERVICE_ID_SEQ_MODIFIED_DATE;
		CacheStatPeriod period = CacheStatPeriod.DAY;
		CacheStatConditionOrder condOrder = CacheStatConditionOrder.TIME;

		// A letter that matches no enum code leaves that slot at its default, so "XYZ" becomes
		// modified-date depth, YEAR and TIME.
		for (CacheStatDepth standardDepth : CacheStatDepth.values()) {
			if (standardDepth.code().equals(depthTypeCode)) {
				depth = standardDepth;
				break;
			}
		}

		for (CacheStatPeriod standardPeriod : CacheStatPeriod.values()) {
			if (standardPeriod.code().equals(periodTypeCode)) {
				period = standardPeriod;
				break;
			}
		}

		for (CacheStatConditionOrder standardCondOrder : CacheStatConditionOrder.values()) {
			if (standardCondOrder.code().equals(condOrderTypeCode)) {
				condOrder = standardCondOrder;
				break;
			}
		}

		initFeatures(type, depth, period, condOrder);
	}

	private void initFeatures(CacheStatType type, CacheStatDepth depth, CacheStatPeriod period, CacheStatConditionOrder condOrder) {
		this.mType = type;
		this.mDepth = depth;
		this.mPeriod = period;
		this.mCondOrder = condOrder;

		this.mBucketId = createBucketId();

		this.mStatRowKeyHeader = createStatRowKeyHeader();
	}

	/**
	 * For example, BIRTH with "AHS" gives "B^BIR^AHS". Depth, period and order are joined with no
	 * delimiter.
	 */
	private String createBucketId() {
		StringBuffer sb = new StringBuffer();
		sb.append(STAT_BUCKET_HEADER_MARKER).append(STAT_FEATURE_DELIMITER).append(mType.code()).append(STAT_FEATURE_DELIMITER).append(mDepth.code())
				.append(mPeriod.code()).append(mCondOrder.code());

		return sb.toString();
	}

	/**
	 * For example, BIRTH with "AHS" gives "STATJ_AHS^BIR", the segment getRowKey puts after the
	 * shard key.
	 */
	private String createStatRowKeyHeader() {
		StringBuffer sb = new StringBuffer();
		sb.append(STAT_ROWKEY_HEADER_MARKER).append(STAT_TYPE_DELIMITER).append(mDepth.code()).append(mPeriod.code()).append(mCondOrder.code())
				.append(STAT_FEATURE_DELIMITER).append(mType.code());

		return sb.toString();
	}

	public String getBucketId() {
		return mBucketId;
	}

	public String getStatRowKeyHeader() {
		return mStatRowKeyHeader;
	}

	public CacheStatType getType() {
		return this.mType;
	}

	public CacheStatDepth getDepth() {
		return this.mDepth;
	}

	public CacheStatPeriod getPeriod() {
		return this.mPeriod;
	}

	public CacheStatConditionOrder getCondOrder() {
		return this.mCondOrder;
	}
}
