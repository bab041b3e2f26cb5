// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: no pathfinding, so it
// keeps no state.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    public PathNavigation(Mob mob) {
    }

    public void stop() {
    }

    /** Stand-in only: the mob's straight-line walk marks itself moving. */
    public void setMoving(boolean moving) {
    }
}
