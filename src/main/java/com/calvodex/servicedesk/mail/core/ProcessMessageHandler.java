/*
 * Builds an IncomingMail's properties from its raw message and then normalises them.
 * loadProperties runs the loader for the message's concrete type twice, setting
 * incomingMail.propertyType to mark the basic pass and then the other-properties pass. It then
 * replaces empty header fields with the "Not Provided" sentinel, sets the inline, attachment and
 * bounce flags, marks BCC mail and rewrites the inline images in the HTML body. The order matters:
 * isBccMail depends on the sentinel that setDefaultValues writes. One shared instance is reached
 * through getInstance.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;

import jakarta.mail.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ProcessMessageHandler {

	private static Logger logger = Logger.getLogger(ProcessMessageHandler.class.getName());
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to obtain a
	 * handler.
	 */
	private static ProcessMessageHandler msgHandler = new ProcessMessageHandler();

	private ProcessMessageHandler() {

	}

	public static ProcessMessageHandler getInstance() {
		return msgHandler;
	}

	/**
	 * The schedule bean must already hold an IncomingMail whose message is set. The finally block
	 * prints the debug properties even when a loader throws FetcherException, so partly loaded
	 * mails are still dumped.
	 */
	public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
		IncomingMail incomingMail = scheduleBean.getIncomingMail();
		try {
			/*
			 * Properties are loaded in two passes: first the basic properties,
			 * then the other properties.
			 */
			incomingMail.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
			loadPropertiesIntoBean(scheduleBean);

			incomingMail.propertyType = MailConstants.PropertyType.OTHER_PROPERTIES;
			loadPropertiesIntoBean(scheduleBean);
			// Reset after both passes, so no pass marker stays on the mail.
			incomingMail.propertyType = null;

			setDefaultValues(incomingMail);
			setAdditionalProperties(incomingMail);
			// Must run after setDefaultValues: a null or empty BCC address does not equal "Not
			// Provided", so before the defaults are applied it would be flagged as BCC.
			isBccMail(incomingMail);
			fixInlineImages(incomingMail);
		} finally {
			incomingMail.printDebugProperties();
		}
	}

	/**
	 * Any BCC value other than the exact sentinel marks the mail as BCC. The flag is only ever set
	 * to true and is never cleared here.
	 */
	void isBccMail(IncomingMail incomingMail) {
		if (!"Not Provided".equals(incomingMail.getBccAddress())) {
			incomingMail.isBccMail = true;
		}
	}

	/**
	 * Chooses the loader from the runtime class of the stored message: a jakarta.mail Message, an
	 * EWS EmailMessage or a Microsoft Graph Message. Any other type, null included, loads nothing
	 * and throws no error.
	 */
	public void loadPropertiesIntoBean(MailScheduleBean scheduleBean) throws FetcherException {
		Object message = scheduleBean.getIncomingMail().getMessage();
		if (message instanceof Message) {
			ProcessMailMessage.getInstance().loadProperties(scheduleBean);
		} else if (message instanceof EmailMessage) {
			ProcessEWSMessage.getInstance().loadProperties(scheduleBean);
		} else if (message instanceof com.microsoft.graph.models.Message) {
			ProcessGraphMessage.getInstance().loadProperties(scheduleBean);
		}
	}

	/**
	 * Each of the eight fields that is null or empty becomes the literal "Not Provided". Later
	 * checks compare against that string: isBccMail here, and the To and Cc checks in change
	 * handling.
	 */
	private void setDefaultValues(IncomingMail incomingMail) {
		logger.log(Level.INFO, "Going to set default values");
		if (MailUtilities.isNullOrEmptyString(incomingMail.getFromAddress())) {
			incomingMail.setFromAddress("Not Provided");
			logger.log(Level.INFO, "         fromAddress is marked as \"Not Provided\"");
		}
		if (MailUtilities.isNullOrEmptyString(incomingMail.getSenderName())) {
			incomingMail.setSenderName("Not Provided");
			logger.log(Level.INFO, "         senderName is marked as \"Not Provided\"");
		}
    		if (MailUtilities.isNullOrEmptyString(incomingMail.getToAddress())) {
    			incomingMail.setToAddress("Not Provided");
			logger.log(Level.INFO, "         toAddress is marked as \"Not Provided\"");
    		}
    		if (MailUtilities.isNullOrEmptyString(incomingMail.getCcAddress())) {
    			incomingMail.setCcAddress("Not Provided");
			logger.log(Level.INFO, "         ccAddress is marked as \"Not Provided\"");
    		}
    		if (MailUtilities.isNullOrEmptyString(incomingMail.getBccAddress())) {
    			incomingMail.setBccAddress("Not Provided");
			logger.log(Level.INFO, "         bccAddress is marked as \"Not Provided\"");
    		}
    		if (MailUtilities.isNullOrEmptyString(incomingMail.subject)) {
    			incomingMail.subject = "Not Provided";
			logger.log(Level.INFO, "         subject is marked as \"Not Provided\"");
    		}
    		if (MailUtilities.isNullOrEmptyString(incomingMail.getReplyAddress())) {
    			incomingMail.setReplyAddress("Not Provided");
			logger.log(Level.INFO, "         replyAddress is marked as \"Not Provided\"");
    		}
		if(MailUtilities.isNullOrEmptyString(incomingMail.xPriority)){
			incomingMail.xPriority = "Not Provided";
			logger.log(Level.INFO, "         xPriority is marked as \"Not Provided\"");
		}
	}

	/**
	 * These flags are only ever set to TRUE here. ModuleHandler later uses hasInline and
	 * hasAttachments to decide whether to upload. Bounce detection runs only when it is enabled in
	 * MailAPI.
	 */
	private void setAdditionalProperties(IncomingMail incomingMail) {
		if(incomingMail.inlineCidVsFileNameMap != null && !incomingMail.inlineCidVsFileNameMap.isEmpty()) {
			incomingMail.hasInline = Boolean.TRUE;
		}
		if(incomingMail.attachmentList != null && !incomingMail.attachmentList.isEmpty()){
			incomingMail.hasAttachments = Boolean.TRUE;
		}

		if(MailAPI.getInstance().isBouncedMailEnabled()){
			incomingMail.isBouncedMail = MailAPI.getInstance().isBouncedMail(incomingMail);
		}
	}

	/**
	 * Makes two passes over the parsed body. The first moves inline parts whose key starts with
	 * "cid:" but matches no img src into attachments, and removes them from both inline maps. The
	 * second decodes every data:image/ src into a new inline image with a generated cid. Any
	 * exception in the outer block is logged and swallowed; htmlContent then stays as it was,
	 * because the assignment at the end is skipped.
	 */
	private void fixInlineImages(IncomingMail incomingMail){
		StringBuilder sb = new StringBuilder();
		boolean addedAsAttachment = false;
		try{
			sb.append("__debug__: inlineCidVsFileNameMap::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
			Document htmlDoc = Jsoup.parse(incomingMail.htmlContent);
			if(incomingMail.inlineCidVsFileNameMap.size()>0){
				ArrayList<String> sources = new ArrayList<>();
				for (Element img : htmlDoc.getElementsByTag("img")) {
					sources.add(img.attr("src"));
				}
				sb.append("__debug__: Sources from description::").append(sources).append("\n");
				// The copies are edited while the forEach walks the original map, so the map being
				// iterated is never modified.
				LinkedHashMap<String,String> cidVsFileName = new LinkedHashMap<>(incomingMail.inlineCidVsFileNameMap);
				LinkedHashMap<String,BufferedInputStream> fileNameVsStream = new LinkedHashMap<>(incomingMail.inlineFileNameVsStreamMap);
				incomingMail.inlineCidVsFileNameMap.forEach((key,value) -> {
					// Matching is exact string equality with the src values. For example, key
					// "cid:abc" stays inline only if some img has src="cid:abc". Keys without the
					// "cid:" prefix are never moved.
					if((key.startsWith("cid:") && !sources.contains(key))){ //No I18N
						cidVsFileName.remove(key);
						BufferedInputStream bis1 = fileNameVsStream.remove(value);
						sb.append("__debug__: Adding as attachment since content-id not found in description::").append(value).append("\n");
						incomingMail.addAttachment(value, bis1, false);
					}
				});
				// A size difference means at least one part was moved to attachments; the debug
				// trace is logged only in that case.
				addedAsAttachment = incomingMail.inlineCidVsFileNameMap.size()!=cidVsFileName.size();
				incomingMail.inlineCidVsFileNameMap = cidVsFileName;
				incomingMail.inlineFileNameVsStreamMap = fileNameVsStream;
				sb.append("__debug__: Final inlinecid::").append(incomingMail.inlineCidVsFileNameMap).append("\n");
			}

			if (addedAsAttachment) {
				logger.log(Level.INFO, "{0}", sb.toString());
			}
			for (Element img : htmlDoc.getElementsByTag("img")) {
				String sourceContent = img.attr("src");
				if (sourceContent.startsWith("data:image/")) { //No I18N
					try {
						// Example: "data:image/png;base64,AAAA" splits on ";" into
						// "data:image/png" and "base64,AAAA". imageType becomes "image/png" and
						// imageContent becomes "AAAA".
						String[] dataContent = sourceContent.split(";"); //No I18N
						String imageType = dataContent[0].split(":")[1]; //No I18N
						String imageContent = dataContent[1].split(",")[1]; //No I18N
						byte[] imageArr = Base64.getDecoder().decode(imageContent);
						ByteArrayInputStream bas = new ByteArrayInputStream(imageArr);
						BufferedInputStream bis = new BufferedInputStream(bas);
						// Takes the first 10 characters of a random UUID, for example
						// "3f2a9c1e-7", hyphen included. That value is passed as the image key,
						// and the cid "cid:Image3f2a9c1e-7" replaces the img src.
						String random = UUID.randomUUID().toString().substring(0, 10);
						String cid = "cid:Image" + random; //No I18N
						incomingMail.addInlineImage(random,cid, bis, imageType);
						img.attr("src", cid); //No I18N
						incomingMail.hasInline = true;
					} catch (Exception ex) {
						logger.log(Level.INFO, "Exception while processing base64 encoded image src");
					}
				}
			}
			// Serialises the edited document, so the body now points at the generated cid sources.
			incomingMail.htmlContent = htmlDoc.html();
		}catch (Exception ex){
			logger.log(Level.INFO, "Exception in checking the inline images in map");
		}
	}

}
