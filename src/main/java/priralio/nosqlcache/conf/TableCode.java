package priralio.nosqlcache.conf;

/**
 * 도메인(테이블)명과 도메인 코드를 가지고 있는 클래스. <br>
 * 개인 테이블 여부도 함께 가진다.
 */
public class TableCode {
	
	private String mTableName;
	private String mCode;
	private boolean mPersonalTable = false;
	
	/**
	 * TableCode 클래스의 mTableName을 반환함.
	 * @return mTableName String 테이블명을 반환한다.
	 */
	public String getTableName() {
		return mTableName;
	}
	/**
	 * TableCode 클래스의 멤버변수 mTableName을 셋팅함.
	 * @param tableName tableName 테이블명을 셋팅한다.
	 */
	public void setTableName(String tableName) {
		this.mTableName = tableName;
	}
	
	/**
	 * TableCode 클래스의 mCode를 반환함.
	 * @return mCode String 번호코드를 반환한다.
	 */
	public String getCode() {
		return mCode;
	}
	/**
	 * TableCode 클래스의 멤버변수 mCode를 셋팅함.
	 * @param code 번호코드를 셋팅한다.
	 */
	public void setCode(String code) {
		this.mCode = code;
	}
	
	public boolean isPersonalTable() {
		return mPersonalTable;
	}
	/**
	 * TableCode 클래스의 멤버변수 mPersonalTable을 셋팅함
	 * @param isPersonalTable boolean 개인 테이블 여부
	 */
	public void setPersonalTable(boolean isPersonalTable) {
		this.mPersonalTable = isPersonalTable;
	}
	
	/** 
	 * TableCode형 객체는 code(도메인코드)를 키 값으로 하여 비교함. Object.equals 메소드를 오버라이드함. 
	 * @return Boolean 해당 객체가 동일한지 여부
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TableCode) {
			TableCode code = (TableCode) obj;
			// The other object's code must not be null, or this throws NullPointerException. A
			// null code on this side just compares unequal.
			return code.getCode().equals(getCode());
		}
		// Reached only for null and for objects that are not TableCode, none of which are equal
		// here.
		return super.equals(obj);
	}
}
