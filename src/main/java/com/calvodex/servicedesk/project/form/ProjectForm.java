/*
 * Serializable holder of a project's id, title, owner id, owner mail address and status. fromJSON
 * fills it from the JSON that ProjectUtil.getProjectDetails builds. The project change
 * notifications read it.
 */
package com.calvodex.servicedesk.project.form;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The details of a project that a notification about it needs; it travels with queued jobs, so
 * it is serializable.
 */
public class ProjectForm implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long projectID;
	private String title;
	private Long ownerID;
	private String ownerEmail;
	private String status;

	public ProjectForm() {
	}

	/** Form of the project details as ProjectUtil.getProjectDetails returns them. */
	public static ProjectForm fromJSON(JSONObject details) {
		ProjectForm form = new ProjectForm();
		// A missing id leaves the field null, while an id that is present but not numeric makes
		// getLong throw.
		form.projectID = details.has("id") ? details.getLong("id") : null;
		// optString with a null default keeps absent keys as null instead of empty strings.
		form.title = details.optString("title", null);
		JSONObject owner = details.optJSONObject("owner");
		// Without an owner object both owner fields stay null, and the notification code then
		// finds no recipient.
		if (owner != null) {
			form.ownerID = owner.has("id") ? owner.getLong("id") : null;
			form.ownerEmail = owner.optString("email_id", null);
		}
		form.status = details.optString("status", null);
		return form;
	}

	public Long getProjectID() { return projectID; }
	public void setProjectID(Long projectID) { this.projectID = projectID; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public Long getOwnerID() { return ownerID; }
	public void setOwnerID(Long ownerID) { this.ownerID = ownerID; }
	public String getOwnerEmail() { return ownerEmail; }
	public void setOwnerEmail(String ownerEmail) { this.ownerEmail = ownerEmail; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
