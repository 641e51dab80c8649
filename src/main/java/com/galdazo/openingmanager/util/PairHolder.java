package com.galdazo.openingmanager.util;

/**
 * A pair whose two values can be replaced in place, unlike android.util.Pair.
 */
public class PairHolder<A, B> {
    public A first;
    public B second;

    public PairHolder(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
