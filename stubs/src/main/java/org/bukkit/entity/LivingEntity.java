// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
