package com.briratec.app.model.database.table.row;

import java.io.Serializable;

/**
 * Base of every object stored as a row of a DatabaseTable. The id is the row's _id primary key.
 */
public class Row implements Serializable {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
