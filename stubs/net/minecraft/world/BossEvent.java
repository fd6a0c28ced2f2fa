// Stand-in for Minecraft's net.minecraft.world.BossEvent.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public class BossEvent {
    private final Component name;
    private final BossBarColor color;
    private final BossBarOverlay overlay;
    protected float progress = 1.0F;

    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component getName() { return name; }
    public BossBarColor getColor() { return color; }
    public BossBarOverlay getOverlay() { return overlay; }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }

    /**
     * Only two of Minecraft's seven colors.
     */
    public enum BossBarColor {
        RED,
        PURPLE
    }

    public enum BossBarOverlay {
        NOTCHED_10
    }
}
