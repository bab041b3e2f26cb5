// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: one level's SavedData by
// name, loaded through the factory's deserializer from <world>/data/<name>.dat when present, else created
// fresh; save() writes the dirty ones back.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) {
            return data;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = readSavedData(factory, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    @Nullable
    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.read(file);
            // The tag goes to the deserializer as read, without the DataFixer upgrade that
            // Minecraft applies when the factory names a fix type.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // A failed read throws here, while Minecraft logs the error and returns null, so its
            // computeIfAbsent goes on to create fresh data.
            throw new UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) {
                data.save(getDataFile(name), registries);
            }
        });
    }
}
