/*
 * Holds a named value with an order index, which OrderComparator uses for sorting.
 */
package com.game.login;

final class SortEntry {
    public SortEntry(MarriageManager ref, String name, String value, int index) {
        this.owner = ref;
        this.name = name;
        this.value = value;
        this.order = index;
    }

    final MarriageManager owner;
    String name;
    private String value;
    int order;
}
