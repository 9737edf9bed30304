package com.obrarix.libs.vnc;

import org.bukkit.Bukkit;

/**
 * The running server's version. Versions compare part by part as numbers, a missing part counting
 * 0, so "1.16" equals "1.16.0" and is before "1.16.5".
 */
public final class VNC {
    /**
     * The server implementation's package, whose implementation version names the build; null
     * when no server is set.
     */
    public static final Package SERVER = Bukkit.getServer() == null ? null : Bukkit.getServer().getClass().getPackage();

    private VNC() {
    }

    /**
     * The Minecraft version is the Bukkit version up to its first '-', e.g. "1.20.4" from
     * "1.20.4-R0.1-SNAPSHOT".
     */
    public static boolean isBefore(String version) {
        return compare(Bukkit.getBukkitVersion().split("-")[0], version) < 0;
    }

    public static boolean isAtLeast(String version) {
        return !isBefore(version);
    }

    static int compare(String first, String second) {
        final String[] a = first.split("\\."), b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int result = Integer.compare(part(a, i), part(b, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        return index < parts.length ? Integer.parseInt(parts[index]) : 0;
    }
}
