// Stand-in for Minecraft's net.minecraft.commands.Commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    // The one vanilla command the mod types: summon <entity> <x> <y> <z> [nbt].
    public Commands() {
        // Only summon is registered, unlike vanilla's full command tree, and its coordinates are
        // plain doubles, so relative (~) and local (^) forms fail to parse.
        dispatcher.register(literal("summon").requires(source -> source.hasPermission(2))
                .then(argument("entity", StringArgumentType.word())
                        .then(argument("x", DoubleArgumentType.doubleArg())
                                .then(argument("y", DoubleArgumentType.doubleArg())
                                        .then(argument("z", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> summon(ctx, false))
                                                .then(argument("nbt", StringArgumentType.greedyString())
                                                        .executes(ctx -> summon(ctx, true))))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    // A leading slash is dropped; a syntax error is told to the source as a failure.
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            // Only syntax errors are caught; any other exception from a command reaches the
            // caller, whereas vanilla catches it and reports a failure to the source.
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    // The nbt is not applied; as in vanilla, only a summon without nbt finalizes the mob's spawn.
    private static int summon(CommandContext<CommandSourceStack> ctx, boolean withNbt) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "entity");
        EntityType<?> type = EntityType.byString(id)
                .orElseThrow(() -> new CommandSyntaxException("Unknown entity: " + id));
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null)
            throw new CommandSyntaxException("Unable to summon entity");
        entity.setPos(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"),
                DoubleArgumentType.getDouble(ctx, "z"));
        if (!withNbt && entity instanceof Mob mob)
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(entity.position())),
                    EntitySpawnReason.COMMAND, null);
        if (!level.addFreshEntity(entity))
            throw new CommandSyntaxException("Unable to summon entity due to duplicate UUIDs");
        // Vanilla names the entity through a translated component; this stub echoes the typed id.
        source.sendSuccess(() -> Component.literal("Summoned new " + id), true);
        return 1;
    }
}
