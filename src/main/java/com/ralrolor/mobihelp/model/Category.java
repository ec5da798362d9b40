/*
 * Stores a category's id, name and position as strings. Its setters can be chained, and toString
 * lists all three fields.
 */
package com.ralrolor.mobihelp.model;

/**
 * Model class to hold category data.
 * 
 */
public class Category {

    private String id;
    private String name;
    /**
     * position is text here, not a number.
     */
    private String position;

    public String getPosition() {
        return position;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Category setId(String id) {
        this.id = id;
        return this;
    }

    public Category setName(String name) {
        this.name = name;
        return this;
    }

    public Category setPosition(String position) {
        this.position = position;
        return this;
    }

    @Override
    public String toString() {
        // A field that is null prints as "null" through string concatenation.
        return "Category => id: " + id + ",  name: " + name + ",  pos: " + position;
    }
}
