/*
 * Holds one ticket note: its text, author and source, and flags for visibility, archiving, sync,
 * read state, retry and deletion. It also carries two identifiers, the local id and noteId. Some
 * setters store a field under another meaning: setLocalId writes id, setSynced writes the inverse
 * of pending, and setPrivate writes the inverse of isPublic. When writing a value, a caller must
 * choose the setter whose meaning matches the getter it will later read.
 */
package com.ralrolor.mobihelp.model;

/**
 * Model class to wrap a note.
 * 
 */
public class Note {

    private String id;
    private String title;
    private String authorId;
    private String createdAt;
    /**
     * isPublic is written by setPublic and also, inverted, by setPrivate.
     */
    private boolean isPublic;
    private boolean isArchived;
    /**
     * pending is true while a note is not yet synced, so setPending(true) and setSynced(false)
     * leave the same state.
     */
    private boolean pending;
    private boolean isFlagged;
    private String userId;
    private String body;
    private String source;
    /**
     * The server's id for the note; null until the note has been sent. id is the local row id.
     */
    private String noteId;
    private String ticketId;
    /**
     * Incoming notes are the user's own (incoming to the help desk); the others are agent replies.
     */
    private boolean incoming;
    /**
     * unread, retry and deleted all start false, the default for boolean fields.
     */
    private boolean unread;
    private boolean retry;
    private boolean deleted;
    private String attachmentFilePath;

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

    /**
     * setId and setLocalId both write the same id field, so the later call wins.
     */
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

    public String getNoteId() {
        return noteId;
    }

    /**
     * noteId is a separate field from id, so setting one never changes the other.
     */
    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    /**
     * The local row id that TicketStore.saveNote updates.
     */
    public void setLocalId(String localId) {
        this.id = localId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * A note the server has confirmed is no longer pending.
     */
    public void setSynced(boolean synced) {
        // For example, setSynced(true) makes isPending() return false.
        this.pending = !synced;
    }

    public void setPrivate(boolean isPrivate) {
        // setPrivate(true) makes isPublic() return false, and setPrivate(false) makes it return
        // true.
        this.isPublic = !isPrivate;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
