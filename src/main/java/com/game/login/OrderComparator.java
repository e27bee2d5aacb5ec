/*
 * Orders SortEntry objects by ascending order value; any other argument type makes the cast throw
 * ClassCastException.
 */
package com.game.login;

import java.util.Comparator;

final class OrderComparator implements Comparator {
    OrderComparator(MarriageManager ref) {
        this.owner = ref;
    }

    public int compare(Object o1, Object o2) {
        int n1 = ((SortEntry) o1).order;
        int n2 = ((SortEntry) o2).order;
        return new Integer(n1).compareTo(n2);
    }

    final MarriageManager owner;
}
