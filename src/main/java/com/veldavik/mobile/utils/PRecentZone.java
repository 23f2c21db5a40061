package com.veldavik.mobile.utils;

/**
 * A zone the parker used before (or a nearby zone offered for selection): number and name.
 */
public class PRecentZone {
    private final String number;
    private final String name;

    /**
     * Both values are stored exactly as given, nulls included. Nothing is checked.
     */
    public PRecentZone(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
