/*
 * Turns a request for a solution into a redirect to that solution's detail view in the solutions
 * UI. The PORTALID query parameter is carried over when it is present.
 */
package com.calvodex.servicedesk.kbase.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SolutionAction {

    private static final Logger LOGGER=Logger.getLogger(SolutionAction.class.getName());

    public Object execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String solutionId = request.getParameter("solutionID");
        // When both parameters are sent, solutionID wins.
        solutionId = solutionId == null ? request.getParameter("solID") : solutionId; //accepts both the solutionID and the solID parameters
        String portalId = request.getParameter("PORTALID");
        try {
            // With neither parameter present, null is returned and no forward is made.
            if(solutionId == null) {
                return null;
            }
            // URLEncoder form-encodes values, so a solutionID of "12 3" gives
            // "/ui/solutions?entity_id=12+3&mode=detail".
            String redirectUrl = "/ui/solutions?entity_id=" + URLEncoder.encode(solutionId, "UTF-8") + "&mode=detail";
            redirectUrl = portalId != null ? redirectUrl+"&PORTALID="+URLEncoder.encode(portalId, "UTF-8") : redirectUrl;
            ActionForward fwd = new ActionForward(redirectUrl);
            fwd.setRedirect(true);
            return fwd;
        } catch(Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurs while redirecting to the solution details page url", ex);
            return null;
        }
    }
}
