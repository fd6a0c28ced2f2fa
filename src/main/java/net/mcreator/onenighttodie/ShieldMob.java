package net.mcreator.onenighttodie;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "onenighttodie")
public class ShieldMob {
    // Список мобов, которые могут взять щит
    private static final Set<EntityType<?>> SHIELD_WIELDING_MOBS = Set.of(
            EntityType.ZOMBIE,
            EntityType.HUSK,
            EntityType.DROWNED, // Добавляем утопленников
            EntityType.PIGLIN,
            EntityType.ZOMBIFIED_PIGLIN
    );

    // Событие при спавне существа
    @SubscribeEvent
    public static void onMobSpawn(EntityJoinLevelEvent event) {
        // Every handler in this class does nothing unless ultra rules apply to the level.
        if (!MobsAbilities.usesUltraRules(event.getLevel())) {
            return;
        }
        // Checked for new spawns only. A mob loaded from disk keeps what it held in its offhand.
        if (!event.loadedFromDisk() && event.getEntity() instanceof Mob mob && SHIELD_WIELDING_MOBS.contains(mob.getType())) {
            RandomSource random = mob.getRandom(); // Используем RandomSource вместо java.util.Random

            if (random.nextFloat() < 0.2) { // 20% шанс
                // Ручная установка щита в offhand
                mob.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            }
        }
    }

    // Событие при атаке игрока по существу со щитом
    @SubscribeEvent
    public static void onPlayerAttackEntity(AttackEntityEvent event) {
        // Only player melee attacks fire this event; projectiles and other damage sources are
        // never blocked here.
        if (!MobsAbilities.usesUltraRules(event.getTarget().level())) {
            return;
        }
        if (event.getTarget() instanceof Mob mob) {
            ItemStack offHandItem = mob.getItemInHand(InteractionHand.OFF_HAND);

            // Any mob holding a shield in its offhand qualifies, not only types in the wield list.
            if (offHandItem.getItem() == Items.SHIELD) { // Проверяем, есть ли щит
                RandomSource random = mob.getRandom(); // Используем RandomSource

                if (random.nextFloat() < 0.15) { // 15% шанс заблокировать удар
                    // Cancelling the attack event means the whole attack is skipped, including
                    // knockback and weapon effects, not just the damage.
                    event.setCanceled(true); // Отменяем урон

                    // Дополнительно: звук блокировки
                    Level level = event.getTarget().level();
                    // The sound plays at the block under the mob, on the player sound channel.
                    BlockPos pos = event.getTarget().getOnPos();
                    level.playSound(null, pos, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
            }
        }
    }
}
