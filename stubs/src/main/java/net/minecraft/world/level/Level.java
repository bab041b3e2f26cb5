// Stand-in for Minecraft's net.minecraft.world.level.Level: a side flag, a dimension key, game and day time,
// air at every position and the entities in it (join/leave post NeoForge's events); its registry view is
// RegistryAccess.EMPTY, as the stand-in registries are static.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Concrete and built from a side flag alone, while the game's Level is abstract and built as a
 * ServerLevel or ClientLevel.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final EntityGetter entityGetter = new EntityGetter();
    protected long gameTime;
    protected long dayTime;

    public Level(boolean clientSide) {
        this(clientSide, OVERWORLD);
    }

    public Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.clientSide = clientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Nullable
    public MinecraftServer getServer() {
        // Always null, even on the server side, where a game level returns its server.
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public BlockState getBlockState(BlockPos pos) {
        // Always air, whatever the position, unlike a game level, which reads the loaded chunk.
        return Blocks.AIR.defaultBlockState();
    }

    /** Adds the entity and posts EntityJoinLevelEvent; a cancelled join leaves it out. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesById.containsKey(entity.getId())) {
            return false;
        }
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            forget(entity);
            return false;
        }
        return true;
    }

    /** Takes the entity out and posts EntityLeaveLevelEvent (called by Entity.discard and on unload). */
    public void removeEntity(Entity entity) {
        if (forget(entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    private boolean forget(Entity entity) {
        boolean present = entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
        return present;
    }

    @Nullable
    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    public LevelEntityGetter<Entity> getEntities() {
        return entityGetter;
    }

    /** A snapshot of the entities now in this level, in the order they joined. */
    public List<Entity> entitySnapshot() {
        return new ArrayList<>(entitiesById.values());
    }

    private final class EntityGetter implements LevelEntityGetter<Entity> {
        @Nullable
        @Override
        public Entity get(UUID uuid) {
            return entitiesByUuid.get(uuid);
        }

        @Override
        public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB bounds,
                AbortableIterationConsumer<U> consumer) {
            for (Entity entity : entitySnapshot()) {
                U matched = test.tryCast(entity);
                if (matched != null && bounds.contains(entity.position())
                        && consumer.accept(matched).shouldAbort()) {
                    return;
                }
            }
        }
    }
}
