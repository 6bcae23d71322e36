package com.milelix.shoebox.cache;

/**
 * Holds three ints. Only first is public; second and third are package-visible and set only by the
 * constructor.
 */
public final class Triple {
    public int first;

    int second;

    int third;

    /**
     * Creates a triple of the given values.
     */
    public Triple(final int first, final int second, final int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
