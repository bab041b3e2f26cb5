// Stand-in for Minecraft's net.minecraft.world.entity.Entity: an id, a UUID, a position and rotation in a
// level, and removal; tick() is overridable. No physics, no riding.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float yHeadRot;
    private boolean removed;

    /**
     * Takes only a level; Minecraft's constructor also takes the EntityType.
     */
    public Entity(Level level) {
        this.level = level;
    }

    /**
     * Empty here; in Minecraft tick runs baseTick.
     */
    public void tick() {
    }

    public Level level() {
        return level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 position) {
        return distanceToSqr(position.x, position.y, position.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes this entity from its level (posts the leave event there). */
    public void discard() {
        if (removed) {
            return;
        }
        removed = true;
        stopRiding();
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /** Stand-in only: marks the entity removed without telling the level (the level is unloading it). */
    public void setRemovedQuietly() {
        removed = true;
    }

    public boolean isPassenger() {
        return false;
    }

    public void stopRiding() {
    }

    public Component getName() {
        return getTypeName();
    }

    protected Component getTypeName() {
        // Uses the Java class's simple name; Minecraft uses the entity type's description.
        return Component.literal(getClass().getSimpleName());
    }

    /** Entities other than players ignore system messages. */
    public void sendSystemMessage(Component message) {
    }

    public boolean isSpectator() {
        return false;
    }
}
