/*
 * Holds one cache entry: its row key list, the version it was cached under, the payload bytes, a
 * usage count, availability, an on-making status and date, and dirty, corrupted and in-cache
 * flags. Byte-array fields sit beside usageCount, availiable, onMakingStatus and onMakingDate, but
 * nothing here converts between the two forms, so each pair is set separately. toString renders
 * the fields as thread-tagged lines and decodes the payload with TypeConverter.toList.
 */
package priralio.nosqlcache;

import priralio.nosqlcache.util.TypeConverter;

public class CacheValue {

    RowKeyList rowKeyList;

    VersionUpdateCheckKey cachedVersion;

    byte[] cachedInfo;
    long usageCount;

    /**
     * New entries start available; only setAvailiable changes this.
     */
    boolean availiable = true;
    /**
     * Two setters, setOnMakingStatus and setOnMaking, both write this field; it starts at 0, as
     * does onMakingDate.
     */
    int onMakingStatus;

    long onMakingDate;
    boolean currupted = false;
    boolean isExistInCache = false;

    /**
     * These byte forms stay null until their setters are called, and toString does not print them.
     */
    byte[] byteUsageCount = null;
    byte[] byteAvailiable = null;
    byte[] byteOnMakingStatus = null;
    byte[] byteOnMakingDate = null;

    /**
     * Changed only through setDirty; this class never derives it from cachedVersion.
     */
    boolean isDirty = false;


    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    public boolean isCurrupted() {
        return currupted;
    }

    public void setCurrupted(boolean currupted) {
        this.currupted = currupted;
    }

    public void setOnMakingStatus(int onMakingStatus) {
        this.onMakingStatus = onMakingStatus;
    }

    /**
     * Only the key is set; cachedVersion and cachedInfo start null and usageCount at 0.
     */
    public CacheValue(RowKeyList rowKeyList) {

        this.rowKeyList = rowKeyList;
    }
    
    public RowKeyList getRowKeyList() {

        return rowKeyList;
    }
    
    public void setRowKeyList(RowKeyList rowKeyList) {

        this.rowKeyList = rowKeyList;
    }

    public VersionUpdateCheckKey getCachedVersion() {

        return cachedVersion;
    }
    
    public void setCachedVersion(VersionUpdateCheckKey cachedVersion) {

        this.cachedVersion = cachedVersion;
    }
    

    /**
     * Returns the stored array itself, so writes into it change this entry.
     */
    public byte[] getCachedInfo() {
    
        return cachedInfo;
    }

    
    /**
     * Keeps the caller's array reference rather than a copy, so later changes by the caller show
     * up here.
     */
    public void setCachedInfo(byte[] cachedResult) {
    
        this.cachedInfo = cachedResult;
    }
    
    public long getUsageCount() {

        return usageCount;
    }
    
    public void setUsageCount(long usageCount) {

        this.usageCount = usageCount;
    }
    
    public boolean isAvailiable() {
        return availiable;
    }

    
    public void setAvailiable(boolean availiable) {
        this.availiable = availiable;
    }

    
    public int getOnMakingStatus() {
    
        return onMakingStatus;
    }
    
    public void setOnMaking(int status) {
    
        this.onMakingStatus = status;        
    }

    
    public long getOnMakingDate() {
    
        return onMakingDate;
    }

    
    public void setOnMakingDate(long onMakingDate) {
    
        this.onMakingDate = onMakingDate;
    }

    
    public byte[] getByteUsageCount() {
    
        return byteUsageCount;
    }

    
    public void setByteUsageCount(byte[] byteUsageCount) {
    
        this.byteUsageCount = byteUsageCount;
    }

    
    public byte[] getByteAvailiable() {
    
        return byteAvailiable;
    }

    
    public void setByteAvailiable(byte[] byteAvailiable) {
    
        this.byteAvailiable = byteAvailiable;
    }

    
    public byte[] getByteOnMakingStatus() {
    
        return byteOnMakingStatus;
    }

    
    public void setByteOnMakingStatus(byte[] byteOnMakingStatus) {
    
        this.byteOnMakingStatus = byteOnMakingStatus;
    }

    
    public byte[] getByteOnMakingDate() {
    
        return byteOnMakingDate;
    }

    
    public void setByteOnMakingDate(byte[] byteOnMakingDate) {
    
        this.byteOnMakingDate = byteOnMakingDate;
    }
    
    /**
     * Writes the prefix and returns the same buffer so calls chain; for a thread named main with
     * id 1 the prefix is "[main:1] ".
     */
    private static StringBuffer appendThreadId(final StringBuffer sb, final String threadName, final long threadId) {
        return sb.append("[").append(threadName).append(":").append(threadId).append("] ");
    }

    public boolean isExistInCache() {
        return isExistInCache;
    }

    public void setExistInCache(final boolean isExistInCache) {
        this.isExistInCache = isExistInCache;
    }

    @Override
    public String toString() {
        // Name and id are read once so every line of one dump carries the same prefix, letting
        // dumps from different threads be told apart when their output interleaves.
        final String threadName = Thread.currentThread().getName();
        final long threadId = Thread.currentThread().getId();

        final StringBuffer sb = new StringBuffer();
        appendThreadId(sb, threadName, threadId).append("----------------- Cache Value ------------------").append('\n');
        appendThreadId(sb, threadName, threadId).append("----- RowKeyList -----").append('\n');
        // Nested objects print through their own toString; a null key or version appears as
        // "null".
        appendThreadId(sb, threadName, threadId).append(getRowKeyList()).append('\n');
        appendThreadId(sb, threadName, threadId).append("----- VersionUpdateCheckKeyList -----").append('\n');
        appendThreadId(sb, threadName, threadId).append(getCachedVersion()).append('\n');
        appendThreadId(sb, threadName, threadId).append("----- UsageCount : ").append(getUsageCount()).append('\n');
        appendThreadId(sb, threadName, threadId).append("----- Availiable : ").append(isAvailiable()).append('\n');
        appendThreadId(sb, threadName, threadId).append("----- Dirty : ").append(isDirty()).append('\n');
        appendThreadId(sb, threadName, threadId).append("----- Corrupted : ").append(isCurrupted()).append('\n');
        appendThreadId(sb, threadName, threadId).append("----- isExistInCache : ").append(isExistInCache()).append('\n');

        final byte[] cachedInfo = getCachedInfo();
        // A null payload prints as "null" without decoding. If toList throws on bytes that are not
        // a valid list, the line reads "is not valid list" instead, so a bad payload does not make
        // toString throw.
        try {
            appendThreadId(sb, threadName, threadId).append("----- Cached Info : ")
                    .append(null == cachedInfo ? "null" : TypeConverter.toList(cachedInfo)).append('\n');
        } catch (final Exception e) {
            appendThreadId(sb, threadName, threadId).append("----- Cached Info : ").append("is not valid list").append('\n');
        }

        return sb.toString();
    }
    

}
