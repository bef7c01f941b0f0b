/*
 * Hands out two shared helper objects for the account-based edition: one binds the current thread
 * to an account and resolves site ids by account and site name, the other checks whether a CAB
 * fits a change's account and whether a user may receive an account's mails. Both read the store
 * through DataAccessUtil and keep no state of their own, so one instance of each serves every
 * caller.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

/**
 * The account (customer) helpers of the MSP edition. Accounts: AccountDefinition (ACCOUNTID, NAME);
 * sites of accounts: SDOrganization (ORG_ID, NAME, ACCOUNTID); CABs: CABDefinition (CABID, ACCOUNTID);
 * users of accounts: AccountUsers (ACCOUNTID, USERID).
 */
public class MSPFactory {
    /**
     * Created once when the class loads and returned by the getters, so all callers share the same
     * objects.
     */
    private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();
    private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();

    public static AccountUtil getAccountUtil() {
        return ACCOUNT_UTIL;
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSP_DESK_UTIL;
    }

    public static class AccountUtil {
        /** Makes the current thread work for the account. */
        public void setThreadLocalAccount(Long accountId) {
            // Binds only the calling thread; other threads keep their own account.
            AccountThreadLocal.setAccountId(accountId);
        }

        /** The id of the site with this name in the account with this name, or null. */
        public Long getSiteId(String accountName, String siteName) throws DataAccessException {
            // The account is found by name first; with several accounts of that name the first row
            // found is used.
            Row account = DataAccessUtil.getInstance().getFirstRow("AccountDefinition", DataAccessUtil.eq("AccountDefinition", "NAME", accountName));
            if (account == null) {
                return null;
            }
            // The site name alone is not enough: the same name may exist in several accounts, so
            // the account id narrows it.
            Criteria crit = DataAccessUtil.eq("SDOrganization", "NAME", siteName).and(DataAccessUtil.eq("SDOrganization", "ACCOUNTID", account.get("ACCOUNTID")));
            Row site = DataAccessUtil.getInstance().getFirstRow("SDOrganization", crit);
            return site == null ? null : (Long) site.get("ORG_ID");
        }
    }

    public static class MSPDeskUtil {
        /** Whether the CAB belongs to the change's account (or to no account). */
        public boolean validateChangeAccountAndCAB(Long accountId, Long cabId) throws DataAccessException {
            Row cab = DataAccessUtil.getInstance().getFirstRow("CABDefinition", DataAccessUtil.eq("CABDefinition", "CABID", cabId));
            // An unknown CAB is rejected; a CAB with an account must have exactly that id, so a
            // null accountId fails for it.
            return cab != null && (cab.get("ACCOUNTID") == null || cab.get("ACCOUNTID").equals(accountId));
        }

        /** Whether a user may get mails of the account's records: technicians always, others only of their own accounts. */
        public boolean isUserEligibleForMail(Long userId, Long accountId, String module) throws DataAccessException {
            // Technicians pass without any account check; everyone else needs an AccountUsers row
            // for this account and user.
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                return true;
            }
            Criteria crit = DataAccessUtil.eq("AccountUsers", "ACCOUNTID", accountId).and(DataAccessUtil.eq("AccountUsers", "USERID", userId));
            return DataAccessUtil.getInstance().getFirstRow("AccountUsers", crit) != null;
        }
    }
}
