/*
 * Maps Bukkit events to semantic engine event types. Each binding gives the engine's bind an event
 * class, a type, an actor extractor, a subject extractor and a guard, and bind forwards them to
 * its router with the required actor policy. Kill and damage bindings share one resolver that
 * traces TNT and projectiles back to a player. The optional third-party bindings are added last,
 * through reflection, and only when the plugin is enabled, its event class loads as a Bukkit event
 * and it has a public no-argument getPlayer.
 */
package com.obrarix.libs.cev;

import com.obrarix.libs.vnc.VNC;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.plugin.Plugin;

/**
 * Default Bukkit to {@code CEV} semantic event mappings.
 *
 * <p>This class wires built-in Bukkit events into engine {@link EventType}s by extracting actor,
 * subject, and optional guards. Optional integrations (Rival/AX) are registered only when their
 * providers are enabled and symbols are available at runtime.</p>
 */
@UtilityClass
final class DefaultEvents {

    /**
     * Registers all built-in and optional provider mappings on the provided engine.
     *
     * @param engine event engine receiving mappings
     */
    public static void registerAll(EventEngine engine) {
        // One resolver is built here and captured by every kill and damage lambda below; it keeps
        // no state between calls.
        final Function<Entity, Player> actorFromEntity = actorResolver();

        // The killer comes from the victim's last damage cause. A final hit not dealt by an
        // entity, such as a fall, or a null cause (null fails instanceof) gives a null actor.
        engine.bind(EntityDeathEvent.class, EventType.KILL_ANIMAL,
                event -> {
                    final EntityDamageEvent damageEvent = event.getEntity().getLastDamageCause();
                    if (!(damageEvent instanceof EntityDamageByEntityEvent)) return null;
                    return actorFromEntity.apply(((EntityDamageByEntityEvent) damageEvent).getDamager());
                },
                EntityDeathEvent::getEntity,
                event -> event.getEntity() instanceof Animals);

        engine.bind(EntityDeathEvent.class, EventType.KILL_MONSTER,
                event -> {
                    final EntityDamageEvent damageEvent = event.getEntity().getLastDamageCause();
                    if (!(damageEvent instanceof EntityDamageByEntityEvent)) return null;
                    return actorFromEntity.apply(((EntityDamageByEntityEvent) damageEvent).getDamager());
                },
                EntityDeathEvent::getEntity,
                event -> {
                    final LivingEntity entity = event.getEntity();
                    // Once VNC.isAtLeast("1.13") holds, a WaterMob counts as a monster exactly
                    // when it is not also an Animals, whether or not it implements Monster;
                    // otherwise only Monster counts.
                    if (VNC.isAtLeast("1.13") && entity instanceof WaterMob)
                        return !(entity instanceof Animals);
                    return entity instanceof Monster;
                });

        // PlayerDeathEvent has two bindings: this one credits the killer, while DYING below
        // credits the victim, so a death in lava gives KILL_PLAYER a null actor but DYING still
        // has one.
        engine.bind(PlayerDeathEvent.class, EventType.KILL_PLAYER,
                event -> {
                    final EntityDamageEvent damageEvent = event.getEntity().getLastDamageCause();
                    if (!(damageEvent instanceof EntityDamageByEntityEvent)) return null;
                    return actorFromEntity.apply(((EntityDamageByEntityEvent) damageEvent).getDamager());
                },
                PlayerDeathEvent::getEntity,
                event -> true);

        // Damage bindings resolve the actor from the immediate damager: an arrow shot by a player
        // yields that player, and an arrow shot by a skeleton yields null.
        engine.bind(EntityDamageByEntityEvent.class, EventType.DAMAGE_PLAYER,
                event -> actorFromEntity.apply(event.getDamager()),
                event -> event.getEntity() instanceof Player ? event.getEntity() : null,
                event -> event.getEntity() instanceof Player);

        // A non-living target gives a null subject, but Animals are living entities, so any event
        // passing the guard has a subject.
        engine.bind(EntityDamageByEntityEvent.class, EventType.DAMAGE_ANIMAL,
                event -> actorFromEntity.apply(event.getDamager()),
                event -> event.getEntity() instanceof LivingEntity ? event.getEntity() : null,
                event -> event.getEntity() instanceof Animals);

        engine.bind(EntityDamageByEntityEvent.class, EventType.DAMAGE_MONSTER,
                event -> actorFromEntity.apply(event.getDamager()),
                event -> event.getEntity() instanceof LivingEntity ? event.getEntity() : null,
                event -> {
                    final Entity entity = event.getEntity();
                    if (VNC.isAtLeast("1.13") && entity instanceof WaterMob)
                        return !(entity instanceof Animals);
                    return entity instanceof Monster;
                });

        engine.bind(PlayerDeathEvent.class, EventType.DYING,
                PlayerDeathEvent::getEntity,
                PlayerDeathEvent::getEntity,
                event -> true);

        engine.bind(BlockPlaceEvent.class, EventType.PLACE_BLOCK,
                BlockPlaceEvent::getPlayer,
                BlockPlaceEvent::getBlockPlaced,
                event -> true);

        engine.bind(BlockBreakEvent.class, EventType.BREAK_BLOCK,
                BlockBreakEvent::getPlayer,
                BlockEvent::getBlock,
                event -> true);

        // Only a Player clicker becomes the actor; the subject is the clicked slot's item, which
        // for a craft is the result.
        engine.bind(CraftItemEvent.class, EventType.CRAFT,
                event -> event.getWhoClicked() instanceof Player ? (Player) event.getWhoClicked() : null,
                InventoryClickEvent::getCurrentItem,
                event -> true);

        engine.bind(PlayerItemConsumeEvent.class, EventType.CONSUME,
                PlayerItemConsumeEvent::getPlayer,
                PlayerItemConsumeEvent::getItem,
                event -> true);

        // The guard admits only a finished catch of an item entity, so the null branch of the
        // subject extractor never reaches a passing event; bites, misses and hooked mobs are
        // dropped.
        engine.bind(PlayerFishEvent.class, EventType.FISH,
                PlayerEvent::getPlayer,
                event -> event.getCaught() instanceof Item ? ((Item) event.getCaught()).getItemStack() : null,
                event -> event.getState() == PlayerFishEvent.State.CAUGHT_FISH && event.getCaught() instanceof Item);

        engine.bind(BrewEvent.class, EventType.BREW,
                event -> {
                    // Brewing has no direct player, so the actor is the first Player viewing the
                    // stand's inventory; with no viewers it is null. The subject is the event
                    // itself.
                    for (HumanEntity viewer : event.getContents().getViewers()) {
                        if (viewer instanceof Player) return (Player) viewer;
                    }
                    return null;
                },
                brewEvent -> brewEvent,
                brewEvent -> true);

        engine.bind(EnchantItemEvent.class, EventType.ENCHANT,
                EnchantItemEvent::getEnchanter,
                enchantEvent -> enchantEvent,
                enchantEvent -> true);

        // Below this version check the breed binding is skipped entirely.
        if (VNC.isAtLeast("1.10")) {
            engine.bind(EntityBreedEvent.class, EventType.BREED,
                    event -> event.getBreeder() instanceof Player ? (Player) event.getBreeder() : null,
                    breedEvent -> breedEvent,
                    breedEvent -> true);
        }

        // Only a positive amount counts, so a change of 0 or a loss is not an experience gain.
        engine.bind(PlayerExpChangeEvent.class, EventType.EXP_GAIN,
                PlayerEvent::getPlayer,
                event -> event,
                event -> event.getAmount() > 0);

        // Chat events are asynchronous; the engine's emit hands such events to the scheduler's
        // runTask instead of dispatching inline.
        engine.bind(AsyncPlayerChatEvent.class, EventType.CHAT,
                PlayerEvent::getPlayer,
                AsyncPlayerChatEvent::getMessage,
                event -> true);

        engine.bind(PlayerMoveEvent.class, EventType.MOVE,
                PlayerEvent::getPlayer,
                moveEvent -> moveEvent,
                moveEvent -> {
                    // A null destination or a change of world rejects the move; Objects.equals
                    // also treats two null worlds as equal.
                    if (moveEvent.getTo() == null) return false;

                    final World fromWorld = moveEvent.getFrom().getWorld();
                    final World toWorld = moveEvent.getTo().getWorld();
                    if (!Objects.equals(fromWorld, toWorld)) return false;

                    // Only a new block column counts: from (10, 64, 5) to (10, 65, 5) fails
                    // because only Y changed, to (11, 64, 5) passes, and turning the head in place
                    // fails.
                    return moveEvent.getFrom().getBlockX() != moveEvent.getTo().getBlockX()
                            || moveEvent.getFrom().getBlockZ() != moveEvent.getTo().getBlockZ();
                });

        // Each optional registration returns quietly when its plugin or class is absent, so the
        // built-in bindings above stand either way.
        registerOptionalRivalEvents(engine);
        registerOptionalAxEvents(engine);
    }

