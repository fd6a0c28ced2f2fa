// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final boolean silent;
    // What the source was told, shared by every copy made with the with* methods.
    public final List<Component> messages;
    public final List<Component> failures;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel) {
        this(server, level, position, permissionLevel, false, new ArrayList<>(), new ArrayList<>());
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel,
            boolean silent, List<Component> messages, List<Component> failures) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
        this.messages = messages;
        this.failures = failures;
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, position, permissionLevel, silent, messages, failures);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, level, position, permissionLevel, silent, messages, failures);
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(server, level, position, permissionLevel, silent, messages, failures);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, permissionLevel, true, messages, failures);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored, so nothing goes to operators or the log as in Minecraft, where
     * sending also needs the source to accept it.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (!silent)
            messages.add(message.get());
    }

    /**
     * Stored as given, while Minecraft shows failures styled red.
     */
    public void sendFailure(Component message) {
        if (!silent)
            failures.add(message);
    }
}
