/*
 * Maps an archived id to the folder holding its file by whole-number division by FILES_PER_FOLDER.
 */
package com.adventnet.servicedesk.archive.util;

/** Archive helpers: archived contents are files spread over folders of 1000 ids each. */
public class SDArchiveUtil {
    static final long FILES_PER_FOLDER = 1000L;
    private static final SDArchiveUtil INSTANCE = new SDArchiveUtil();

    public static SDArchiveUtil getInstance() {
        return INSTANCE;
    }

    /** The folder of an id's archive file: ids 0-999 in "0", 1000-1999 in "1" and so on. */
    public String getDescFolder(Long id) {
        // Long division truncates, so 12345 gives "12"; a null id throws NullPointerException on
        // unboxing.
        return String.valueOf(id / FILES_PER_FOLDER);
    }
}
