/*
 * Proxy over a native image cache whose entries are addressed by two strings, created by
 * Shoebox.NewImageCache or returned by Core.ImageCache(). Add and Get move byte arrays, GetPath
 * returns a string, RemoveAll takes one string and Clear none. With no fields, any two ImageCache
 * proxies compare equal and hash alike.
 */
package go.shoebox;

import go.Seq$Proxy;
import go.Seq$Ref;

import java.util.Arrays;

public final class Shoebox$ImageCache extends Seq$Proxy {
    private Shoebox$ImageCache(Seq$Ref ref) { super(ref); }

    public final native void Clear();

    public final native boolean Contains(String p0, String p1);

    public final native void Add(String p0, String p1, byte[] p2);

    public final native byte[] Get(String p0, String p1);

    public final native String GetPath(String p0, String p1);

    public final native void Remove(String p0, String p1);

    public final native void RemoveAll(String p0);

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof Shoebox$ImageCache)) {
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
        b.append("ImageCache").append("{");
        return b.append("}").toString();
    }
}
