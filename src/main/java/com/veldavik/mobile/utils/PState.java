package com.veldavik.mobile.utils;

/**
 * A state of the citation site's list (getstates): the id sent with a plate search and the
 * abbreviation matched against the operator's default state.
 */
public class PState {

    private final int id;
    private final String name;
    private final String abbr;

    /**
     * Only name is shown. The id and abbreviation are never displayed, so they may differ freely
     * from it.
     */
    public PState(int id, String name, String abbr) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
    }

    /**
     * This id is what goes with a plate search, not the abbreviation.
     */
    public int getId() {
        return id;
    }

    public String getAbbr() {
        return abbr;
    }

    /**
     * The spinner shows the state's name.
     */
    @Override
    public String toString() {
        return name;
    }
}
