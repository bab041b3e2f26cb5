// Stand-in for Minecraft's net.minecraft.world.entity.Mob: navigation and home restriction (never leashed); its
// tick walks in a straight line toward the brain's WALK_TARGET (no pathfinding).
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Mob extends LivingEntity {
    /** Blocks per tick at speed modifier 1.0. */
    private static final double BASE_SPEED = 0.25D;

    private final PathNavigation navigation = new PathNavigation(this);
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;

    /**
     * Takes only a level; Minecraft's constructor also takes the EntityType.
     */
    public Mob(Level level) {
        super(level);
    }

    /**
     * The mob moves itself in tick; in Minecraft its brain behaviours and navigation move it.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            followWalkTarget();
        }
    }

    private void followWalkTarget() {
        Optional<WalkTarget> memory = getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (memory.isEmpty() || isPassenger()) {
            return;
        }
        WalkTarget target = memory.get();
        Vec3 goal = target.getTarget().currentPosition();
        double dx = goal.x - getX();
        double dy = goal.y - getY();
        double dz = goal.z - getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double closeEnough = Math.max(target.getCloseEnoughDist(), 0.5D);
        if (distance <= closeEnough) {
            getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            navigation.stop();
            return;
        }
        double step = Math.min(BASE_SPEED * Math.max(target.getSpeedModifier(), 0.1F), distance - closeEnough + 0.01D);
        setPos(getX() + dx / distance * step, getY() + dy / distance * step, getZ() + dz / distance * step);
        navigation.setMoving(true);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public void restrictTo(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public boolean hasRestriction() {
        return restrictRadius != -1.0F;
    }

    public BlockPos getRestrictCenter() {
        return restrictCenter;
    }

    public float getRestrictRadius() {
        return restrictRadius;
    }

    /**
     * Always false; Minecraft's reports whether a leash holder is attached.
     */
    public boolean isLeashed() {
        return false;
    }
}
