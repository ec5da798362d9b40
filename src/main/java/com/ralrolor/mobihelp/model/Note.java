package com.ralrolor.mobihelp.model;

/**
 * Model class to wrap a note.
 * 
 */
public class Note {

    /**
     * Unlike Article, Category and Folder, these setters return void, so calls can't be chained.
     */
    private String id;
    private String title;
    private String authorId;
    /**
     * Kept as the raw string. No parsing or validation happens here.
     */
    private String createdAt;
    /**
     * Every flag is false until its setter is called.
     */
    private boolean isPublic;
    private boolean isArchived;
    private boolean pending;
    private boolean isFlagged;
    /**
     * userId and authorId are independent fields, and setting one never touches the other.
     */
    private String userId;
    private String body;
    private String source;

    public String getTitle() {
        return title;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isFlagged() {
        return isFlagged;
    }

    public String getUserId() {
        return userId;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }

    public void setPending(boolean isPending) {
        this.pending = isPending;
    }

    public void setFlagged(boolean isFlagged) {
        this.isFlagged = isFlagged;
    }

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
