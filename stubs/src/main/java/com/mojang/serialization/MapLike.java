// Stand-in for DataFixerUpper's com.mojang.serialization.MapLike: read access to a map value.
package com.mojang.serialization;

import javax.annotation.Nullable;

public interface MapLike<T> {
    /** The value under the key, or null when it is absent (or an explicit null). */
    @Nullable
    T get(String key);
}
