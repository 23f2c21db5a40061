package com.veldavik.mobile.utils;

/**
 * A zone cash amount offered in a spinner: its label (e.g. "$10.00" or "Off") and its value in
 * cents.
 */
public class PRechargeOption {

    private final String label;
    private final int valueInCents;

    /**
     * The label is only shown. The cents value is what a selection stands for.
     */
    public PRechargeOption(String label, int valueInCents) {
        this.label = label;
        this.valueInCents = valueInCents;
    }

    public int getValueInCents() {
        return valueInCents;
    }

    /** The label; spinners show items through toString. */
    @Override
    public String toString() {
        return label;
    }
}
