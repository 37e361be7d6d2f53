package com.calralor.model;

/**
 * One choice of a searchable single-selection list: an id and the title shown and searched.
 */
public class SearchSelectionModel {

    private final long id;
    private final String title;

    public SearchSelectionModel(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
