/*
 * A PhotoSet that wraps a Gallery in source2 and always reports itself as an album.
 */
package com.milelix.shoebox.cache;

public final class SectionItem extends PhotoSet {
    public Gallery source2;

    SectionItem(Gallery source) {
        this.source2 = source;
    }

    @Override
    public final boolean isAlbum() {
        return true;
    }
}
