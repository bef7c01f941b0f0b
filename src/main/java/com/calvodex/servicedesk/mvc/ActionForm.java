/*
 * Snapshots the servlet request's parameters at construction and returns the first value of each
 * by name.
 */
package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The request parameters of a web action, gathered before the action runs.
 */
public class ActionForm {

    private final Map<String, String[]> values = new HashMap<>();

    public ActionForm() {
    }

    public ActionForm(HttpServletRequest request) {
        values.putAll(request.getParameterMap());
    }

    public String get(String name) {
        String[] v = values.get(name);
        // Missing or valueless parameters give null; for ?a=1&a=2, get("a") returns "1".
        return v == null || v.length == 0 ? null : v[0];
    }
}
