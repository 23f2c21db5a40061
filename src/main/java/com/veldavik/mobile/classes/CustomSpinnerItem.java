package com.veldavik.mobile.classes;

/**
 * A spinner entry that shows a name and carries a value, for example a label and the id it
 * stands for. A null value is allowed (a hint item).
 */
public class CustomSpinnerItem<N, V> {

    private final N name;
    private final V value;

    /**
     * Neither argument is checked; a null name shows as "null".
     */
    public CustomSpinnerItem(N name, V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public V getValue() {
        return value;
    }

    /**
     * Adapters without a text callback show the name.
     */
    @Override
    public String toString() {
        // String.valueOf keeps a null name from throwing here.
        return String.valueOf(name);
    }
}
