// Stand-in for Minecraft's net.minecraft.util.Mth.
package net.minecraft.util;

public class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double atan2(double y, double x) {
        // Exact in this stub, unlike Minecraft's table-based approximation, so angles can differ
        // slightly.
        return Math.atan2(y, x);
    }
}
