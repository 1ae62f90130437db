/*
 * Singleton that decides whether a sqlId's response time is checked and whether a measured time is
 * over the threshold. The check list is a "|"-separated string from RuntimeAdaptableConfiguration.
 * The instance registers itself as a listener, so updateConfigurations re-reads the all-check
 * flag, the threshold and the list. Matched sqlIds are cached in mResponseCheckMap, which is
 * emptied whenever the list changes. A write lock guards replacing the list and clearing the map,
 * and a read lock guards lookups.
 */
package priralio.nosqlcache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.conf.ConfigurationChangeListener;
import priralio.nosqlcache.conf.RuntimeAdaptableConfiguration;

import org.apache.commons.lang.StringUtils;

/**
 * SqlId 이름이 응답 시간 체크 대상 목록에 등록되어 있는지 체크하는 클래스
 */
public class ResponseManager implements ConfigurationChangeListener {
	/**
	 * Static and shared. It starts from Configuration and is later replaced by values from
	 * RuntimeAdaptableConfiguration.
	 */
	private static long sResponseCheckTimeMicro = Configuration.getInstance().getResponseCheckTimeMicro();
	private static volatile ResponseManager sInstance = null;
	
	private boolean isResponseAllCheck = Configuration.getInstance().isResponseAllCheck();
	private String mResponseCheckList;
	private List<String> mList = new ArrayList<>();
	private Map<String, String> mResponseCheckMap = new ConcurrentHashMap<>();
	private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	
	/**
	 * Double-checked locking on the volatile field lets only one instance be built, even under
	 * concurrent first calls.
	 */
	public static ResponseManager getInstance() {
		if (null == sInstance) {
			synchronized (ResponseManager.class) {
				if (null == sInstance) {
					sInstance = new ResponseManager();
				}
			}
		}
		return sInstance;
	}
	
	private ResponseManager() {
		RuntimeAdaptableConfiguration.getInstance().addConfigurationChangeListener(this);
		initialize();
	}
	
	private void initialize() {
		String list = RuntimeAdaptableConfiguration.getInstance().getResponseCheckList();
		// An unchanged list skips the rebuild, so cached matches survive. On the first call the
		// field is still null.
		if (!StringUtils.equals(list, mResponseCheckList)) {
			ReentrantReadWriteLock.WriteLock writeLock = null;
			try {
				writeLock = mLock.writeLock();
				writeLock.lock();
				mResponseCheckList = list;
				// "a|b" becomes [a, b]. Arrays.asList returns a fixed-size list.
				mList = Arrays.asList(mResponseCheckList.split("\\|"));
				// Clearing drops matches made against the old list.
				mResponseCheckMap.clear();
			} finally {
				if (null != writeLock) {
					writeLock.unlock();
				}
			}
		}
	}
	
	@Override
	public void updateConfigurations() {
		boolean responseAllCheck = RuntimeAdaptableConfiguration.getInstance().isResponseAllCheck();
		long responseCheckTimeMicro = RuntimeAdaptableConfiguration.getInstance().getResponseCheckTimeMicro();
		
		if (isResponseAllCheck != responseAllCheck) {
			isResponseAllCheck = responseAllCheck;
		}
		
		if (sResponseCheckTimeMicro != responseCheckTimeMicro) {
			sResponseCheckTimeMicro = responseCheckTimeMicro;
		}
		
		initialize();
	}
	
	/*
	 * sqlId 이름의 마지막 14글자를 제외한 이름을 체크 목록과 비교함.
	 */
	public boolean isCheckingSqlId(String sqlId) {
		boolean result = false;
		
		if (isResponseAllCheck) {
			result = true;
		} else {
			ReentrantReadWriteLock.ReadLock readLock = null;
			try {
				readLock = mLock.readLock();
				readLock.lock();
				if (mResponseCheckMap.containsKey(sqlId)) {
					result = true;
				} else {
					// The last 14 characters are cut off before comparing, e.g. "getUser" followed
					// by 14 more characters becomes "getUser". An id of exactly 14 characters
					// compares as "".
					if (StringUtils.isNotBlank(sqlId) && 14 <= sqlId.length()) {
						String value = sqlId.substring(0, sqlId.length()-14);
						if (null != mList) {
							for (String str : mList) {
								if (str.equals(value)) {
									result = true;
									// Puts happen under the shared read lock from several threads;
									// the ConcurrentHashMap takes those concurrent puts.
									mResponseCheckMap.put(sqlId, value);
									break;
								}
							}
						}
					}
				}
			} finally {
				if (null != readLock) {
					readLock.unlock();
				}
			}
		}
		return result;
	}	
	
	/**
	 * 
	 * @param checkTime 측정된 응답 시간(마이크로초)
	 * @return 기준 시간을 초과하면 true
	 */
	public boolean isCheckTimeOver(long checkTime) {
		// Strictly greater: with a threshold of 1000, a time of 1000 gives false and 1001 gives
		// true.
		return checkTime > sResponseCheckTimeMicro;
	}
}
