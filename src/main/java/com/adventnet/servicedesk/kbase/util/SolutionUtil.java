/*
 * Knowledge-base helpers that give the fields a requester may see and count whole days to a
 * solution's review or expiry date.
 */
package com.adventnet.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Solution (knowledge base) helpers. */
public class SolutionUtil {
    private static final SolutionUtil INSTANCE = new SolutionUtil();
    /** The solution fields a requester may see. */
    private static final String[] REQUESTER_FIELDS = {"id", "title", "description", "short_description", "topic", "keywords", "created_time",
        "last_updated_time", "likes", "dislikes", "view_count", "attachments", "review_date", "expiry_date"};

    public static SolutionUtil getInstance() {
        return INSTANCE;
    }

    public static ArrayList getRequesterFields() {
        // Returns a new list on every call, so callers may change it without touching the array.
        return new ArrayList<>(Arrays.asList(REQUESTER_FIELDS));
    }

    /** Whole days from now until the review date (negative once it has passed). */
    public int showSolutionReviewHeader(Long reviewDate) {
        return daysUntil(reviewDate);
    }

    /** Whole days from now until the expiry date (negative once it has passed). */
    public int showSolutionExpiryHeader(Long expiryDate) {
        return daysUntil(expiryDate);
    }

    private static int daysUntil(Long time) {
        // Days are counted on the absolute difference and the sign is put back, so counts round
        // toward zero both ways: 36 hours ahead gives 1 and 36 hours ago gives -1; a null date
        // throws on unboxing.
        long diff = time - System.currentTimeMillis();
        long days = TimeUnit.MILLISECONDS.toDays(Math.abs(diff));
        return (int) (diff < 0 ? -days : days);
    }
}
