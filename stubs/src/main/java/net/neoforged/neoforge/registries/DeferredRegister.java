// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: entries named under a namespace,
// created from their suppliers, bound to their holders and put in the matching built-in registry when
// RegisterEvent is posted on the mod bus.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean registeredOnBus;
    private boolean resolved;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        if (resolved) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        // NeoForge's register throws on a name already registered here; this stub adds a duplicate
        // as a second entry.
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    public void register(IEventBus bus) {
        if (registeredOnBus) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        registeredOnBus = true;
        bus.addListener(RegisterEvent.class, event -> resolve());
    }

    private void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        entries.forEach(Entry::bind);
        Registry<T> registry = builtInRegistry();
        if (registry != null) {
            entries.forEach(entry -> Registry.register(registry, entry.holder().getId(), entry.holder().get()));
        }
    }

    @SuppressWarnings("unchecked")
    private Registry<T> builtInRegistry() {
        // Only these three registries get entries; for any other key the holders are bound and
        // nothing is registered, while NeoForge registers into whichever registry the key names.
        for (Registry<?> registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.MENU)) {
            if (registry.key().equals(registryKey)) {
                return (Registry<T>) registry;
            }
        }
        return null;
    }

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Supplier<? extends I> factory) {
        void bind() {
            holder.bind(factory.get());
        }
    }
}
