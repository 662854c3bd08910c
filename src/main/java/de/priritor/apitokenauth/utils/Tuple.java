package de.priritor.apitokenauth.utils;

/**
 * Two values held together. Neither is checked for null.
 */
public final class Tuple<A, B> {

    private final A first;
    private final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
