package com.veldavik.mobile.utils;

/**
 * Build step handed to {@link ProfileInputSorter}: before each run the sorter sets the next input
 * in order, either a {@link ProfileInput} or an {@link AdditionalInfoItem}.
 */
public abstract class ProfileInputSorterRunnable implements Runnable {

    /**
     * The input the sorter set last; null before the first run.
     */
    private Object input;

    public void setInput(Object input) {
        this.input = input;
    }

    public Object getInput() {
        return input;
    }
}
