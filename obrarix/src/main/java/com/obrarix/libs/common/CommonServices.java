package com.obrarix.libs.common;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class CommonServices {
    private CommonServices() {
    }

    /**
     * The plugin whose class loader provided these libraries.
     */
    public static @NotNull Plugin getPlugin() {
        return JavaPlugin.getProvidingPlugin(CommonServices.class);
    }
}
