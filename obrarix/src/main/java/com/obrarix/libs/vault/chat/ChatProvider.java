package com.obrarix.libs.vault.chat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * A chat service offered through the server's services.
 */
public interface ChatProvider {

    /**
     * The provider the services manager ranks first, or null when none is registered.
     */
    static @Nullable ChatProvider detect() {
        final RegisteredServiceProvider<ChatProvider> registration =
                Bukkit.getServicesManager().getRegistration(ChatProvider.class);
        return registration == null ? null : registration.getProvider();
    }
}
