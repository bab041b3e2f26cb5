// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.EntityTracker: tracks an entity's position.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityTracker implements PositionTracker {
    private final Entity entity;

    /**
     * trackEyeHeight is ignored; Minecraft then adds eye height.
     */
    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
    }

    @Override
    public Vec3 currentPosition() {
        return entity.position();
    }
}
