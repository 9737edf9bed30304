// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList handlers = new HandlerList();
    private final int droppedExp;

    public EntityDeathEvent(LivingEntity entity, int droppedExp) {
        super(entity);
        this.droppedExp = droppedExp;
    }

    public int getDroppedExp() { return droppedExp; }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
