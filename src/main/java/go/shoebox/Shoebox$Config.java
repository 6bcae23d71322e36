/*
 * Java side of a native configuration object: each getter and setter crosses into native code, and
 * equals, hashCode and toString read all three fields through those getters, so each of them costs
 * several native calls. Two proxies are equal when the root dir (compared null-safely), cache size
 * and tiny cache ratio all match.
 */
package go.shoebox;

import go.Seq$Proxy;
import go.Seq$Ref;

import java.util.Arrays;

public final class Shoebox$Config extends Seq$Proxy {
    private Shoebox$Config(Seq$Ref ref) { super(ref); }

    public final native String getRootDir();
    public final native void setRootDir(String v);

    public final native long getCacheSize();
    public final native void setCacheSize(long v);

    public final native float getTinyCacheRatio();
    public final native void setTinyCacheRatio(float v);

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof Shoebox$Config)) {
            return false;
        }
        Shoebox$Config that = (Shoebox$Config)o;
        String proxyRootDir = this.getRootDir();
        String thoseRootDir = that.getRootDir();
        boolean eqRootDir = (proxyRootDir == null) ? (thoseRootDir == null) : proxyRootDir.equals(thoseRootDir);
        return
               eqRootDir &&
               this.getCacheSize() == that.getCacheSize() &&
               this.getTinyCacheRatio() == that.getTinyCacheRatio();
    }

    @Override
    public final int hashCode() {
        // The long and the float are boxed into the array, so equal field values give equal
        // hashes.
        return Arrays.hashCode(new Object[] {getRootDir(),getCacheSize(),getTinyCacheRatio()});
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("RootDir:").append(getRootDir()).append(",");
	// Every field is followed by a comma, the last one too, e.g.
	// Config{RootDir:null,CacheSize:0,TinyCacheRatio:0.0,}.
	b.append("CacheSize:").append(getCacheSize()).append(",");
	b.append("TinyCacheRatio:").append(getTinyCacheRatio()).append(",");
        return b.append("}").toString();
    }
}
