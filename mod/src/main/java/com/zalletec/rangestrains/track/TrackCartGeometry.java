package com.zalletec.rangestrains.track;

import net.minecraft.world.phys.Vec3;

/** Converts the rail spline coordinate to the entity position used by vanilla minecart renderers. */
public final class TrackCartGeometry {
    public static final double RAIL_SURFACE_IN_BLOCK = 0.1D;
    public static final double VANILLA_CART_ORIGIN_IN_BLOCK = 0.0625D;

    /** Lower the entity from its surface-seated rail point into the renderer/collision origin. */
    public static final double CART_Y_OFFSET =
            VANILLA_CART_ORIGIN_IN_BLOCK - RAIL_SURFACE_IN_BLOCK;

    private TrackCartGeometry() {
    }

    /**
     * The offset is 0.0625 - 0.1 = -0.0375, so a spline point at y 64.1 gives a cart origin at
     * 64.0625; splinePoint is the exact inverse.
     */
    public static Vec3 cartOrigin(Vec3 splinePoint) {
        return splinePoint.add(0.0D, CART_Y_OFFSET, 0.0D);
    }

    public static Vec3 splinePoint(Vec3 cartOrigin) {
        return cartOrigin.add(0.0D, -CART_Y_OFFSET, 0.0D);
    }
}
