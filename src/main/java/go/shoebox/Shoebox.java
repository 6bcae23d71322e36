/*
 * Static entry point to the native library: factories for config, core, disk cache and image cache
 * proxies, a debug switch, and constants naming four sizes. Loading the class runs Seq.touch and
 * then init, so the bridge is set up before any native method here is called.
 */
package go.shoebox;

import go.Seq;

public abstract class Shoebox {
    public static final String TinySize = "tiny";
    public static final String MediumSize = "medium";
    public static final String LargeSize = "large";
    public static final String XLargeSize = "xlarge";

    public static native Shoebox$Config NewConfig(String dir);

    public static native Shoebox$Core New(Shoebox$Config config);

    public static native void SetDebug(boolean isDebug);

    public static native Shoebox$DiskCache NewDiskCache(String dir,long size);
    public static native Shoebox$ImageCache NewImageCache(String dir,long size,float ratio);


    private static native void init();
    static {
        Seq.touch();
        init();
    }

    private Shoebox() {} // uninstantiable

    // calling this forces the static initializer to run
    public static void touch() {}

}
