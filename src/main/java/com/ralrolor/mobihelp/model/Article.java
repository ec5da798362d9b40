/*
 * Holds one help article's id, folder, title, description, list position and rank. Each setter
 * returns the same instance, so setters can be chained.
 */
package com.ralrolor.mobihelp.model;

/**
 * Model class to wrap an article.
 * 
 */
public class Article {

    private int position;
    /**
     * The id is kept as a string. The search callbacks pass it to Long.parseLong when opening an
     * article.
     */
    private String id;
    private String title;
    private String description;
    private String folderId;
    /**
     * rank is 0 until setRank is called. position also starts at 0, the int field default.
     */
    private int rank = 0;

    public String getFolderId() {
        return folderId;
    }

    public Article setId(String id) {
        this.id = id;
        return this;
    }

    public Article setFolderId(String folderId) {
        this.folderId = folderId;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public int getRank() {
        return rank;
    }

    public String getTitle() {
        return title;
    }

    public Article setTitle(String title) {
        this.title = title;
        return this;
    }

    public Article setDescription(String description) {
        this.description = description;
        return this;
    }

    public Article setRank(int rank) {
        this.rank = rank;
        return this;
    }

    public Article setPosition(int position) {
        this.position = position;
        return this;
    }
}
