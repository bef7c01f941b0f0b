/*
 * Holds a forward target read by ActionMapping.perform: an optional name, the path, and a redirect
 * flag. The flag stays mutable, while name and path do not change.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where a web action sends the browser next: a path, shown in place (forward) or by a redirect.
 */
public class ActionForward {

    private String name;
    private String path;
    private boolean redirect;

    /**
     * A path-only forward has no name and is shown in place.
     */
    public ActionForward(String path) {
        this(null, path, false);
    }

    public ActionForward(String name, String path, boolean redirect) {
        this.name = name;
        this.path = path;
        this.redirect = redirect;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    @Override
    public String toString() {
        // For example: ActionForward[home -> /home.jsp (redirect)].
        return "ActionForward[" + name + " -> " + path + (redirect ? " (redirect)" : "") + "]";
    }
}
