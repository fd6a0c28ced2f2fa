// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    private Camera setupCamera() {
        if (minecraft.player != null)
            mainCamera.setup(minecraft.player);
        return mainCamera;
    }

    // One level frame: posts RenderLevelStageEvent for each stage in order.
    public void renderLevel(float partialTick) {
        Camera camera = setupCamera();
        DeltaTracker deltaTracker = runsNormally -> partialTick;
        // Only three stages are posted; NeoForge also has stages for blocks, entities and
        // particles between them.
        for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {RenderLevelStageEvent.Stage.AFTER_SKY,
                RenderLevelStageEvent.Stage.AFTER_WEATHER, RenderLevelStageEvent.Stage.AFTER_LEVEL})
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, deltaTracker));
    }

    // The fog colour {red, green, blue}: the given sky colour as the ComputeFogColor listeners leave it.
    public float[] computeFogColor(float partialTick, float red, float green, float blue) {
        ViewportEvent.ComputeFogColor event = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeFogColor(setupCamera(), partialTick, red, green, blue));
        return new float[] {event.getRed(), event.getGreen(), event.getBlue()};
    }

    // The fog distances {near, far}: the given ones, or a RenderFog listener's when it cancels the event.
    public float[] setupFog(float partialTick, float nearPlaneDistance, float farPlaneDistance) {
        ViewportEvent.RenderFog event = NeoForge.EVENT_BUS.post(
                new ViewportEvent.RenderFog(setupCamera(), partialTick, nearPlaneDistance, farPlaneDistance));
        return event.isCanceled() ? new float[] {event.getNearPlaneDistance(), event.getFarPlaneDistance()}
                : new float[] {nearPlaneDistance, farPlaneDistance};
    }
}
