/*
 * Orders String arrays by the integer held at index 1.
 */
package com.game.login;

import java.util.Comparator;

/**
 * 排序
 */
final class PairSecondComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        String firstPair[] = (String[]) first;
        String secondPair[] = (String[]) second;
        // Parsing makes the order numeric: "9" sorts before "10", the reverse of string order.
        // Text that is not a number throws NumberFormatException.
        return Integer.valueOf(firstPair[1]).compareTo(Integer.valueOf(secondPair[1]));
    }

    final SpellBar owner;

    PairSecondComparator(SpellBar bar) {
        owner = bar;
    }
}
