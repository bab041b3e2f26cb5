/*
 * Builds and draws curved connection wires between two canvas points, and hit-tests the pointer
 * against them. `points` turns the endpoints into a sampled cubic Bezier whose handles bend
 * horizontally for forward wires and loop vertically for backward ones. `draw` turns that polyline
 * into a strip of quads, with the half-width scaled by the inverse of zoom. `nearPath` is a
 * separate hit test over a point list such as the one `points` returns. No state is shared between
 * calls.
 */
package com.daltedex.maid.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class CanvasWires {

    /**
     * Lower bound for the zoom divisor in the radius, so a zoom of zero or below cannot divide by
     * zero or flip the sign of the width.
     */
    private static final double MIN_ZOOM = 0.1D;

    private CanvasWires() {
    }

    static void draw(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color, double zoom) {
        List<double[]> path = points(x1, y1, x2, y2, zoom);
        if (path.size() < 2) {
            return;
        }

        // The half-width is 0.4 + 0.45 * zoom, clamped to [0.45, 1.25], then divided by zoom; zoom
        // 1 gives 0.85, while zoom 2 gives 1.3 clamped to 1.25, then divided by 2 to give 0.625.
        double radius = Math.max(0.45D, Math.min(1.25D, 0.4D + zoom * 0.45D)) / Math.max(MIN_ZOOM, zoom);
        Matrix4f pose = graphics.pose().last().pose();
        VertexConsumer vertices = graphics.bufferSource().getBuffer(RenderType.guiOverlay());
        // Each row holds the offset direction for one sample; rows skipped below stay at zero,
        // which collapses the strip to a line at that point.
        double[][] normals = new double[path.size()][2];
        for (int i = 0; i < path.size(); i++) {
            double[] point = path.get(i);
            // Neighbour indices are clamped, so the first and last points use a one-sided
            // difference and interior points a central one.
            double[] previous = path.get(Math.max(0, i - 1));
            double[] next = path.get(Math.min(path.size() - 1, i + 1));
            double dx = next[0] - previous[0];
            double dy = next[1] - previous[1];
            double length = Math.hypot(dx, dy);
            // Coincident neighbours give no usable direction, so the zero normal is kept.
            if (length < 0.000001D) {
                continue;
            }
            // Rotating the direction (dx, dy) by a quarter turn gives the unit normal (dy, -dx).
            normals[i][0] = dy / length;
            normals[i][1] = -dx / length;
            // Endpoints keep the plain perpendicular so the wire ends square to its final
            // direction.
            if (i == 0 || i == path.size() - 1) {
                continue;
            }

            // Interior points use a clamped miter so the strip keeps its width around bends.
            double[] inPoint = path.get(i - 1);
            double[] outPoint = path.get(i + 1);
            double inLength = Math.hypot(point[0] - inPoint[0], point[1] - inPoint[1]);
            double outLength = Math.hypot(outPoint[0] - point[0], outPoint[1] - point[1]);
            if (inLength <= 0.000001D || outLength <= 0.000001D) {
                continue;
            }
            double inX = (point[1] - inPoint[1]) / inLength;
            double inY = -(point[0] - inPoint[0]) / inLength;
            double outX = (outPoint[1] - point[1]) / outLength;
            double outY = -(outPoint[0] - point[0]) / outLength;
            double miterX = inX + outX;
            double miterY = inY + outY;
            double miterLength = Math.hypot(miterX, miterY);
            if (miterLength <= 0.000001D) {
                continue;
            }
            miterX /= miterLength;
            miterY /= miterLength;
            // The scale is 1 / cos of half the bend, capped at 2; for a right-angle turn the
            // denominator is about 0.707, giving a scale of about 1.414, and bends sharper than
            // 120 degrees hit the cap.
            double denominator = Math.abs(miterX * outX + miterY * outY);
            double miterScale = Math.min(2.0D, 1.0D / Math.max(0.5D, denominator));
            normals[i][0] = miterX * miterScale;
            normals[i][1] = miterY * miterScale;
        }

        // Each consecutive pair of samples emits four vertices; adjacent quads share the normal at
        // their common point, so they meet without gaps.
        for (int i = 1; i < path.size(); i++) {
            double[] start = path.get(i - 1);
            double[] end = path.get(i);
            double[] startNormal = normals[i - 1];
            double[] endNormal = normals[i];

            // The vertex order runs start-left, start-right, end-right, end-left, so the four
            // corners go around the quad instead of crossing it.
            addWireVertex(vertices, pose, start[0] + startNormal[0] * radius, start[1] + startNormal[1] * radius, color);
            addWireVertex(vertices, pose, start[0] - startNormal[0] * radius, start[1] - startNormal[1] * radius, color);
            addWireVertex(vertices, pose, end[0] - endNormal[0] * radius, end[1] - endNormal[1] * radius, color);
            addWireVertex(vertices, pose, end[0] + endNormal[0] * radius, end[1] + endNormal[1] * radius, color);
        }
    }

    /**
     * Coordinates are narrowed to float and sent through the current pose matrix at depth 0.
     */
    private static void addWireVertex(VertexConsumer vertices, Matrix4f pose, double x, double y, int color) {
        vertices.addVertex(pose, (float) x, (float) y, 0.0F).setColor(color);
    }

    /**
     * Returns segments + 1 samples of the cubic curve from (x1, y1) to (x2, y2); with at least 16
     * segments, that is always at least 17 points.
     */
    static List<double[]> points(double x1, double y1, double x2, double y2, double zoom) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double absX = Math.abs(dx);
        double absY = Math.abs(dy);
        double controlX1;
        double controlY1;
        double controlX2;
        double controlY2;

        if (dx >= 0.0D) {
            // For a wire from (0, 0) to (200, 50), the handle is max(20, min(170, 100 + 5)) = 105,
            // and the second cap of 100 + 48 leaves it at 105.
            double handle = Math.max(20.0D, Math.min(170.0D, absX * 0.5D + absY * 0.1D));
            handle = Math.min(handle, absX * 0.5D + 48.0D);
            controlX1 = x1 + handle;
            controlY1 = y1;
            controlX2 = x2 - handle;
            controlY2 = y2;
        } else {
            // Backwards wires loop out vertically so they don't fold over themselves.
            double handle = Math.max(36.0D, Math.min(170.0D, absX * 0.3D + absY * 0.2D + 24.0D));
            // The controls go up (negative y) when the target is level or below, and down
            // otherwise; for dx = -100 and dy = 0, the handle is 54 and both controls sit 54 above
            // their endpoints.
            double verticalSide = dy >= 0.0D ? -1.0D : 1.0D;
            controlX1 = x1 + handle;
            controlY1 = y1 + verticalSide * handle;
            controlX2 = x2 - handle;
            controlY2 = y2 + verticalSide * handle;
        }

        // The control polygon is at least as long as the curve, so it gives a cheap upper bound
        // for choosing the sample density.
        double length = Math.hypot(controlX1 - x1, controlY1 - y1)
                + Math.hypot(controlX2 - controlX1, controlY2 - controlY1)
                + Math.hypot(x2 - controlX2, y2 - controlY2);
        // About one segment per two on-screen units, clamped to 16..320; a polygon length of 300
        // at zoom 1 gives 150 segments.
        int segments = Math.max(16, Math.min(320, (int) Math.ceil(length * zoom / 2.0D)));
        List<double[]> points = new ArrayList<>(segments + 1);

        // Sample the cubic Bezier curve.
        for (int i = 0; i <= segments; i++) {
            // Because t runs from 0 to segments / segments, the first and last samples equal the
            // endpoints exactly.
            double t = (double) i / segments;
            double inverse = 1.0D - t;
            double px = inverse * inverse * inverse * x1
                    + 3.0D * inverse * inverse * t * controlX1
                    + 3.0D * inverse * t * t * controlX2
                    + t * t * t * x2;
            double py = inverse * inverse * inverse * y1
                    + 3.0D * inverse * inverse * t * controlY1
                    + 3.0D * inverse * t * t * controlY2
                    + t * t * t * y2;
            points.add(new double[]{px, py});
        }
        return points;
    }

    /**
     * True as soon as any segment lies within radius of (x, y); a list with fewer than two points
     * is never hit.
     */
    static boolean nearPath(double x, double y, List<double[]> points, double radius) {
        for (int i = 1; i < points.size(); i++) {
            double[] start = points.get(i - 1);
            double[] end = points.get(i);
            double dx = end[0] - start[0];
            double dy = end[1] - start[1];
            double lengthSquared = dx * dx + dy * dy;
            // The projection of the pointer onto the segment is clamped to [0, 1], so distances
            // past either end are measured to that endpoint; a zero-length segment uses its start.
            double t = lengthSquared == 0.0D
                    ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, ((x - start[0]) * dx + (y - start[1]) * dy) / lengthSquared));
            double nearestX = start[0] + t * dx;
            double nearestY = start[1] + t * dy;
            if (Math.hypot(x - nearestX, y - nearestY) <= radius) {
                return true;
            }
        }
        return false;
    }
}
