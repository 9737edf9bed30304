// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, COAL_ORE, IRON_ORE,
    GOLD_ORE, DIAMOND_ORE, WHEAT, APPLE, BREAD, COOKED_BEEF, COD, SALMON, POTION, DIAMOND_SWORD, STICK
}
