/*
 * Stops creeper explosions from hurting mobs. On each detonation it tries to find the exploding
 * entity, first through a list of getter names called by reflection and then by looking for any
 * creeper near the blast centre. If that entity is a Creeper, every living non-player entity is
 * taken off the affected list, so players and non-living entities are still affected.
 */
package net.mcreator.onenighttodie;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
class DamageCreeperGameEvents {
	@SubscribeEvent
	public static void serverLoad(ServerStartingEvent event) {

	}

	@SubscribeEvent
	public static void onExplosionDetonate(ExplosionEvent.Detonate event) {

        // Vamos tentar identificar o explodente
	    Entity exploder = null;
	    try {
	        ServerExplosion explosion = event.getExplosion();

	        // Tenta diferentes m√©todos para pegar o explosivo
            Class<? extends ServerExplosion> explosionClass = explosion.getClass();

	        // Names are tried in order, and the first one that exists as a public method and
	        // returns an Entity wins. A missing method or a failed call throws an exception, which
	        // is caught and skipped.
	        String[] methodNames = {"getSourceMob", "getSource", "getExploder", "getDirectSourceEntity"};
	        for (String methodName : methodNames) {
	            try {
	                Method method = explosionClass.getMethod(methodName);
	                Object result = method.invoke(explosion);
	                if (result instanceof Entity entity) {
	                    exploder = entity;
	                    break;
	                }
	            } catch (Exception e) {
	                // Continua tentando outros m√©todos
	            }
	        }

	        if (exploder == null) {
	            Vec3 pos = explosion.center();
	            Level level = event.getLevel();
	            // The fallback box spans 3 blocks each way from the centre, and the first creeper
	            // listed is used, which is not necessarily the nearest.
	            List<Creeper> nearbyCreepers = level.getEntitiesOfClass(Creeper.class, new AABB(pos.x - 3, pos.y - 3, pos.z - 3, pos.x + 3, pos.y + 3, pos.z + 3));
	            if (!nearbyCreepers.isEmpty()) {
	                exploder = nearbyCreepers.get(0);
	            }
	        }

	    } catch (Exception e) {
	        // Any failure in the lookup leaves the explosion unchanged.
	        return;
	    }

	    // Se for explos√£o de Creeper, remove dano a mobs
	    if (exploder instanceof Creeper) {
	        event.getAffectedEntities()
	            .removeIf(entity -> entity instanceof LivingEntity && !(entity instanceof Player));
	    }

	}
}
