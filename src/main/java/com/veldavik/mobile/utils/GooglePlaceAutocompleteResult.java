package com.veldavik.mobile.utils;

/**
 * One place suggestion (or search history entry): the place id and its description.
 */
public class GooglePlaceAutocompleteResult {
    private final String id;
    private final String description;

    /**
     * Both values are stored as given, null included; nothing here checks them.
     */
    public GooglePlaceAutocompleteResult(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
