/*
 * Bukkit event listener that tracks its own registration in a Status object, so register and
 * unregister each take effect only when the flag is in the opposite state. Registering without a
 * plugin uses the plugin that loaded this interface's class.
 */
package com.obrarix.libs.common;

import lombok.AccessLevel;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public interface CustomListener extends Listener, Registrable {
    /**
     * Must return the same Status each call, or the registration flag will not persist between
     * calls.
     */
    @NotNull Status getStatus();

    @Override
    default boolean isRegistered() {
        return getStatus().registered;
    }

    default boolean register(Plugin plugin) {
        // Already registered, or no plugin given: returns false without touching the plugin
        // manager.
        if (getStatus().registered || plugin == null)
            return false;

        Bukkit.getPluginManager().registerEvents(this, plugin);
        getStatus().setRegistered(true);
        return true;
    }

    @Override
    default boolean register() {
        return register(JavaPlugin.getProvidingPlugin(CustomListener.class));
    }

    @Override
    default boolean unregister() {
        if (!getStatus().registered)
            return false;

        // Removes this listener from every handler list it was added to.
        HandlerList.unregisterAll(this);
        getStatus().setRegistered(false);
        return true;
    }

    final class Status {
        /**
         * The setter is private, yet the enclosing interface's default methods can still call it.
         */
        @Setter(AccessLevel.PRIVATE)
        private boolean registered = false;

        @Override
        public String toString() {
            return "Status{" +
                    "registered=" + registered +
                    '}';
        }
    }
}
