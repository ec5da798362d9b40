package com.ralrolor.mobihelp.model;

/**
 * An article as the solution lists show it: the article together with the folder it sits in, so a
 * list can head each run of articles with their folder's name.
 */
public class ArticleItem extends Article {

    private Folder folder;

    public Folder getFolder() {
        return folder;
    }

    public ArticleItem setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }
}
