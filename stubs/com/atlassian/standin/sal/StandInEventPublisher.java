/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in host: the event publisher. {@link #publish} calls, on the publishing thread, every public
 * {@link EventListener} method of every registered listener whose one parameter takes the event. A listener
 * may unregister itself while it handles an event. A failing listener is logged and the others still run.
 */
public class StandInEventPublisher implements EventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(StandInEventPublisher.class);

    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void publish(Object event) {
        Objects.requireNonNull(event, "event");
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.trySetAccessible();
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        logger.error("Listener {} failed on event {}", listener, event, e.getCause());
                    } catch (IllegalAccessException e) {
                        logger.error("Listener method {} cannot be called", method, e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
