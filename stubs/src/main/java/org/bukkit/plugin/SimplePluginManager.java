// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/** Plugins by name, and events: each class's HandlerList found through its static getHandlerList. */
public class SimplePluginManager implements PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public SimplePluginManager(Server server) {
        this.server = server;
    }

    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    @Override
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) { return isPluginEnabled(getPlugin(name)); }

    @Override
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof org.bukkit.plugin.java.JavaPlugin)) return;
        try {
            ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof org.bukkit.plugin.java.JavaPlugin)) return;
        try {
            ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + (event.isAsynchronous()
                    ? " may only be triggered asynchronously." : " may only be triggered synchronously."));
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getName(), t);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, while Bukkit also takes
        // its public inherited handlers; handlers with the wrong signature are skipped silently,
        // where Bukkit logs them.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            final EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            registerEvent((Class<? extends Event>) method.getParameterTypes()[0], listener, handler.priority(), (owner, event) -> {
                try {
                    method.invoke(owner, event);
                } catch (Throwable t) {
                    throw new EventException(t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Subclasses without a list of their own share their parent's, so each call is checked.
        final EventExecutor filtered = (owner, called) -> {
            if (event.isInstance(called)) executor.execute(owner, called);
        };
        // No check that the plugin is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException for a disabled plugin.
        getEventListeners(event).register(new RegisteredListener(listener, filtered, priority, plugin, ignoreCancelled));
    }

    private static HandlerList getEventListeners(Class<?> type) {
        try {
            final Method method = type.getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (NoSuchMethodException e) {
            // The search can reach Event itself and fails with IllegalArgumentException, whereas
            // Bukkit stops below Event and throws IllegalPluginAccessException.
            if (type.getSuperclass() != null && Event.class.isAssignableFrom(type.getSuperclass())) return getEventListeners(type.getSuperclass());
            throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
