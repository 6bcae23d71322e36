/*
 * Proxy over a native error value that carries one key, with a settable key field and an Error()
 * message read from native code. Equality, hash and text all rest on the key alone: two errors
 * with equal keys, or with both keys null, are equal, and toString gives
 * KeyNotFoundError{Key:...,} with a trailing comma.
 */
package go.shoebox;

import go.Seq$Proxy;
import go.Seq$Ref;

import java.util.Arrays;

public final class Shoebox$KeyNotFoundError extends Seq$Proxy {
    private Shoebox$KeyNotFoundError(Seq$Ref ref) { super(ref); }

    public final native String getKey();
    public final native void setKey(String v);

    public final native String Error();

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof Shoebox$KeyNotFoundError)) {
            return false;
        }
        Shoebox$KeyNotFoundError that = (Shoebox$KeyNotFoundError)o;
        String prockey = this.getKey();
        String thatkey = that.getKey();
        boolean eqkey = (prockey == null) ? (thatkey == null) : prockey.equals(thatkey);
        return
               eqkey;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] {getKey()});
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("KeyNotFoundError").append("{");
        b.append("Key:").append(getKey()).append(",");
        return b.append("}").toString();
    }
}
