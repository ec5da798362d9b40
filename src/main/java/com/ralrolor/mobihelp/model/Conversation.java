/*
 * Holds one support conversation: its id, author, subject and description, created and updated
 * timestamps as strings, a numeric time, a status string and an attachment path. Unlike Article,
 * Category and Folder, its setters return void, so calls cannot be chained. All fields start null,
 * except time, which starts at 0.
 */
package com.ralrolor.mobihelp.model;

public class Conversation {
    private String id;
    private String createdAt;
    private String updatedAt;
    /**
     * time is a long kept beside the string timestamps createdAt and updatedAt.
     */
    private long time;
    private String description;
    private String author;
    private String subject;
    /**
     * The ticket status as the server sends it: "4" resolved, "5" closed.
     */
    private String status;
    /**
     * attachmentFilePath stays null until setAttachmentFilePath is called.
     */
    private String attachmentFilePath;

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
