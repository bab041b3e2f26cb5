// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BlockPosTracker: tracks a block's centre.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos;
    }

    @Override
    public Vec3 currentPosition() {
        // Y is not centred; Minecraft adds 0.5 to Y too.
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }
}
