// Stand-in for the persistence framework's CacheManager: gives the process-wide cache repository.
package com.adventnet.persistence.cache;

public final class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }
}
