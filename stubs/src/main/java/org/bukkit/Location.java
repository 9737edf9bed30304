// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double x, double y, double z) { return new Location(world, this.x + x, this.y + y, this.z + z); }
}
