/*
 * Mod-bus setup hooks. The common-setup handler constructs an instance that is not kept, and the
 * client-setup handler, present only in the client distribution, does nothing.
 */
package net.mcreator.onenighttodie;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class DamageCreeper {

    /** Respons√°vel por inicializar a classe {@code DamageCreeper}. */
    @SubscribeEvent
    public static void init(FMLCommonSetupEvent event) {

        new DamageCreeper();
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void clientLoad(FMLClientSetupEvent event) {

    }

}
