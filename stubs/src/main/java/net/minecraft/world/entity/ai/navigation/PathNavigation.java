// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only whether it is moving.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private boolean moving;

    public PathNavigation(Mob mob) {
    }

    public void stop() {
        moving = false;
    }

    public boolean isDone() {
        return !moving;
    }

    /** Stand-in only: the mob's straight-line walk marks itself moving. */
    public void setMoving(boolean moving) {
        this.moving = moving;
    }
}
