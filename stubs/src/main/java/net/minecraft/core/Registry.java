// Stand-in for Minecraft's net.minecraft.core.Registry: a two-way map between ids and values, with
// an optional default id (as the item registry's "minecraft:air").
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable
    private final ResourceLocation defaultId;
    @Nullable
    private final Runnable bootstrap;
    private boolean bootstrapped;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId,
                    @Nullable Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerValue(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public synchronized <V extends T> V registerValue(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    private void ensureBootstrapped() {
        if (!bootstrapped && bootstrap != null) {
            bootstrapped = true;
            bootstrap.run();
        }
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Returns the value, or the default value (or null without a default) when the id is unknown. */
    @Nullable
    public synchronized T get(@Nullable ResourceLocation id) {
        ensureBootstrapped();
        T value = id == null ? null : byId.get(id);
        if (value == null && defaultId != null) {
            value = byId.get(defaultId);
        }
        return value;
    }

    /** Returns the id of a value, or the default id (or null without a default) when it is unknown. */
    @Nullable
    public synchronized ResourceLocation getKey(T value) {
        ensureBootstrapped();
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public synchronized boolean containsKey(ResourceLocation id) {
        ensureBootstrapped();
        return byId.containsKey(id);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        ensureBootstrapped();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
