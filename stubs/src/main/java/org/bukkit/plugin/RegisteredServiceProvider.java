// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() { return plugin; }

    public T getProvider() { return provider; }

    public ServicePriority getPriority() { return priority; }

    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.getPriority().compareTo(priority);
    }
}
