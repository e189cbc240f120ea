package com.fentevik.carservice.bus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fentevik.carservice.event.Event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus. Subscribers declare public methods {@code onEventRunningThread(X)}
 * (services registered through {@link #registerService}: {@code onEvent(X)}); a method gets every
 * posted object that is an instance of X. {@link #post} queues each delivery on the Looper of the
 * thread that registered the subscriber (the main Looper where that thread has none);
 * {@link #dispatch} delivers at once on the caller's thread.
 */
public final class EventBus {

    private static final String TAG = "EventBus";
    private static final String HANDLER_NAME = "onEventRunningThread";
    private static final String SERVICE_HANDLER_NAME = "onEvent";

    private static final EventBus INSTANCE = new EventBus();

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    /** Latest sticky event per (class, action); guarded by itself. */
    private final Map<List<Object>, Object> stickyEvents = new LinkedHashMap<>();
    private final Map<String, List<Method>> handlerCache = new ConcurrentHashMap<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        register(subscriber, HANDLER_NAME);
    }

    public void registerService(Object service) {
        register(service, SERVICE_HANDLER_NAME);
    }

    public void unregisterService(Object service) {
        unregister(service);
    }

    public boolean isRegistered(Object subscriber) {
        return find(subscriber) != null;
    }

    public synchronized void unregister(Object subscriber) {
        Subscriber s = find(subscriber);
        if (s != null) {
            // Deliveries already queued check this flag when they run.
            s.active = false;
            subscribers.remove(s);
        }
    }

    /** Queues the event for every matching handler and returns at once. */
    public void post(Object event) {
        if (event == null) {
            return;
        }
        for (Subscriber s : subscribers) {
            enqueue(s, event);
        }
    }

    /** Like {@link #post}, and keeps the event for subscribers that register later. */
    public void postSticky(Object event) {
        if (event == null) {
            return;
        }
        String action = event instanceof Event ? ((Event) event).getAction() : null;
        synchronized (stickyEvents) {
            stickyEvents.put(Arrays.<Object>asList(event.getClass(), action), event);
        }
        post(event);
    }

    /** Delivers the event to every matching handler now, on the caller's thread. */
    public void dispatch(Object event) {
        if (event == null) {
            return;
        }
        for (Subscriber s : subscribers) {
            deliver(s, s.handlersFor(event.getClass()), event);
        }
    }

    private synchronized void register(Object subscriber, String methodName) {
        if (subscriber == null || isRegistered(subscriber)) {
            return;
        }
        Looper looper = Looper.myLooper();
        Subscriber s = new Subscriber(subscriber, findHandlers(subscriber.getClass(), methodName),
                new Handler(looper != null ? looper : Looper.getMainLooper()));
        subscribers.add(s);
        List<Object> sticky;
        synchronized (stickyEvents) {
            sticky = new ArrayList<>(stickyEvents.values());
        }
        for (Object event : sticky) {
            enqueue(s, event);
        }
    }

    private Subscriber find(Object subscriber) {
        for (Subscriber s : subscribers) {
            if (s.target == subscriber) {
                return s;
            }
        }
        return null;
    }

    private List<Method> findHandlers(Class<?> cls, String methodName) {
        String key = cls.getName() + '#' + methodName;
        List<Method> handlers = handlerCache.get(key);
        if (handlers == null) {
            handlers = new ArrayList<>();
            // getMethods() includes the public methods inherited from superclasses.
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == 1 && !m.isBridge()) {
                    m.setAccessible(true); // public methods of non-public classes
                    handlers.add(m);
                }
            }
            handlerCache.put(key, handlers);
        }
        return handlers;
    }

    private void enqueue(final Subscriber s, final Object event) {
        final List<Method> handlers = s.handlersFor(event.getClass());
        if (!handlers.isEmpty()) {
            s.handler.post(() -> deliver(s, handlers, event));
        }
    }

    private void deliver(Subscriber s, List<Method> handlers, Object event) {
        for (Method m : handlers) {
            if (!s.active) {
                return;
            }
            try {
                m.invoke(s.target, event);
            } catch (InvocationTargetException e) {
                // One faulty handler must not stop the others nor kill the looper thread.
                Log.e(TAG, "Handler " + m + " failed on " + event, e.getCause());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Cannot call handler " + m, e);
            }
        }
    }

    private static final class Subscriber {
        final Object target;
        final List<Method> handlers;
        final Handler handler;
        volatile boolean active = true;

        Subscriber(Object target, List<Method> handlers, Handler handler) {
            this.target = target;
            this.handlers = handlers;
            this.handler = handler;
        }

        List<Method> handlersFor(Class<?> eventClass) {
            List<Method> matching = new ArrayList<>(1);
            for (Method m : handlers) {
                if (m.getParameterTypes()[0].isAssignableFrom(eventClass)) {
                    matching.add(m);
                }
            }
            return matching;
        }
    }
}
