// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BehaviorUtils: sets walk and look memories.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;

public final class BehaviorUtils {
    private BehaviorUtils() {
    }

    public static void setWalkAndLookTargetMemories(LivingEntity entity, Entity target, float speed, int closeEnough) {
        setWalkAndLookTargetMemories(entity, new EntityTracker(target, true), speed, closeEnough);
    }

    public static void setWalkAndLookTargetMemories(LivingEntity entity, BlockPos target, float speed, int closeEnough) {
        setWalkAndLookTargetMemories(entity, new BlockPosTracker(target), speed, closeEnough);
    }

    public static void setWalkAndLookTargetMemories(LivingEntity entity, PositionTracker target, float speed,
            int closeEnough) {
        entity.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, target);
        entity.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, speed, closeEnough));
    }
}
