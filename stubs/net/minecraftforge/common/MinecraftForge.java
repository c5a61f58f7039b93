// Stand-in for Forge's MinecraftForge: holds the game's event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus();

    private static final class EventBus implements IEventBus {
        private final Set<Object> registered = new HashSet<>();
        private final List<Method> listeners = new ArrayList<>();

        @Override
        public void register(Object target) {
            // Only classes are registered here: their static @SubscribeEvent methods listen, once per class.
            if (!registered.add(target)) {
                return;
            }
            for (Method method : ((Class<?>) target).getDeclaredMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    listeners.add(method);
                }
            }
        }

        @Override
        public boolean post(Event event) {
            // Listeners run in registration order; Forge's bus orders them by EventPriority.
            for (Method method : listeners) {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(null, event);
                    } catch (ReflectiveOperationException e) {
                        // Wraps a listener's exception; Forge's bus rethrows the original.
                        throw new IllegalStateException(e);
                    }
                }
            }
            return event.isCanceled();
        }
    }
}
