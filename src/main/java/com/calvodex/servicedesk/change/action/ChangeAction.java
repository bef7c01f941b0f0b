/*
 * Handles the entry request for a change approval action, for both logged-in users and emailed
 * non-login links that carry a USERID and KEY. It refuses the request when the change module is
 * not licensed or the approval record is marked deleted. Depending on the key and the
 * RequiresLogin setting, it either redirects to the login-based UI or goes on to check approval
 * permission and forward to the takeAction view. Failures are turned into a localized ErrorMsg
 * request attribute and the AuthError forward. The per-thread skip-validation flag set for
 * takeAction is cleared in a finally block.
 */
package com.calvodex.servicedesk.change.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeAction {

    private static Logger logger = Logger.getLogger(ChangeAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        // Without the change module license, nothing below runs and the user goes straight to
        // AuthError.
        if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
            request.setAttribute("module", "");
            return mapping.findForward("AuthError");
        } else {
            String mode = null;
            String changeId = null;
            Long chgIdL = null;
            Long userID = (Long) request.getSession().getAttribute("userID");
            String nonLoginKey = null;
            AccessTheChange cmAcc = AccessTheChange.getInstance();
            // With no session user, the request is treated as a non-login approval link, and the
            // user id and key come from request parameters.
            if (userID == null) {
                userID = new Long(request.getParameter("USERID"));
                nonLoginKey = request.getParameter("KEY");
                if ((userID == null || userID.equals("")) && (nonLoginKey == null || nonLoginKey.equals(""))) {
                    throw new Exception("Non Login Request: Key or UserId is null");
                }
            }
            
            try {
                changeId = request.getParameter("CHANGEID");
                try {
                    if (changeId != null) {
                        // A CHANGEID that is not numeric is rethrown as error code 50000, which
                        // the outer handler maps to the invalid-change-id message.
                        chgIdL = new Long(changeId);
                    }
                } catch (NumberFormatException e) {
                    ServiceDeskException sde = new ServiceDeskException("Exception while trying to parse changeId to long. Invalid changeId : " + changeId);
                    sde.setErrorCode(50000);
                    throw sde;
                }
                mode = request.getParameter("mode");
                try {
                    String urlRedirect = null;
                    // An approval whose record is marked deleted is refused before any redirect or
                    // permission check.
                    if (!this.isValidApproval(request.getParameter("approval_id"))) {
                        request.setAttribute("ErrorMsg", bnd.getString("api.mla.not.authorized.take.action"));
                        return mapping.findForward("AuthError");
                    }

                    // This branch is entered when there is no key, or when RequiresLogin is on. A
                    // logged-in user is sent to the change detail view. A key holder is sent to
                    // the print view for the given approval level, because reaching here with a
                    // key means RequiresLogin is on. Only a key holder with RequiresLogin off
                    // falls through to the checks below.
                    if (nonLoginKey == null || nonLoginKey.equals("") || Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction")).booleanValue()) {
                        if (nonLoginKey != null && !nonLoginKey.equals("")) {
                            if (Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction")).booleanValue()) {
                                String approvalLevelId = request.getParameter("approval_level_id");
                                String approvalId = request.getParameter("approval_id");
                                urlRedirect = "../ui/print?entity_id=" + changeId + "&module=change&externalframe=true&approvals_level=" + approvalLevelId + "&approval=" + approvalId;
                            }
                        } else {
                            urlRedirect = "/ui/changes?entity_id=" + changeId + "&mode=detail";
                        }

                        ActionForward fwd = new ActionForward(urlRedirect);
                        fwd.setRedirect(true);
                        return fwd;
                    }
                } catch (Exception ex) {
                    // A failure while building the redirect is only logged, and processing
                    // continues with the non-redirect path.
                    logger.log(Level.INFO, "Exception occurs while redirecting non login url to Authenticated servlet ## {0}", ex);
                }

                // The parameter map feeds the FINE log line below.
                HashMap keyVals = this.populateToHashMap(request, bnd);
                // The non-login key is an access secret and must not be logged.
                keyVals.remove("KEY");
                logger.log(Level.FINE, "For change id " + changeId + "  the user id : " + userID + " doing operation (mode ) " + mode + " with the values Passed" + keyVals);
                if (mode.equals("takeAction") && changeId != null) {
                    // The flag lets the following lookups run for a non-login approver. It is
                    // reset in finally on every exit, including exits that never set it.
                    MDHThreadLocal.setUserSkipValidation(true);
                    String stageId = request.getParameter("stageId");
                    // With no current user and no usable key (missing, or the literal text
                    // "null"), the request is refused. The outer handler matches this exact
                    // message text.
                    if(ServiceDeskUtil.getInstance().getUserId() == null && (nonLoginKey == null || "null".equals(nonLoginKey)))
                    { 
                    throw new RuntimeException("Key not matched with userid");  
                    }
                    // Permission is checked per change, user, stage and key. A refusal becomes
                    // error code 50009, which maps to the access-denied message.
                    boolean isAuthorized = AccessTheChange.getInstance().checkApprovalViewPermission(Long.parseLong(changeId), userID, Long.parseLong(stageId), nonLoginKey);
                    if (!isAuthorized) {
                        ServiceDeskException sde = new ServiceDeskException();
                        sde.setErrorCode(50009);
                        throw sde;
                    }
                    // The role-to-users map is set on the request only when one is returned, for
                    // the takeAction view to read.
                    HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);
                    if (roleVsUsers != null) {
                        request.setAttribute("ROLEVSUSERS", roleVsUsers);
                    }
                    logger.log(Level.FINE, "Roles  " + changeId + ":: " + roleVsUsers);
                    // Sets a cookie so inline images of this change can load without a login.
                    InlineImageUtil.setCookieForNonLoginImageAccess(response, "Change", chgIdL);
                    return mapping.findForward("takeAction");
                } else {
                    // Any mode other than takeAction, or a missing CHANGEID, forwards to the
                    // change list.
                    return mapping.findForward("ChangeList");
                }
            } catch (Exception e) {
                request.setAttribute("module", "Change");

                String msg = e.getMessage();
                e.printStackTrace();
                // The class must be exactly ServiceDeskException. Subclasses go to the generic
                // branch below, where their error codes are ignored.
                if (e.getClass().equals(ServiceDeskException.class)) {
                    logger.log(Level.WARNING, "{0} :: Exception: Change ID {1} operation :{2} by user {3}", new Object[]{msg, changeId, mode, userID});
                    int errCode = ((ServiceDeskException) e).getErrorCode();
                    if (errCode == 50000) {
                        request.setAttribute("ErrorMsg", bnd.getString("sdp.change.invalidchangeid.error"));
                    } else if (errCode == 50001) {
                        request.setAttribute("ErrorMsg", bnd.getString("sdp.changedetails.comments.emptyalert"));
                    } else {
                        ResultObject rObj;
                        String ErrorMessage;
                        // For 50008, the roles that could not be assigned come from the
                        // exception's result object. They fill the message and are also set as
                        // DisplayErrorMsg.
                        if (errCode == 50008) {
                            rObj = ((ServiceDeskException) e).getResultObj();
                            String[] params = {(String) rObj.getAttribute("roleVsUsers")};
                            SDResourceBundle sBnd = new SDResourceBundle(request);
                            ErrorMessage = sBnd.getString("sdp.change.role.cannot.assign", params);
                            request.setAttribute("DisplayErrorMsg", ErrorMessage);
                            request.setAttribute("ErrorMsg", ErrorMessage);
                        } else if (errCode == 50009) {
                            request.setAttribute("ErrorMsg", bnd.getString("sdp.change.error.accessdenied"));
                        } else if (errCode == 50013) {
                            request.setAttribute("ErrorMsg", bnd.getString("change.invalidid.portal.error"));
                        } else {
                            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                        }
                    }
                } else {
                    logger.log(Level.SEVERE, " Exception: Change ID {0} operation :{1} by user {2} message: {3}", new Object[]{changeId, mode, userID, e});
                    // Exceptions whose message contains "ECODE" are reported as missing stage
                    // permission. The key mismatch raised above shows its own message as is.
                    if (msg != null && msg.indexOf("ECODE") != -1) {
                        request.setAttribute("ErrorMsg", bnd.getString("sdp.change.stage.nopermission.foroperation"));
                    } else if("Key not matched with userid".equals(msg)) {
                    request.setAttribute("ErrorMsg","Key not matched with userid");
                    } else {
                        request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                       }
                }

                return mapping.findForward("AuthError");
            } finally {
                // Runs on every return path, so the skip-validation flag never stays set on a
                // pooled thread.
                MDHThreadLocal.setUserSkipValidation(false);
            }
        }
    }

    /**
     * Returns false only when an ApprovalDetails row exists for the id and its first row has
     * ISDELETED set. A null id or an id with no row counts as valid.
     */
    public boolean isValidApproval(String approvalId) throws Exception {
        boolean isValid = true;
        if (approvalId != null) {
            SelectQuery approvalQuery = new SelectQueryImpl(new Table("ApprovalDetails"));
            Column approvalIdCol = Column.getColumn("ApprovalDetails", "APPROVALID");
            approvalQuery.addSelectColumn(approvalIdCol);
            approvalQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "ISDELETED"));
            Column approvalIdCritCol = Column.getColumn("ApprovalDetails", "APPROVALID");
            Criteria approvalIdCrit = new Criteria(approvalIdCritCol, approvalId, 0);
            approvalQuery.setCriteria(approvalIdCrit);
            DataObject approvalDO = DataAccessUtil.getInstance().get(approvalQuery);
            if (approvalDO.containsTable("ApprovalDetails") && approvalDO.getFirstRow("ApprovalDetails").getBoolean("ISDELETED")) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Builds a map of request parameters. Most keys map to a single string. The excluded keys are
     * stored as String arrays of all their values.
     */
    private HashMap populateToHashMap(HttpServletRequest request, ResourceBundle bnd) {
        HashMap hm = new HashMap();
        Enumeration en = request.getParameterNames();

        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (!key.equals("SERVICEID") && !key.equals("ASSETID") && !key.equals("attach") && !key.equals("attSize") && !key.equals("att_desc") && !key.equals("toBeDeleted") && !key.equals("INLINEIMAGES") && !key.equals("attId")) {
                // A blank or whitespace-only STATUSCOMMENTS is stored as null rather than an empty
                // string.
                if (key.equals("STATUSCOMMENTS")) {
                    String val = request.getParameter(key);
                    if (val != null && !val.trim().equals("")) {
                        hm.put(key, val);
                    } else {
                        hm.put(key, null);
                    }
                } else {
                    hm.put(key, request.getParameter(key));
                }
            } else if (key.equals("ASSETID")) {
                if (request.getParameter(key) != null && !"".equals(request.getParameter(key))) {
                    hm.put(key, request.getParameter(key).split(","));
                }
            } else {
                hm.put(key, request.getParameterValues(key));
            }
        }
        return hm;
    }

}
