/*
 * Answers GET with the server's public key, taken from SecurityUtil, as a one-field JSON object. A
 * failure in getting or writing the key is logged and answered with HTTP 500.
 */
package com.calvodex.servicedesk.security;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** Serves the RSA public key pages encrypt secrets with (e.g. an AI vendor's api_key): {"public_key": Base64 X.509}. */
public class PublicKeyServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(PublicKeyServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type is set before getWriter is called, so the writer encodes in UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().write(new JSONObject().put("public_key", SecurityUtil.getInstance().getPublicKey()).toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Public key not available", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
