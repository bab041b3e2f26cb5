// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.PositionTracker: a position to walk or look at.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.phys.Vec3;

public interface PositionTracker {
    Vec3 currentPosition();
}
