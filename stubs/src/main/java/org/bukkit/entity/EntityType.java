// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, CHICKEN, SQUID, DROPPED_ITEM, ARROW, PRIMED_TNT
}
