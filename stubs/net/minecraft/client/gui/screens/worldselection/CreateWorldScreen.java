// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/**
 * An empty screen, while Minecraft's builds its tabs and world options on init.
 */
public class CreateWorldScreen extends Screen {
}
