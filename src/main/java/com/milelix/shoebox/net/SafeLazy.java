/*
 * Uses double-checked locking. The volatile value is read without a lock, and only after a null
 * read does a thread lock and read it again, so the creator runs at most once. The creator is then
 * dropped, so inputs passed to later calls are ignored.
 */
package com.milelix.shoebox.net;

/**
 * Lazily creates a value from the first input passed to {@link #getValue} and caches it.
 */

public class SafeLazy<T,A> {

    private volatile T value;
    public T getValue(A input) {
        T _v = value;
        if (_v != null) {
            return _v;
        }

        synchronized (this) {
            _v = value;
            if (_v == null) {
                kotlin.jvm.functions.Function1<? super A, ? extends T> creator = this.creator;
                if (creator == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                }

                value = _v = creator.invoke(input);
                // If the creator returned null, value stays null, and the next call finds the
                // creator cleared and throws.
                creator = null;
                this.creator = creator;
            }
        }
        return _v;
    }

    private kotlin.jvm.functions.Function1<? super A, ? extends T> creator;

    public SafeLazy(kotlin.jvm.functions.Function1<? super A, ? extends T> creator) {
        super();
        this.creator = creator;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(creator, "creator");
    }
}
