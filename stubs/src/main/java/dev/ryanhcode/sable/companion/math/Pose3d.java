// Stand-in for Sable's Pose3d: world = orientation * (local - rotationPoint) + position.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
    }

    @Override
    public Vec3 transformPosition(Vec3 local) {
        Vector3d v = new Vector3d(local.x, local.y, local.z).sub(rotationPoint);
        orientation.transform(v).add(position);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 world) {
        Vector3d v = new Vector3d(world.x, world.y, world.z).sub(position);
        orientation.transformInverse(v).add(rotationPoint);
        return new Vec3(v.x, v.y, v.z);
    }
}
