// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level with its server, its
// saved-data storage and a tick that advances time and ticks every entity between EntityTickEvent.Pre/Post.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(false, dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, RegistryAccess.EMPTY);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return getEntities().get(uuid);
    }

    /** One level tick: time advances, then each entity still in the level ticks between Pre and Post. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : entitySnapshot()) {
            if (entity.isRemoved() || getEntity(entity.getId()) != entity) {
                continue;
            }
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                continue;
            }
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    /** Saves this level's data storage (server stop / save). */
    public void save() {
        dataStorage.save();
    }
}
