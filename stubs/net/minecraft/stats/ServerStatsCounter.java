// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void setValue(Player player, Stat<?> stat, int value) { values.put(stat, value); }
    /**
     * The sum can overflow in this stub, unlike Minecraft, which caps it at Integer.MAX_VALUE.
     */
    public void increment(Player player, Stat<?> stat, int amount) { setValue(player, stat, getValue(stat) + amount); }
}
