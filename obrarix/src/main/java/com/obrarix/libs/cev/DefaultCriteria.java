package com.obrarix.libs.cev;

import java.util.Locale;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Built-in criteria: one for each type {@link DefaultEvents} binds and for {@link EventType#TIMED_EXP},
 * with the subject type that binding emits.
 */
@UtilityClass
final class DefaultCriteria {

    /**
     * Registers all built-in criteria.
     *
     * @param registry target registry
     */
    public static void registerAll(CriteriaRegistry registry) {
        // Entities match by EntityType, blocks and items by Material, e.g. BREAK_BLOCK:STONE.
        byName(registry, EventType.KILL_PLAYER, Player.class, Entity::getType);
        byName(registry, EventType.DAMAGE_PLAYER, Player.class, Entity::getType);
        byName(registry, EventType.KILL_ANIMAL, LivingEntity.class, Entity::getType);
        byName(registry, EventType.DAMAGE_ANIMAL, LivingEntity.class, Entity::getType);
        byName(registry, EventType.KILL_MONSTER, LivingEntity.class, Entity::getType);
        byName(registry, EventType.DAMAGE_MONSTER, LivingEntity.class, Entity::getType);
        byName(registry, EventType.BREAK_BLOCK, Block.class, Block::getType);
        byName(registry, EventType.PLACE_BLOCK, Block.class, Block::getType);
        byName(registry, EventType.CRAFT, ItemStack.class, ItemStack::getType);
        byName(registry, EventType.CONSUME, ItemStack.class, ItemStack::getType);
        byName(registry, EventType.FISH, ItemStack.class, ItemStack::getType);
        // Chat matches text anywhere in the message, ignoring case.
        registry.register(EventType.CHAT, String.class, c -> c.predicate(null,
                (message, arg) -> message.toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH))));

        // These take no argument.
        registry.register(EventType.DYING, Player.class, c -> c);
        registry.register(EventType.BREW, BrewEvent.class, c -> c);
        registry.register(EventType.ENCHANT, EnchantItemEvent.class, c -> c);
        registry.register(EventType.BREED, EntityBreedEvent.class, c -> c);
        registry.register(EventType.EXP_GAIN, PlayerExpChangeEvent.class, c -> c);
        registry.register(EventType.MOVE, PlayerMoveEvent.class, c -> c);
        registry.register(EventType.RIVAL_HARVESTER_HOES_BLOCK_BREAK, Event.class, c -> c);
        registry.register(EventType.RIVAL_PICKAXES_BLOCK_BREAK, Event.class, c -> c);
        registry.register(EventType.AX_HOES_BLOCK_BREAK, Event.class, c -> c);
        registry.register(EventType.AX_PICKAXES_BLOCK_BREAK, Event.class, c -> c);
        // Nothing emits TIMED_EXP; its routine pays each online player.
        registry.register(EventType.TIMED_EXP, Player.class, c -> c);
    }

    /**
     * Registers a criterion whose default argument matches the subject's type name, ignoring case.
     */
    private static <T> void byName(CriteriaRegistry registry, EventType type, Class<T> subjectType, Function<T, ? extends Enum<?>> name) {
        registry.register(type, subjectType, c -> c.predicate(null, (subject, arg) -> name.apply(subject).name().equalsIgnoreCase(arg.trim())));
    }
}
