/*
 * Proxy over a native core object whose only operation, ImageCache(), returns the image cache
 * behind it. It has no fields to compare, so any two Core proxies are equal and share one hash
 * code.
 */
package go.shoebox;

import go.Seq$Proxy;
import go.Seq$Ref;

import java.util.Arrays;

public final class Shoebox$Core extends Seq$Proxy {
    private Shoebox$Core(Seq$Ref ref) { super(ref); }

    public final native Shoebox$ImageCache ImageCache();

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof Shoebox$Core)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Core").append("{");
        return b.append("}").toString();
    }
}
