// Stand-in for the platform-AI connector library's AIClientConnector: sends chat-completion
// requests to an OpenAI-compatible server whose base URL is the setting platformai.openai.url
// (for example a local server, http://<host>:<port>/v1), and returns
// {"data":{"results":[...],"usage":{...}}} or {"error":{"api_error":{"code","message"}}}.
package com.zoho.platformai.ai.connector;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIClientConnector {

    private static final Logger LOGGER = Logger.getLogger(AIClientConnector.class.getName());
    private static volatile Map<String, String> config = new HashMap<>();

    private final String vendor;

    public AIClientConnector(String vendor) {
        this.vendor = vendor;
    }

    /** Sets the proxy settings (http.proxy.domain/port/username/password; null = direct). */
    public static void initialize(String home, HashMap<String, String> extraConfig) {
        LOGGER.log(Level.FINE, "Platform AI connector initialised in {0}", home);
        config = extraConfig == null ? new HashMap<>() : new HashMap<>(extraConfig);
    }

    /** tokenObj: access_token, organization_id. chatObj: model, category, content or chat, temperature, max_tokens. */
    public JSONObject generate(JSONObject tokenObj, JSONObject chatObj) throws Exception {
        JSONArray messages = new JSONArray();
        String instruction = instructionFor(chatObj.optString("category", "chat"));
        if (instruction != null) {
            messages.put(new JSONObject().put("role", "system").put("content", instruction));
        }
        if (chatObj.has("content")) {
            messages.put(new JSONObject().put("role", "user").put("content", chatObj.getString("content")));
        } else {
            JSONArray chat = chatObj.getJSONArray("chat");
            for (int i = 0; i < chat.length(); i++) {
                messages.put(chat.get(i));
            }
        }
        JSONObject body = new JSONObject().put("model", chatObj.getString("model")).put("messages", messages);
        if (chatObj.has("temperature")) {
            body.put("temperature", chatObj.getDouble("temperature"));
        }
        if (chatObj.has("max_tokens")) {
            body.put("max_tokens", chatObj.getInt("max_tokens"));
        }
        HttpResponse<String> response = send(tokenObj, "/chat/completions", body);
        if (response.statusCode() / 100 != 2) {
            return error(response);
        }
        JSONObject reply = new JSONObject(response.body());
        JSONArray results = new JSONArray();
        JSONArray choices = reply.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            results.put(choices.getJSONObject(i).getJSONObject("message").optString("content", ""));
        }
        JSONObject usage = reply.optJSONObject("usage");
        JSONObject usageOut = new JSONObject()
                .put("prompt_tokens", usage == null ? 0 : usage.optLong("prompt_tokens"))
                .put("completion_tokens", usage == null ? 0 : usage.optLong("completion_tokens"));
        return new JSONObject().put("data", new JSONObject().put("results", results).put("usage", usageOut).put("vendor", vendor));
    }

    /** Checks the key against the server's model list; {"data":{...}} when accepted. */
    public JSONObject validateToken(JSONObject tokenObj) throws Exception {
        HttpResponse<String> response = send(tokenObj, "/models", null);
        if (response.statusCode() / 100 != 2) {
            return error(response);
        }
        return new JSONObject().put("data", new JSONObject().put("valid", true).put("vendor", vendor));
    }

    private static String instructionFor(String category) {
        switch (category.toUpperCase()) {
            case "REPHRASE":
                return "Rephrase the user's text, keeping its meaning.";
            case "GRAMMAR":
                return "Correct the grammar and spelling of the user's text and return only the corrected text.";
            case "SHORTNOTE":
                return "Write a short note from the user's text.";
            case "EMAIL_REPLY":
                return "Write a reply to the user's email.";
            default:
                return null;
        }
    }

    private HttpResponse<String> send(JSONObject tokenObj, String path, JSONObject body) throws Exception {
        String base = com.calvodex.servicedesk.server.ServerSettings.get("platformai.openai.url", System.getenv("PLATFORMAI_OPENAI_URL"));
        if (base == null || base.isEmpty()) {
            throw new Exception("connectivity exception: no platform AI server is set (platformai.openai.url)");
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base.replaceAll("/+$", "") + path))
                .timeout(Duration.ofSeconds(Long.getLong("platformai.timeout.seconds", 60L)))
                .header("Authorization", "Bearer " + tokenObj.optString("access_token"))
                .header("Content-Type", "application/json");
        String org = tokenObj.optString("organization_id", "");
        if (!org.isEmpty()) {
            request.header("OpenAI-Organization", org);
        }
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        try {
            return client().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (UnknownHostException e) {
            throw new Exception("unknown host exception: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new Exception("connectivity exception: " + e.getMessage(), e);
        }
    }

    private static HttpClient client() {
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20));
        Map<String, String> c = config;
        String host = c.get("http.proxy.domain");
        String port = c.get("http.proxy.port");
        if (host != null && port != null) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(host, Integer.parseInt(port))));
            String user = c.get("http.proxy.username");
            String password = c.get("http.proxy.password");
            if (user != null && password != null) {
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                });
            }
        }
        return builder.build();
    }

    private static JSONObject error(HttpResponse<String> response) {
        String message = "HTTP " + response.statusCode();
        String code = response.statusCode() == 401 ? "invalid_api_key" : "http_" + response.statusCode();
        try {
            JSONObject err = new JSONObject(response.body()).optJSONObject("error");
            if (err != null) {
                message = err.optString("message", message);
                if (!err.isNull("code") && !err.optString("code").isEmpty()) {
                    code = err.optString("code");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Error body is not JSON", e);
        }
        return new JSONObject().put("error", new JSONObject().put("api_error", new JSONObject().put("code", code).put("message", message)));
    }
}
