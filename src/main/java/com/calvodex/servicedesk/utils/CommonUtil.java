/*
 * Gives shared helpers through one instance from getInstance, while decimal formatting is static
 * and reads the Cost/DECIMAL_PLACES setting on each call. Outgoing calls in getResponseObject
 * first pass checkIPBasedURL, so a URL whose host is an IP literal or missing is refused before
 * any connection is opened. XML files are parsed with DOCTYPE declarations refused, and a node
 * from findElement can go through convertXmlNodeToJsonObject to become JSON. A custom script name
 * is cleaned by SecurityUtil before it is joined to the scripts folder.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * General helpers: files, XML, outgoing HTTP calls, URL checks and number formatting.
 */
public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
    private static final CommonUtil INSTANCE = new CommonUtil();
    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    private CommonUtil() {
    }

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** Formats the value with the decimal places of the global setting (Cost/DECIMAL_PLACES, default 2). */
    public static String getDoubleAsStringBasedOnGlobalConfig(Double value) {
        if (value == null) {
            return null;
        }
        // Two places stay in force when the setting is missing, not all digits, or its lookup
        // throws.
        int places = 2;
        try {
            String configured = GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_PLACES", "Cost");
            // Only plain digits count, so values such as "-1" or "2.5" leave the default of 2.
            if (configured != null && configured.trim().matches("\\d+")) {
                places = Integer.parseInt(configured.trim());
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Decimal places setting unreadable", e);
        }
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 1.005 rounds
        // HALF_UP to "1.01" and 12.5 becomes "12.50"; toPlainString keeps exponent notation out of
        // the result.
        return java.math.BigDecimal.valueOf(value).setScale(places, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** Refuses a URL whose host is written as an IP address, or that has no host at all. */
    public void checkIPBasedURL(String url) throws Exception {
        String host = new URL(url).getHost();
        if (host == null || host.isEmpty()) {
            throw new Exception("URL without host: " + url);
        }
        // URL.getHost keeps the brackets of an IPv6 host, so "[::1]" is cut to "::1" before the
        // checks.
        String bare = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        // A colon can only appear in an IPv6 literal here, so any colon refuses the URL.
        if (IPV4.matcher(bare).matches() || bare.contains(":")) {
            throw new Exception("IP based URLs are not allowed: " + url);
        }
    }

    public void writeFile(String filePath, String content, String folderPath) throws Exception {
        if (folderPath != null) {
            // The extra folder is made first, then the file's own parent, so the write never fails
            // for a missing folder.
            new File(folderPath).mkdirs();
        }
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Files.write with no options creates the file or truncates an existing one, replacing its
        // content.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject readJSONFile(String filePath) throws Exception {
        File file = new File(filePath);
        // A missing or blank file reads as an empty object; any other text must be a JSON object
        // or the constructor throws.
        if (!file.exists()) {
            return new JSONObject();
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * Makes an HTTP call and returns the body as a String. Keys: url, method (GET), headers (Map
     * or JSONObject), payload (body text), content_type.
     */
    public Object getResponseObject(HashMap<String, Object> details) throws Exception {
        String url = (String) details.get("url");
        // The host is checked before the connection is opened, so a refused URL sends nothing.
        checkIPBasedURL(url);
        String method = details.get("method") == null ? "GET" : details.get("method").toString().toUpperCase();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        Object headers = details.get("headers");
        // A JSONObject of headers is turned into a Map so both forms take the same loop; headers
        // of any other type are ignored.
        if (headers instanceof JSONObject) {
            headers = ((JSONObject) headers).toMap();
        }
        if (headers instanceof Map) {
            for (Map.Entry<?, ?> h : ((Map<?, ?>) headers).entrySet()) {
                conn.setRequestProperty(String.valueOf(h.getKey()), String.valueOf(h.getValue()));
            }
        }
        // Set after the header loop, content_type overrides a Content-Type given among the
        // headers.
        if (details.get("content_type") != null) {
            conn.setRequestProperty("Content-Type", details.get("content_type").toString());
        }
        Object payload = details.get("payload");
        // A payload is written only for methods other than GET; on GET it is dropped.
        if (payload != null && !"GET".equals(method)) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status code is what sends the request and waits for the reply, within the
        // timeouts above.
        int status = conn.getResponseCode();
        // From status 400 up the body is read from the error stream, which may be null and then
        // gives an empty body.
        try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The body goes into the exception text, so a caller sees the server's error message
            // rather than a return value.
            if (status >= 400) {
                throw new Exception("HTTP " + status + " from " + url + ": " + body);
            }
            return body;
        } finally {
            // Disconnecting in finally releases the connection whether the body was returned or an
            // error thrown.
            conn.disconnect();
        }
    }

    public Document getXmlDocument(String xmlPath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With DOCTYPE declarations disallowed, parsing fails on any file that has one.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new File(xmlPath));
    }

    /** The first element with that tag name, or null. */
    public Node findElement(Document document, String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    /** The node as JSON, keyed by its own tag (attributes and children become keys). */
    public JSONObject convertXmlNodeToJsonObject(Node node) throws Exception {
        // The node is written out as text without an XML declaration and parsed again by org.json,
        // so <a id="1"><b>x</b></a> gives an object keyed "a" holding "id" and "b".
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return XML.toJSONObject(writer.toString());
    }

    /** Text of a custom script kept under <root>/integration/custom_scripts, or null if missing. */
    public String getExecutorFileContent(String scriptName) {
        if (scriptName == null) {
            return null;
        }
        try {
            // The name is cleaned before the join, so "../x" reads x inside custom_scripts.
            String name = SecurityUtil.getInstance().removeDirectoryTraversalChars(scriptName);
            File file = new File(SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "custom_scripts", name);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read script " + scriptName, e);
            return null;
        }
    }
}
