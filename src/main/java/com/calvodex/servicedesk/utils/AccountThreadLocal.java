/*
 * Holds the current thread's account id in a ThreadLocal, so code on that thread can filter by
 * account without passing it around. Values do not pass to other threads, and a pooled thread
 * keeps its value until it is set again.
 */
package com.calvodex.servicedesk.utils;

/**
 * The account (customer) the current thread works for. 0 means no account restriction; callers
 * set 0 temporarily to read across accounts and then restore the earlier value.
 */
public class AccountThreadLocal {

    private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

    private AccountThreadLocal() {
    }

    public static Long getAccountId() {
        return ACCOUNT.get();
    }

    public static void setAccountId(Long accountId) {
        if (accountId == null) {
            // Null removes the entry instead of storing null; getAccountId then returns null and
            // the thread holds no value.
            ACCOUNT.remove();
        } else {
            ACCOUNT.set(accountId);
        }
    }
}
