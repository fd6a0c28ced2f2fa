// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    // The game bus: refuses mod-bus events; posts are dropped until the loader starts it.
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .startShutdown()
            .checkTypesOnDispatch()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType))
                    throw new IllegalArgumentException(
                            "IModBusEvent events are not allowed on the common NeoForge bus! Use a mod bus instead.");
            })
            .build();
}
