/*
 * Rewrites image references inside an entity's exported JSON into "zip:" names and collects the
 * source location of each image so the files can be packed with it. processInlineImages first
 * picks the sub-object of the payload that holds the entity's fields. Then, for each requested
 * field, it rewrites HTML img links, question answer-option images, a service category image,
 * multi-org logos or product icons, editing the payload in place. Each name has the form
 * entity/id/index plus extension, where the index is the count of images collected so far, and the
 * returned list holds the sources in that order.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InlineImageMigrationHandler {

    /**
     * Created on the first getInstance call; the private constructor leaves getInstance as the
     * only way to obtain it.
     */
    private static InlineImageMigrationHandler instance = null;
    private static Logger logger = Logger.getLogger(InlineImageMigrationHandler.class.getName());

    private InlineImageMigrationHandler(){
        logger.log(Level.INFO,"InlineImageMigrationHandler instantiated");
    }

    public static InlineImageMigrationHandler getInstance() {
        if (instance == null) {
            instance = new InlineImageMigrationHandler();
        }
        return instance;
    }

    /**
     * True only when the whole value is a run of non-whitespace characters ending in .jpg, .jpeg,
     * .png, .gif or .bmp in any letter case, so "/inlineimages/a/b.PNG" passes while
     * "/inlineimages/a/b.png?x=1" or null does not.
     */
    public static boolean isValidImage(String value) {

        String regex = "([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";
        Pattern pattern = Pattern.compile(regex);
        if (value == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Mutates jsonObject and returns the collected sources in zip-index order; the payload must
     * contain a "meta" object, because its "entity" value is read with getJSONObject.
     */
    public ArrayList<String> processInlineImages(JSONObject jsonObject, String entityName, Long entityId, ArrayList<String> htmlFields) throws Exception{

        logger.log(Level.INFO,"InlineImageMigrationHandler processInlineImages() instantiated");

        // By default the fields sit under the key named after the entity; the checks below swap in
        // another key for entities whose export wraps them differently, and a later match
        // overrides an earlier one.
        JSONObject entityJSON = jsonObject.optJSONObject(entityName);

        if(ServiceDeskUtil.isMSPOrSCP() && "account".equals(entityName)) {
            entityJSON = jsonObject.optJSONObject("customer");
        }

        if("project_task".equals(entityName) || "request_task".equals(entityName) || "problem_task".equals(entityName)) {
            entityJSON = jsonObject.optJSONObject("task");
        }


        String keyToFetch=jsonObject.getJSONObject("meta").optString("entity");
        if("change_worklog".equals(keyToFetch)){
            entityJSON = jsonObject.optJSONObject(keyToFetch);
        }


        String HTMLFieldString = "";
        ArrayList<String> imagesToZip = new ArrayList<String>();
        // Template exports nest the real request or change one level deeper, so these step into
        // the object already chosen rather than the top-level payload.
        if(entityName.equals("request_template"))
        {
             entityJSON = entityJSON.optJSONObject("request");
        }
        if(entityName.equals("change_template"))
        {
             entityJSON = entityJSON.optJSONObject("change");
        }
        if(entityName.equals("conversation"))
        {
             entityJSON = jsonObject.optJSONObject("notification");
        }
        if(entityName.equals("archive_conversation"))
        {
             entityJSON = jsonObject.optJSONObject("archive_notification");
        }
        if(entityName.equals("change_note"))
        {
             entityJSON = jsonObject.optJSONObject("note");
        }

        // imagesToZip and HTMLFieldString carry over from one field to the next; the index and
        // path variables start fresh.
        for (String htmlField : htmlFields) {
            int lastIndex = 0;
            int imageIndex = 0;

            String finalSrc = "";
            String filePath = "";

            // A field is handled when either its full name or the part before its first dot is
            // present and not JSON null, so a dotted name such as x.y matches a nested object x.
            if (entityJSON != null && ((entityJSON.has(htmlField) && entityJSON.get(htmlField) != JSONObject.NULL) || (entityJSON.has(htmlField.split("\\.")[0]) && entityJSON.get(htmlField.split("\\.")[0]) != JSONObject.NULL))) {
                Set<String> validHtmlFieldsForChange = new HashSet<String>(Arrays.asList("back_out_plan", "roll_out_plan", "impact_details", "checklist", "review_details", "close_details", "uat_details", "release_details"));
                // resolution keeps its HTML under content and the listed change plan fields keep
                // theirs under description. Question, service category and multi-org account get
                // an empty string, so their images are only handled by the dedicated blocks
                // further down.
                if("resolution".equals(htmlField)) {
                    HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("content");
                }
                else if(entityName.equals("change") && validHtmlFieldsForChange.contains(htmlField)) {
                    HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("description");
                }else if ("question".equals(entityName) || "service_category".equals(entityName) || (ServiceDeskUtil.isMSPOrSCP() && "account".equals(entityName))) {
                    HTMLFieldString = "";
                }
                else if("problem".equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))) {
                        // For x.y the text is y inside object x; if x is missing or null, the full
                        // name is read at top level instead.
                        String subEntityName = htmlField.split("\\.")[0];
                        if(entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)) {
                            HTMLFieldString = entityJSON.getJSONObject(subEntityName).optString(htmlField.split("\\.")[1]);
                        }
                        else {
                            HTMLFieldString = entityJSON.optString(htmlField);
                        }
                }
                else{
                    HTMLFieldString = entityJSON.optString(htmlField);
                }
                String inlineImageIndex = "/inlineimages";
                String inlineImageApiIndex = "/api/v3";

                // Change and change template links use the shorter /inline marker.
                if(entityName.equals("change_template") || entityName.equals("change")) {
                    inlineImageIndex = "/inline";
                }
                if (HTMLFieldString.contains(inlineImageIndex) || HTMLFieldString.contains(inlineImageApiIndex)) {

                    HTMLFieldString = HTMLFieldString.trim();
                    // Numbering continues after images collected for earlier fields, e.g. two
                    // images from description make the first resolution image index 2.
                    if (imagesToZip.size() > 0) {
                        imageIndex = imagesToZip.size();
                    }
                    // Jsoup only locates src values; replacement happens on the raw string, so the
                    // surrounding markup keeps its original form.
                    Document descDoc = Jsoup.parse(HTMLFieldString);

                    // check all img elements with src
                    Elements elements = descDoc.select("img[src]");
                    for (Element element : elements) {
                        try {
                            String src = element.attr("src");
                            String subStr;
                            if(src.contains(inlineImageIndex)) {
                                if(!isValidImage(src)) {
                                    continue;
                                }
                                // replaceFirst treats its first argument as a regex, hence the
                                // quoting below, while the unquoted text is what gets listed.
                                finalSrc = src;
                                lastIndex = src.lastIndexOf('.');
                                // e.g. entity request, id 42, index 0 and a src ending in abc.png
                                // give "request/42/0.png".
                                subStr = entityName + "/" + entityId + "/" + (imageIndex) + src.substring(lastIndex);

                                //quote src since it is used as a regex below
                                src = Pattern.quote(src);

                                imagesToZip.add(finalSrc);
                            } else if(src.contains(inlineImageApiIndex)) {
                                // The text after the last slash is parsed as a numeric file id and
                                // resolved to a stored path, which supplies the extension; a
                                // non-numeric tail throws and the catch below logs and skips that
                                // image.
                                lastIndex = src.lastIndexOf("/");
                                filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(src.substring(lastIndex + 1)));
                                subStr = entityName + "/" + entityId + "/" + (imageIndex) + filePath.substring(filePath.lastIndexOf('.'));

                                imagesToZip.add(filePath);
                            } else {
                                continue;
                            }
                            //find and replace the segments that needs to be replaced
                            HTMLFieldString = HTMLFieldString.replaceFirst(src, "zip:" + subStr);

                            // Images skipped by continue do not advance the index.
                            imageIndex++;
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.log(Level.INFO,"InlineImageMigrationHandler src->ArrayList[]-->" + element.attr("src"));
                            logger.log(Level.INFO,"Not Valid Inline Image File.Skipped");
                        }
                    }

                    //update the HTMLFieldString
                    if("resolution".equals(htmlField)) {
                        (entityJSON.getJSONObject(htmlField)).put("content", HTMLFieldString);
                    }
                    else if("problem".equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))){
                            // Write-back mirrors the read; a dotted problem field is stored into
                            // its sub-object only when that sub-object exists.
                            String subEntityName = htmlField.split("\\.")[0];
                            if(entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)) {
                                (entityJSON.getJSONObject(subEntityName)).put(htmlField.split("\\.")[1], HTMLFieldString);
                            }
                    }
                    else if(entityName.equals("change") && validHtmlFieldsForChange.contains(htmlField)) {
                        (entityJSON.getJSONObject(htmlField)).put("description", HTMLFieldString);
                    }
                    else {
                        entityJSON.put(htmlField, HTMLFieldString);
                    }
                }

                //Read question images
                if("question".equals(entityName) && entityJSON.has("is_image_enabled")) {
                    // This block runs again for every entry in htmlFields, and values already
                    // starting with "zip:" are kept unchanged, so the same option image is not
                    // collected twice.
                    JSONArray options = entityJSON.getJSONArray("answer_options");
                    for(int index=0;index<options.length();index++) {
                        JSONObject option = options.getJSONObject(index);
                        if(option.has("images")) {
                            JSONArray optionimages = option.getJSONArray("images");
                            JSONArray optionimagesNew = new JSONArray();
                            for(int imgCnt=0;imgCnt<optionimages.length();imgCnt++) {
                                String subStr;
                                String imgURL = optionimages.getString(imgCnt);
                                if(imgURL.startsWith("zip:")) {
                                    optionimagesNew.put(imgURL);
                                    continue;
                                }
                                if(imgURL.contains(inlineImageApiIndex)) {
                                    lastIndex = imgURL.lastIndexOf('/');
                                    filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.substring(lastIndex + 1)));
                                    // Resolved paths containing mediaFiles are kept whole; others
                                    // lose their first two characters.
                                    filePath = filePath.contains("mediaFiles") ? filePath : filePath.substring(2);
                                    // The index is the list size just before the add, e.g. a
                                    // fourth collected image becomes question/9/3.jpg.
                                    subStr = entityName + "/" + entityId + "/" + (imagesToZip.size()) + filePath.substring(filePath.lastIndexOf('.'));
                                    imagesToZip.add(filePath);
                                }
                                else {
                                    lastIndex = imgURL.indexOf('.');
                                    subStr = entityName + "/" + entityId + "/" + (imagesToZip.size()) + imgURL.substring(lastIndex);
                                    imagesToZip.add(imgURL);
                                }
                                optionimagesNew.put("zip:" + subStr);
                            }
                            option.put("images",optionimagesNew);
                        }
                    }
                }

                //Read service category image
                if("service_category".equals(entityName) && entityJSON.has("image") && !entityJSON.isNull("image")) {
                    // Blank values, the literal "null" and already rewritten names are left alone;
                    // otherwise the first two characters are dropped before the API or plain path
                    // check.
                    String imageName = entityJSON.optString("image");
                    if(!"".equals(imageName.trim()) && !"null".equals(imageName) && !imageName.startsWith("zip:")) {
                        String subStr;
                        imageName = imageName.substring(2);
                        if(imageName.contains(inlineImageApiIndex)) {
                            lastIndex = imageName.lastIndexOf('/');
                            filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imageName.substring(lastIndex + 1)));
                            subStr = entityName + "/" + entityId + "/" + (imagesToZip.size()) + filePath.substring(filePath.lastIndexOf('.'));
                            imagesToZip.add(filePath);
                        }
                        else {
                            lastIndex = imageName.lastIndexOf('.');
                            subStr = entityName + "/" + entityId + "/" + (imagesToZip.size()) + imageName.substring(lastIndex);
                            imagesToZip.add(imageName);
                        }
                        entityJSON.put("image","zip:" + subStr);
                    }
                }

                /**
                 * Putting the Logo details of Multi Org if enabled
                 **/
                if (ServiceDeskUtil.isMSPOrSCP() && "account".equals(entityName)) {
                    // Logos are not read from the payload: a fixed custom image path built from
                    // the entity id is listed, e.g. id 7 gives Custom_HeadLogo_7.gif.
                    if ("header_logo".equals(htmlField)) {
                        String imageName = "/custom/customimages/Custom_HeadLogo_" + entityId + ".gif";
                        lastIndex = imageName.lastIndexOf('.');
                        String subStr = entityName + "/" + entityId + "/" + (imagesToZip.size()) + imageName.substring(lastIndex);
                        imagesToZip.add(imageName);
                        entityJSON.put("header_logo", "zip:" + subStr);
                    }
                    if ("login_logo".equals(htmlField)) {
                        String imageName = "/custom/customimages/Custom_LoginLogo_" + entityId + ".gif";
                        lastIndex = imageName.lastIndexOf('.');
                        String subStr = entityName + "/" + entityId + "/" + (imagesToZip.size()) + imageName.substring(lastIndex);
                        imagesToZip.add(imageName);
                        entityJSON.put("login_logo", "zip:" + subStr);
                    }
                }

                if(entityName.equals("conversation"))
                {
                     jsonObject.put("notification", entityJSON);
                }
                // product_icon arrives as a string holding a JSON array; entries without an id are
                // dropped. Afterwards the key holds a JSONArray, so the instanceof String test
                // stops later fields from processing it again.
                if ("product".equals(entityName) && entityJSON.has("product_icon") && entityJSON.get("product_icon") instanceof String) {
                    String optionImages = entityJSON.getString("product_icon");
                    JSONArray optionimages = new JSONArray(optionImages);
                    JSONArray optionimagesNew = new JSONArray();
                    for(int imgCnt=0;imgCnt<optionimages.length();imgCnt++) {
                        JSONObject imgURL = optionimages.getJSONObject(imgCnt);
                        if(imgURL.has("id")) {
                            filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.getString("id")));
                            String subStr = entityName + "/" + entityId + "/" + (imagesToZip.size()) + filePath.substring(filePath.lastIndexOf('.'));
                            imagesToZip.add(filePath);
                            optionimagesNew.put("zip:" + subStr);
                        }
                    }
                    entityJSON.put("product_icon", optionimagesNew);
                }
            }
        }

        return imagesToZip;
    }
}
