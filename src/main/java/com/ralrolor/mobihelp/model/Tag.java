/*
 * Links a tag name to one item, identified by its id and ItemType. All three values are set by the
 * constructor, and the class has no setters.
 */
package com.ralrolor.mobihelp.model;

public class Tag {
    private String tagName;
    private String itemId;
    private ItemType itemType;

    public Tag(String tagName, String itemId, ItemType itemType) {
        this.tagName = tagName;
        this.itemId = itemId;
        this.itemType = itemType;

    }

    public String getItemId() {
        return itemId;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public String toString() {
        // getItemType().name() throws a NullPointerException if the tag was built with a null
        // itemType.
        return "TAG--> ItemId: " + getItemId() + ", ItemType: " + getItemType().name() + ", TagName: "
                + getTagName();
    }

}
