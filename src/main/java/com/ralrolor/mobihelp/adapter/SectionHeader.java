package com.ralrolor.mobihelp.adapter;

/**
 * A header shown in a list just above the item at the given position of its data.
 */
public class SectionHeader {

    private final int position;

    private final String title;

    public SectionHeader(int position, String title) {
        this.position = position;
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