    /**
     * Builds a resolver that maps entities to player actors where possible.
     *
     * @return actor resolver
     */
    private static Function<Entity, Player> actorResolver() {
        return entity -> {
            Entity current = entity;

            // Order matters: primed TNT is replaced by its source first, and then a projectile
            // (original or source) is replaced by its shooter, so at most one step of each is
            // taken. A TNT with no source, or a shooter that is not an Entity, such as a block,
            // leaves no Player and yields null.
            if (current instanceof TNTPrimed) current = ((TNTPrimed) current).getSource();
            if (current instanceof Projectile) {
                final Object shooter = ((Projectile) current).getShooter();
                if (shooter instanceof Entity) current = (Entity) shooter;
            }

            return current instanceof Player ? (Player) current : null;
        };
    }

    /**
     * Checks whether a click completed an anvil result operation.
     *
     * @param event inventory click event
     * @return {@code true} for completed anvil output extraction
     */
    private static boolean isCompletedAnvilResultClick(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof AnvilInventory)) return false;
        if (event.getRawSlot() != 2 || event.getSlotType() != InventoryType.SlotType.RESULT) return false;

        return event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR;
    }

    /**
     * Registers optional Rival integrations when providers exist.
     *
     * @param engine event engine
     */
    private static void registerOptionalRivalEvents(EventEngine engine) {
        registerOptionalRivalEvent(
                engine,
                "RivalHarvesterHoes",
                "me.rivaldev.harvesterhoes.api.events.RivalBlockBreakEvent",
                EventType.RIVAL_HARVESTER_HOES_BLOCK_BREAK
        );

        registerOptionalRivalEvent(
                engine,
                "RivalPickaxes",
                "me.rivaldev.pickaxes.api.events.RivalPickaxesBlockBreakEvent",
                EventType.RIVAL_PICKAXES_BLOCK_BREAK
        );
    }

    /**
     * Registers one optional Rival mapping if plugin and class resolution are available.
     *
     * @param engine target engine
     * @param plugin provider plugin name
     * @param className event class name
     * @param type semantic target type
     */
    private static void registerOptionalRivalEvent(EventEngine engine, String plugin, String className, EventType type) {
        // The checks run in order (enabled plugin, loadable Event subclass, public getPlayer) and
        // the first failure ends registration without logging. The method is looked up once and
        // reused for every event.
        if (!isPluginEnabled(plugin)) return;

        final Class<? extends Event> eventClass = resolveEventClass(className);
        if (eventClass == null) return;

        final Method getPlayer = findMethod(eventClass);
        if (getPlayer == null) return;

        // The subject is the event itself and the guard passes every event.
        engine.bindDynamic(
                eventClass,
                type,
                event -> invokePlayer(getPlayer, event),
                event -> event,
                event -> true
        );
    }

    /**
     * Registers optional AX integrations when providers exist.
     *
     * @param engine event engine
     */
    private static void registerOptionalAxEvents(EventEngine engine) {
        // The same helper serves these bindings, as it needs only a plugin name, an event class
        // name and a public getPlayer.
        registerOptionalRivalEvent(
                engine,
                "AxHoes",
                "com.artillexstudios.axhoes.api.events.PlayerXPGainEvent",
                EventType.AX_HOES_BLOCK_BREAK
        );

        registerOptionalRivalEvent(
                engine,
                "AxPickaxes",
                "com.artillexstudios.axpickaxes.api.events.PlayerXPGainEvent",
                EventType.AX_PICKAXES_BLOCK_BREAK
        );
    }

    /**
     * Resolves an event class by fully-qualified name.
     *
     * @param className fully-qualified name
     * @return resolved event class, or {@code null}
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Event> resolveEventClass(String className) {
        try {
            // Class.forName loads and initializes the class; catching Throwable also covers
            // linkage errors. A non-Event class yields null, so the cast below only sees Event
            // subclasses.
            final Class<?> raw = Class.forName(className);
            if (!Event.class.isAssignableFrom(raw)) return null;
            return (Class<? extends Event>) raw;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds a public {@code getPlayer()} method on the event class.
     *
     * @param type event class
     * @return method handle, or {@code null} when unavailable
     */
    private static Method findMethod(Class<?> type) {
        try {
            // getMethod finds only a public, parameterless method, inherited ones included; when
            // none exists it throws and null is returned.
            return type.getMethod("getPlayer");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes {@code getPlayer()} via reflection and normalizes the result.
     *
     * @param method method to invoke
     * @param event event instance
     * @return resolved player, or {@code null}
     */
    private static Player invokePlayer(Method method, Event event) {
        try {
            // Any result other than a Player, null included, gives no actor, and a failed
            // invocation does the same, so the extractor never throws.
            final Object sender = method.invoke(event);

            if (sender instanceof Player) return (Player) sender;
            if (sender instanceof CommandSender) return null;
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks whether a plugin is installed and enabled.
     *
     * @param name plugin name
     * @return {@code true} if enabled
     */
    private static boolean isPluginEnabled(String name) {
        // getPlugin gives null when no plugin has this name; a plugin that is installed but
        // disabled also yields false.
        final Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }
}
