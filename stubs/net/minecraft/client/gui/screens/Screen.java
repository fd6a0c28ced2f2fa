// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen {
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen() {
    }

    // Sizes the screen, clears its widgets, then lets mods add theirs (ScreenEvent.Init.Post).
    public final void init(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        // No Init.Pre event or subclass init() runs here, unlike Minecraft's Screen.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children));
    }

    public List<GuiEventListener> children() {
        return children;
    }
}
