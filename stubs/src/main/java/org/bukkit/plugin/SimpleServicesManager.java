// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Providers by service, highest priority first. */
public class SimpleServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit fires a ServiceRegisterEvent here and a ServiceUnregisterEvent on each removal;
        // this stub fires neither.
        final List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        registered.sort(null);
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        final List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered != null) registered.removeIf(registration -> registration.getProvider() == provider);
    }

    @Override
    public synchronized void unregister(Object provider) {
        for (List<RegisteredServiceProvider<?>> registered : providers.values()) registered.removeIf(registration -> registration.getProvider() == provider);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> registered : providers.values()) registered.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public <T> T load(Class<T> service) {
        final RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        final List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }
}
