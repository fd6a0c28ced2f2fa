// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Only Post is here, while NeoForge's Init also has Pre and a removeListener.
     */
    public abstract static class Init extends ScreenEvent {
        private final List<GuiEventListener> listenerList;

        protected Init(Screen screen, List<GuiEventListener> listenerList) {
            super(screen);
            this.listenerList = listenerList;
        }

        public void addListener(GuiEventListener listener) {
            listenerList.add(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listenerList) {
                super(screen, listenerList);
            }
        }
    }
}
