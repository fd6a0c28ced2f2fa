// Stand-in for Minecraft's net.minecraft.client.Minecraft.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

// The client: fed by the host (login, dimension change, disconnect) and ticked/rendered by it.
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public boolean paused;
    public boolean fancyGraphics = true;
    // The GUI-scaled window size screens are laid out in (854x480 at scale 2).
    public int guiWidth = 427;
    public int guiHeight = 240;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public static boolean useFancyGraphics() {
        return INSTANCE.fancyGraphics;
    }

    public boolean isPaused() {
        return paused;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    // Shows a screen and runs its init (which posts ScreenEvent.Init.Post).
    public void setScreen(Screen screen) {
        // The old screen is not removed and no ScreenEvent.Opening is posted, unlike Minecraft.
        this.screen = screen;
        if (screen != null)
            screen.init(this, guiWidth, guiHeight);
    }

    // Joining a world: the client level is set up and the local player created in it.
    public LocalPlayer login(ClientLevel level, String name) {
        setLevel(level);
        player = new LocalPlayer(level, name);
        return player;
    }

    // Switches the client level (login, change of dimension, respawn); the old one unloads.
    public void setLevel(ClientLevel level) {
        if (this.level != null)
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(this.level));
        this.level = level;
        if (level == null)
            return;
        level.syncTime();
        if (player != null)
            player.setLevel(level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    public void tick() {
        if (level != null && !paused)
            level.syncTime();
        // Only Post is posted; NeoForge also posts ClientTickEvent.Pre.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void disconnect() {
        if (player != null)
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setLevel(null);
        player = null;
        screen = null;
    }
}
