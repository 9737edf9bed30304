// The console host's input lines: players joining and quitting, permissions, commands and tab
// completion, the game actions that fire the server's events, and the PlaceholderAPI and Vault lines.
package stubhost;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;

final class HostActions {
    private final HostServer server;

    HostActions(HostServer server) {
        this.server = server;
    }

    void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            command(server.getConsoleSender(), line.substring(1));
            return;
        }
        final String[] words = line.split(" ", 3);
        final String verb = words[0].toLowerCase(Locale.ROOT);
        if (words.length < 2) {
            server.print("[Host] Unknown line: " + line);
            return;
        }
        final String name = words[1];
        final String rest = words.length > 2 ? words[2] : "";
        if (verb.equals("join")) {
            join(name);
            return;
        }
        if (verb.equals("vault")) {
            vault(name, rest);
            return;
        }
        if (verb.equals("papi")) {
            // As a plug-in would, for any player: one who isn't online or loaded gets the defaults.
            server.print("[" + name + "] papi: " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(name), rest));
            return;
        }
        final CommandSender sender = server.sender(name);
        if (sender == null) {
            server.print("[Host] " + name + " is not online");
            return;
        }
        if (verb.equals("as")) {
            command(sender, rest.substring(1));
            return;
        }
        if (verb.equals("tab")) {
            final List<String> completions = server.getCommandMap().tabComplete(sender, rest.substring(1));
            server.print("[" + sender.getName() + "] tab: " + (completions == null ? "[]" : completions));
            return;
        }
        final HostPlayer player = (HostPlayer) sender;
        switch (verb) {
            case "quit":
                server.getPluginManager().callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
                server.quit(player);
                break;
            case "op":
                player.op = true;
                break;
            case "perm":
                player.permissions.add(rest);
                break;
            case "break":
                server.getPluginManager().callEvent(new BlockBreakEvent(block(player, rest), player));
                break;
            case "place":
                server.getPluginManager().callEvent(new BlockPlaceEvent(block(player, rest), player));
                break;
            case "chat":
                // Chat is asynchronous on a server, so its event is fired off the main thread.
                CompletableFuture.runAsync(() -> server.getPluginManager().callEvent(new AsyncPlayerChatEvent(true, player, rest))).join();
                break;
            case "move":
                final Location from = player.location;
                player.location = from.add(1, 0, 0);
                // A cancelled event leaves the player at the new location here, whereas a server
                // moves them back.
                server.getPluginManager().callEvent(new PlayerMoveEvent(player, from, player.location));
                break;
            case "exp":
                // The points are given before the event and at the raw amount, so a listener's
                // change to the amount has no effect; a server fires the event first and gives the
                // amount the event ends with.
                player.giveExp(Integer.parseInt(rest));
                server.getPluginManager().callEvent(new PlayerExpChangeEvent(player, Integer.parseInt(rest)));
                break;
            case "kill":
                final LivingEntity entity = entity(EntityType.valueOf(rest.toUpperCase(Locale.ROOT)), player.getWorld());
                final EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(entity, 20, player);
                entity.setLastDamageCause(damage);
                // The death event follows even when the damage event was cancelled, unlike a
                // server, where a cancelled hit doesn't kill.
                server.getPluginManager().callEvent(damage);
                server.getPluginManager().callEvent(new EntityDeathEvent(entity, 5));
                break;
            case "die":
                server.getPluginManager().callEvent(new PlayerDeathEvent(player, 0, player.getName() + " died"));
                break;
            case "gamemode":
                // No PlayerGameModeChangeEvent is fired here, whereas a server fires one and lets
                // a listener cancel the change.
                player.setGameMode(GameMode.valueOf(rest.toUpperCase(Locale.ROOT)));
                break;
            default:
                server.print("[Host] Unknown line: " + line);
        }
    }

    private void join(String name) {
        if (server.getPlayerExact(name) != null) return;
        final HostPlayer player = server.join(name);
        // Unlike a server, the join message given to the event is never broadcast afterwards, even
        // if a listener changes it, and the same holds for the quit message.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        server.markPlayed(player);
    }

    private void command(CommandSender sender, String commandLine) {
        if (!server.getCommandMap().dispatch(sender, commandLine)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** Another plug-in's use of Vault's economy: vault balance|deposit|withdraw <name> [amount]. */
    private void vault(String action, String rest) {
        final RegisteredServiceProvider<Economy> registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            server.print("[Vault] no economy is registered");
            return;
        }
        final Economy economy = registration.getProvider();
        final String[] words = rest.split(" ");
        final org.bukkit.OfflinePlayer player = server.getOfflinePlayer(words[0]);
        switch (action.toLowerCase(Locale.ROOT)) {
            case "balance":
                server.print("[Vault] " + economy.getName() + " balance of " + player.getName() + ": " + economy.getBalance(player));
                return;
            case "deposit":
                print(economy.depositPlayer(player, Double.parseDouble(words[1])));
                return;
            case "withdraw":
                print(economy.withdrawPlayer(player, Double.parseDouble(words[1])));
                return;
            default:
                server.print("[Vault] unknown action " + action);
        }
    }

    private void print(EconomyResponse response) {
        server.print("[Vault] " + response.type + " amount=" + response.amount + " balance=" + response.balance
                + (response.transactionSuccess() ? "" : " error=" + response.errorMessage));
    }

    private static Block block(HostPlayer player, String material) {
        final Material type = Material.valueOf(material.toUpperCase(Locale.ROOT));
        final Location location = player.getLocation();
        return new Block() {
            @Override
            public Material getType() { return type; }

            @Override
            public Location getLocation() { return location; }

            @Override
            public World getWorld() { return location.getWorld(); }
        };
    }

    /** A living entity of a type: a Monster, Animals or WaterMob by what that type is in the game. */
    private static LivingEntity entity(EntityType type, World world) {
        final Class<?> kind;
        switch (type) {
            case ZOMBIE: case SKELETON: case CREEPER: case SPIDER: kind = Monster.class; break;
            case COW: case PIG: case SHEEP: case CHICKEN: kind = Animals.class; break;
            case SQUID: kind = WaterMob.class; break;
            default: kind = LivingEntity.class;
        }
        final UUID id = UUID.randomUUID();
        final EntityDamageEvent[] lastDamage = new EntityDamageEvent[1];
        return (LivingEntity) Proxy.newProxyInstance(HostActions.class.getClassLoader(), new Class<?>[]{kind}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getType": return type;
                case "getUniqueId": return id;
                case "getWorld": return world;
                case "getLocation": return new Location(world, 0, 64, 0);
                case "getLastDamageCause": return lastDamage[0];
                case "setLastDamageCause": lastDamage[0] = (EntityDamageEvent) args[0]; return null;
                case "hashCode": return id.hashCode();
                case "equals": return proxy == args[0];
                case "toString": return type.name();
                // Any other entity method throws here, whereas a real entity answers it.
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
