/*
 * Decides from a cache key's usage count whether a consistency check is due. Counts up to
 * initialInterval * transitMultiple use the initial interval, larger counts use the last interval,
 * and both intervals at zero turn checking off.
 */
package priralio.nosqlcache.conf;

public class Consistency {
    private int mInitialInterval;
    private int mLastInterval;
    private int mTransitMultiple;
    
    public int getInitialInterval() {
        return mInitialInterval;
    }
    public int getLastInterval() {
        return mLastInterval;
    }
    public int getTransitMultiple() {
        return mTransitMultiple;
    }
    public int getInitialStageCount() {
        // Example: initial interval 5 and multiple 4 give 20, so counts 0 to 20 are in the initial
        // stage.
        return mInitialInterval * mTransitMultiple;
    }    
    public void setInitialInterval(int initialInterval) {
        this.mInitialInterval = initialInterval;
    }
    public void setLastInterval(int lastInterval) {
        this.mLastInterval = lastInterval;
    }
    public void setTransitMultiple(int transitMultiple) {
        this.mTransitMultiple = transitMultiple;
    }
    
    /**
     * 초기모드 상태인지 확인한다.
     * @param usageCount 캐시키 점유사용횟수
     */
    public boolean isInitialStage(long usageCount) {
        return (usageCount <= getInitialStageCount());
    }
    
    /**
     * 0단계 일관성 체크레벨인가?
     */
    public boolean isCheckLevel0() {
        return ( mInitialInterval == 0 && mLastInterval == 0);
    }
    
    /**
     * 해당 사용횟수에 해당하는 일관성 체크포인트인가?
     * @param usageCount 캐시키 점유사용횟수
     */
    public boolean isConsistencyCheckPoint(long usageCount) {

        // Level 0 returns before any modulo, so two zero intervals never reach a division.
        if (isCheckLevel0()) {
            return false;
        }        
        if (isInitialStage(usageCount)) {
            // Example: interval 5 makes counts 5, 10, 15 and 20 checkpoints within the initial
            // stage.
            return ((usageCount % getInitialInterval()) == 0);
        } else {
            // Example: last interval 50 makes count 100 a checkpoint but 120 not.
            return ((usageCount % getLastInterval()) == 0);
        }        
    } 
}
