package priralio.nosqlcache.conf;

/**
 * Names a Redis connection policy for each integer code.
 */
public enum RedisConnectionPolicy {
    ROUND_ROBIN(0), FIRST_LIGHT(1);

    int policyCode;

    RedisConnectionPolicy(int policyCode) {
        this.policyCode = policyCode;
    }

    public int getCode() {
        return policyCode;
    }

    /**
     * Scans the constants for a matching code; any unmatched code, e.g. 7, gives FIRST_LIGHT.
     */
    public static RedisConnectionPolicy getPolicy(int policyCode) {
        for (RedisConnectionPolicy connPolicy : RedisConnectionPolicy.values()) {
            if (connPolicy.getCode() == policyCode) {
                return connPolicy;
            }
        }

        return FIRST_LIGHT; // default is FIRST_LIGHT
    }

}
