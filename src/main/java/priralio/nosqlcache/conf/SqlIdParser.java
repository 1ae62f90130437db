/*
 * Splits an underscore-separated SQL id into up to four parts in the constructor and builds keys
 * from them. Setters change single parts later, but serviceAndOrder keeps the value computed at
 * construction.
 */
package priralio.nosqlcache.conf;

import java.util.StringTokenizer;

/**
 * SqlId(서비스아이디_쿼리순번_변경날짜_쿼리시퀀스)를 파싱하여 각 구성 요소를 얻도록 하는 
 * 기능을 제공하는 클래스
 */

public class SqlIdParser {

	StringTokenizer tokenizer = null;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getQueryOrder() {
		return queryOrder;
	}

	public void setQueryOrder(String queryOrder) {
		this.queryOrder = queryOrder;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	String serviceName = null;
	String queryOrder = null;
	String modifiedDate = null;
	String seq = null;
	String serviceAndOrder = "";

	public static final String SQLID_DELIMETER = "_";
	public static final String LONG_RUNNING = "LONG_RUNNING";

	public SqlIdParser(String sqlId) {
		tokenizer = new StringTokenizer(sqlId, SQLID_DELIMETER);
		// 전체 토큰 수 (countTokens()는 남은 토큰 수를 반환하므로 미리 저장)
		int tokenCount = tokenizer.countTokens();
		// StringTokenizer skips empty tokens, so "SVC__01" gives two tokens; parts past the count
		// stay null, and tokens past the fourth are ignored.
		if (tokenCount > 0) serviceName = tokenizer.nextToken();
		if (tokenCount > 1) queryOrder = tokenizer.nextToken();
		if (tokenCount > 2) modifiedDate = tokenizer.nextToken();
		if (tokenCount > 3) seq = tokenizer.nextToken();
		// With one token, "SVC" becomes "SVC_"; with an empty id, serviceName is null and this
		// yields "null_".
		serviceAndOrder = serviceName + "_" + (queryOrder != null ? queryOrder : "");
	}

	/**
	 * 롱러닝 쿼리 키를 구성함.
	 * @return  LONG_RUNNING_서비스명_쿼리순번
	 */
	public String getLongRunningIdentifier() {
		StringBuffer sb = new StringBuffer();
		// Reads through the getters, so setter changes appear here; a null queryOrder appends
		// "null", e.g. "LONG_RUNNING_SVC_null".
		sb.append(LONG_RUNNING).append(SQLID_DELIMETER).append(getServiceName()).append(SQLID_DELIMETER).append(getQueryOrder());
		return sb.toString();
	}

	/**
	 * 서비스아이디_쿼리순번 조합을 반환함.
	 * @return 서비스아이디_쿼리순번
	 */
	public String getServiceNameAndOrder() {
		return serviceAndOrder;
	}
}
