// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;

public class LightTexture {
    // Block light 15 in the low half, sky light 15 in the high half (each shifted by 4).
    public static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

    public boolean lightLayerOn;

    public void turnOnLightLayer() {
        lightLayerOn = true;
    }

    public void turnOffLightLayer() {
        lightLayerOn = false;
    }
}
