/*
 * Service request carrying what a new ticket needs: subject, description, the reporter's email and
 * username, and an optional attachment file path. Every field has a getter and a setter annotated
 * with the same name. Nothing is checked or defaulted here, so any field left unset stays null.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name = "TicketCreateRequest")
public class TicketCreateRequest implements ServiceRequest {

	/**
	 * Null unless setAttachmentFilePath is called, and this class does not check that the path
	 * exists.
	 */
	private String attachmentFilePath;
	private String email;
	private String description;
	private String subject;
	private String username;

	@JsonGetter(name = "attachmentFilePath")
	public String getAttachmentFilePath() {
		return attachmentFilePath;
	}

	@JsonGetter(name = "email")
	public String getEmail() {
		return email;
	}

	@JsonGetter(name = "description")
	public String getDescription() {
		return description;
	}

	@JsonGetter(name = "subject")
	public String getSubject() {
		return subject;
	}

	@JsonGetter(name = "username")
	public String getUsername() {
		return username;
	}

	@JsonSetter(name = "description")
	public void setDescription(String description) {
		this.description = description;
	}

	@JsonSetter(name = "subject")
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@JsonSetter(name = "username")
	public void setUsername(String username) {
		this.username = username;
	}

	@JsonSetter(name = "attachmentFilePath")
	public void setAttachmentFilePath(String attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}

	@JsonSetter(name = "email")
	public void setEmail(String email) {
		this.email = email;
	}
	
}
