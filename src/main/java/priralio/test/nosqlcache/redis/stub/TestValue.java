/*
 * Plain mutable holder for one int, long, double, float and string value plus a list of each of
 * those types, with a getter and setter per field and no validation.
 */
package priralio.test.nosqlcache.redis.stub;

import java.util.List;

public class TestValue {

    /**
     * Numeric fields start at zero and the string and list fields at null until a setter is
     * called.
     */
    private int mIntValue;
    private long mLongValue;
    private double mDoubleValue;
    private float mFloatValue;
    private String mStringValue;
    /**
     * List setters store the reference passed in and getters return that same reference, so
     * changes made through either side are seen by the holder; nothing is copied or checked for
     * null.
     */
    private List<Integer> mIntegerList;
    private List<Long> mLongList;
    private List<Double> mDoubleList;
    private List<Float> mFloatList;
    private List<String> mStringList;

    public int getIntValue() {
        return mIntValue;
    }

    public void setIntValue(int intValue) {
        this.mIntValue = intValue;
    }

    public long getLongValue() {
        return mLongValue;
    }

    public void setLongValue(long longValue) {
        this.mLongValue = longValue;
    }

    public double getDoubleValue() {
        return mDoubleValue;
    }

    public void setDoubleValue(double doubleValue) {
        this.mDoubleValue = doubleValue;
    }

    public float getFloatValue() {
        return mFloatValue;
    }

    public void setFloatValue(float floatValue) {
        this.mFloatValue = floatValue;
    }

    public String getStringValue() {
        return mStringValue;
    }

    public void setStringValue(String stringValue) {
        this.mStringValue = stringValue;
    }

    public List<Integer> getIntegerList() {
        return mIntegerList;
    }

    public void setIntegerList(List<Integer> integerList) {
        this.mIntegerList = integerList;
    }

    public List<Long> getLongList() {
        return mLongList;
    }

    public void setLongList(List<Long> longList) {
        this.mLongList = longList;
    }

    public List<Double> getDoubleList() {
        return mDoubleList;
    }

    public void setDoubleList(List<Double> doubleList) {
        this.mDoubleList = doubleList;
    }

    public List<Float> getFloatList() {
        return mFloatList;
    }

    public void setFloatList(List<Float> floatList) {
        this.mFloatList = floatList;
    }

    public List<String> getStringList() {
        return mStringList;
    }

    public void setStringList(List<String> stringList) {
        this.mStringList = stringList;
    }

}
