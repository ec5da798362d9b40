package com.ralrolor.mobihelp.model;

/**
 * Kind of catalog item a tag is attached to. The tags table stores the numeric value, which
 * ArticleStore.getArticlesByTags joins on.
 */
public enum ItemType {
    ARTICLE(1);

    private final int value;

    private ItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
