/*
 * Reads the cost row of a service template and decides who may see costs through role checks on
 * ServiceDeskUtil. The two methods share no state and can be called in any order.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

/**
 * Cost of service templates (table ServiceTemplateCost: TEMPLATEID, COST, CURRENCY).
 */
public class ServiceTemplateUtil {

    private static final ServiceTemplateUtil INSTANCE = new ServiceTemplateUtil();

    private ServiceTemplateUtil() {
    }

    public static ServiceTemplateUtil getInstance() {
        return INSTANCE;
    }

    /** [cost (Double), currency] of the template, or an empty list when it has no cost. */
    public ArrayList getTemplateCostDetails(Long templateId) throws Exception {
        ArrayList details = new ArrayList();
        Row row = DataAccessUtil.getInstance().getFirstRow("ServiceTemplateCost", DataAccessUtil.eq("ServiceTemplateCost", "TEMPLATEID", templateId));
        // A row with a null COST counts as having no cost, so the list is either empty or holds
        // exactly two entries; the currency entry may still be null.
        if (row != null && row.get("COST") != null) {
            // COST is parsed from its text, so a non-numeric value throws NumberFormatException.
            details.add(Double.valueOf(row.get("COST").toString()));
            details.add(row.get("CURRENCY"));
        }
        return details;
    }

    /** Whether the user (the logged-in user when null) may see costs: admins and cost viewers. */
    public boolean isUserAllowedToViewCost(Long userId) throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        Long user = userId != null ? userId : sd.getUserId();
        return sd.isUserContainsRole("SDAdmin", user) || sd.isUserContainsRole("ViewServiceCost", user);
    }
}
