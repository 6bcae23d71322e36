/*
 * Proxy over a native disk cache keyed by strings, created by Shoebox.NewDiskCache with a
 * directory and a size. Every operation, from Add and Get of byte arrays to the size queries and
 * removals, is a native call. With no fields, any two DiskCache proxies compare equal and hash
 * alike.
 */
package go.shoebox;

import go.Seq$Proxy;
import go.Seq$Ref;

import java.util.Arrays;

public final class Shoebox$DiskCache extends Seq$Proxy {
    private Shoebox$DiskCache(Seq$Ref ref) { super(ref); }

    public final native boolean Contains(String p0);

    public final native long MaxSize();

    public final native long Size();

    public final native void Add(String p0, byte[] p1);

    public final native String GetPath(String p0);

    public final native byte[] Get(String p0);

    public final native void Remove(String p0);

    public final native void RemoveAll();

    public final native void RemoveOldest();

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof Shoebox$DiskCache)) {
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
        b.append("DiskCache").append("{");
        return b.append("}").toString();
    }
}
