/*
 * Stores a folder's id, name and position as strings, together with the Category it belongs to.
 * Each setter returns this, so setters can be chained.
 */
package com.ralrolor.mobihelp.model;

public class Folder {

    private String id;
    private String name;
    private String position;
    /**
     * The Category is held by reference, so later changes to that object show through getCategory.
     */
    private Category category;

    public String getPosition() {
        return position;
    }

    public Folder setCategory(Category category) {
        this.category = category;
        return this;
    }

    public Category getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Folder setId(String id) {
        this.id = id;
        return this;
    }

    public Folder setName(String name) {
        this.name = name;
        return this;
    }

    public Folder setPosition(String position) {
        this.position = position;
        return this;
    }

    @Override
    public String toString() {
        // toString leaves out the category and prints only the id, name and position.
        return "Folder =>  id: " + id + ",  name: " + name + ",  pos: " + position;
    }

}
