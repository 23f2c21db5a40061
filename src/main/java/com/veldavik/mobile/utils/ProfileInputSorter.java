/*
 * Merges profile inputs and additional info items into one display order, then hands each entry to
 * a callback. With n profile inputs, an item's sort index is read as a slot: -n means right after
 * the first input, -1 after the last, and anything below -n goes before all inputs. For example,
 * with 3 inputs, index -5 goes first, -3 follows the first input and -1 follows the third; items
 * indexed 0 or above are never placed. sortInputs has to run before buildInputs.
 */
package com.veldavik.mobile.utils;

import com.annimon.stream.Stream;
import com.github.underscore.$;

import java.util.ArrayList;
import java.util.List;

public class ProfileInputSorter {
    private List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
    private List<ProfileInput> profileInputs = new ArrayList<>();
    private ProfileInputSorterRunnable buildCallback;

    private List<Object> sortedInputs = new ArrayList<>();

    public ProfileInputSorter(List<AdditionalInfoItem> additionalInfoItems, List<ProfileInput> profileInputs, ProfileInputSorterRunnable buildCallback) {
        this.additionalInfoItems = additionalInfoItems;
        // The list is copied because sortInputs removes entries from it as it places them.
        this.profileInputs = new ArrayList<>(profileInputs);
        this.buildCallback = buildCallback;
    }

    public void sortInputs() {
        int inputPos = this.profileInputs.size();
        // Items with a sort index below all input positions go first
        this.sortedInputs.addAll($.filter(this.additionalInfoItems, item -> item.getSortIndex() < -inputPos));

        for(int i = -inputPos; i <= -1; ++i) {
            this.sortedInputs.add(this.profileInputs.remove(0));
            int finalI = i;
            // Items matching this input's position follow right after it
            this.sortedInputs.addAll($.filter(this.additionalInfoItems, item -> item.getSortIndex() == finalI));
        }
    }

    public void buildInputs() {
        // The same callback object is reused for every entry: setInput is called first and then
        // run, so the callback sees one entry at a time, in sorted order.
        Stream.of(this.sortedInputs).forEach(sortedInput -> {
            if (this.buildCallback != null) {
                this.buildCallback.setInput(sortedInput);
                this.buildCallback.run();
            }
        });
    }
}
