/*
 * Binds a URL path to an action object and its named forwards, and runs the action by reflection.
 * perform() wraps the response to notice whether the action wrote output, then calls the action's
 * public execute method. After that it stops, redirects, dispatches to a servlet mapped at the
 * forward's path, or writes the forward as plain text.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * One web action: its URL path, the action object and its named forwards. perform() runs the
 * action's execute(mapping, form, request, response) and follows the forward it returns.
 */
public class ActionMapping {

    private static final Logger LOGGER = Logger.getLogger(ActionMapping.class.getName());

    private final String path;
    private final Object action;
    /**
     * Keeps registration order; adding a forward under an existing name replaces it.
     */
    private final Map<String, ActionForward> forwards = new LinkedHashMap<>();

    public ActionMapping(String path, Object action) {
        this.path = path;
        this.action = action;
    }

    public String getPath() {
        return path;
    }

    public Object getAction() {
        return action;
    }

    public ActionMapping addForward(String name, String forwardPath, boolean redirect) {
        forwards.put(name, new ActionForward(name, forwardPath, redirect));
        return this;
    }

    /** The forward of that name, or null when the mapping has none. */
    public ActionForward findForward(String name) {
        ActionForward forward = forwards.get(name);
        if (forward == null) {
            // A missing forward is only logged; callers get null.
            LOGGER.log(Level.WARNING, "No forward {0} for action {1}", new Object[]{name, path});
        }
        return forward;
    }

    /**
     * Runs the action. A null result, or an answer the action already wrote, ends it. A forward is
     * followed: a redirect is sent; a servlet mapped to the forward's path renders it; otherwise
     * (no page for it) the forward's name and path are written as plain text.
     */
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Object result;
        // A one-element array lets the anonymous wrapper record a write that this method can read
        // after execute returns.
        boolean[] written = new boolean[1];
        HttpServletResponse watched = new HttpServletResponseWrapper(response) {
            @Override
            public PrintWriter getWriter() throws IOException {
                written[0] = true;
                return super.getWriter();
            }

            @Override
            public ServletOutputStream getOutputStream() throws IOException {
                written[0] = true;
                return super.getOutputStream();
            }
        };
        try {
            // getMethod finds only a public execute with exactly these parameter types; an action
            // without one fails here as a ServletException.
            Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
            result = execute.invoke(action, this, new ActionForm(request), request, watched);
        } catch (InvocationTargetException e) {
            // An exception thrown inside execute is unwrapped, so the ServletException carries the
            // action's own error.
            throw new ServletException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        // Anything other than an ActionForward, including null, ends the request. So does a
        // response the action committed or started writing.
        if (!(result instanceof ActionForward) || response.isCommitted() || written[0]) {
            return;
        }
        ActionForward forward = (ActionForward) result;
        if (forward.getPath() == null) {
            return;
        }
        if (forward.isRedirect()) {
            // Absolute paths get the context path, so with context /sd the path /home becomes
            // /sd/home; relative paths are sent unchanged.
            String target = forward.getPath().startsWith("/") ? request.getContextPath() + forward.getPath() : forward.getPath();
            response.sendRedirect(target);
            return;
        }
        // Only an exact match between the path and a registered servlet mapping counts. A path
        // covered only by a wildcard pattern falls through to the plain-text answer.
        if (request.getServletContext().getServletRegistrations().values().stream().anyMatch(r -> r.getMappings().contains(forward.getPath()))) {
            request.getServletContext().getRequestDispatcher(forward.getPath()).forward(request, response);
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        // Writes the bare path when the forward has no name, else "name: path".
        response.getWriter().write(forward.getName() == null ? forward.getPath() : forward.getName() + ": " + forward.getPath());
    }
}
