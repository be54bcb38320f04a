/*
 * Handles /npc. After a permission check it routes the first argument to a subcommand, turns id
 * arguments into NPCs through npcArg, and hands the work to NpcManager, the equip GUI or the skin
 * branch. Subcommands that need a location or an inventory are refused for non-players before
 * dispatch. Skin fetches finish asynchronously; back on the main thread the skin is stored and
 * every NPC already set to that id is respawned. Every path returns true, so Bukkit never prints
 * the plugin.yml usage text.
 */
package de.branotor.progressionnpc.command;

import de.branotor.progressionnpc.Main;
import de.branotor.progressionnpc.npc.NpcData;
import de.branotor.progressionnpc.npc.NpcEquipGui;
import de.branotor.progressionnpc.npc.NpcManager;
import de.branotor.progressionnpc.skin.MojangSkinFetcher;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /npc: reads its arguments and hands them to the NpcManager, the equip GUI and the skin store.
 */
public final class NpcCommand implements CommandExecutor {

    /**
     * Printed line by line by usage(); keep it in step with the switch cases below.
     */
    private static final String[] USAGE = {
            "/npc create <name>", "/npc list", "/npc remove <id>", "/npc movehere <id>",
            "/npc look <id> on|off", "/npc animations <id> on|off", "/npc equip <id>",
            "/npc skin fetch <skinId> <playerName>", "/npc skin list", "/npc skin set <id> <skinId|none>"
    };

    private final Main plugin;
    /**
     * One fetcher per executor, shared by all fetches this command starts.
     */
    private final MojangSkinFetcher skinFetcher = new MojangSkinFetcher();

    public NpcCommand(final Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Operators pass even without the permission node; the refusal still returns true so no
        // usage text follows.
        if (!sender.isOp() && !sender.hasPermission("progressionnpc.admin")) {
            sender.sendMessage(ChatColor.RED + "You are not allowed to manage NPCs.");
            return true;
        }
        // A bare /npc shows the help list.
        if (args.length == 0) return this.usage(sender);

        final NpcManager npcs = this.plugin.getNpcManager();
        // Lowercasing with Locale.ROOT lets "CREATE" match "create" regardless of the server's
        // default locale.
        final String sub = args[0].toLowerCase(Locale.ROOT);
        // These three cast the sender to Player further down; refusing other senders here keeps
        // those casts from throwing.
        final boolean playerOnly = sub.equals("create") || sub.equals("movehere") || sub.equals("equip");
        if (playerOnly && !(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use /npc " + sub + ".");
            return true;
        }

        switch (sub) {
            case "create" -> {
                if (args.length < 2) return this.usage(sender);
                // All remaining words form the name, so "/npc create Bob the Builder" yields "Bob
                // the Builder".
                final String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                final NpcData npc = npcs.createNpc(name, ((Player) sender).getLocation());
                sender.sendMessage(ChatColor.GREEN + "Created NPC " + ChatColor.YELLOW + "#" + npc.getId() + ChatColor.GREEN + " (" + name + ").");
            }
            case "list" -> {
                final Collection<NpcData> all = npcs.all();
                // With no NPCs the stream below sends nothing, so this is the only reply.
                if (all.isEmpty()) sender.sendMessage(ChatColor.GRAY + "No NPCs.");
                // Sorted by id so #1 is always listed before #2.
                all.stream().sorted(Comparator.comparingInt(NpcData::getId)).forEach(npc -> {
                    final Location l = npc.getLocation();
                    // Coordinates are rounded with Math.round, so x 10.4 shows as 10 and z -3.6 as
                    // -4.
                    sender.sendMessage(ChatColor.YELLOW + "#" + npc.getId() + " " + ChatColor.GREEN + npc.getName() + ChatColor.GRAY
                            + " " + l.getWorld().getName() + " " + Math.round(l.getX()) + " " + Math.round(l.getY()) + " " + Math.round(l.getZ()));
                });
            }
            case "remove" -> {
                // npcArg has already told the sender what was wrong, so a null result only needs
                // to end the command.
                final NpcData npc = this.npcArg(sender, args, 1);
                if (npc == null) return true;
                npcs.removeNpc(npc.getId());
                sender.sendMessage(ChatColor.GREEN + "Removed NPC " + ChatColor.YELLOW + "#" + npc.getId() + ChatColor.GREEN + ".");
            }
            case "movehere" -> {
                final NpcData npc = this.npcArg(sender, args, 1);
                if (npc == null) return true;
                npcs.teleportNpcToPlayer(npc.getId(), ((Player) sender).getLocation());
                sender.sendMessage(ChatColor.GREEN + "Moved NPC " + ChatColor.YELLOW + "#" + npc.getId() + ChatColor.GREEN + " to you.");
            }
            case "look", "animations" -> {
                final NpcData npc = this.npcArg(sender, args, 1);
                if (npc == null) return true;
                // A missing on/off word becomes "", which fails the check below and gets the
                // on|off hint rather than the full usage list.
                final String word = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "";
                if (!word.equals("on") && !word.equals("off")) {
                    sender.sendMessage(ChatColor.RED + "Use on or off: /npc " + sub + " <id> on|off");
                    return true;
                }
                // look and animations share the argument parsing; only the manager call differs.
                if (sub.equals("look")) npcs.setLook(npc.getId(), word.equals("on"));
                else npcs.updateAnimations(npc.getId(), word.equals("on"));
                sender.sendMessage(ChatColor.GREEN + "NPC " + ChatColor.YELLOW + "#" + npc.getId() + ChatColor.GREEN + " " + sub + ": " + word + ".");
            }
            // The GUI title carries the NPC id, which the equip listener reads back when the
            // inventory closes.
            case "equip" -> {
                final NpcData npc = this.npcArg(sender, args, 1);
                if (npc == null) return true;
                ((Player) sender).openInventory(NpcEquipGui.build(npc.getId(), npc));
            }
            // The skin branch reads its own sub-subcommand from args[1] and returns its own
            // result.
            case "skin" -> {
                return this.skin(sender, args);
            }
            default -> {
                return this.usage(sender);
            }
        }
        return true;
    }

    /**
     * Handles "/npc skin list|fetch|set"; args[0] is always "skin" here.
     */
    private boolean skin(final CommandSender sender, final String[] args) {
        final NpcManager npcs = this.plugin.getNpcManager();
        // A missing second word becomes "", which falls through to the usage check below.
        final String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";

        // list needs no more arguments, so it is handled before the length check.
        if (sub.equals("list")) {
            final Set<String> ids = this.plugin.getSkinStore().listIds();
            sender.sendMessage(ChatColor.GRAY + "Skins: " + ChatColor.YELLOW + (ids.isEmpty() ? "none" : String.join(", ", ids)));
            return true;
        }
        // fetch and set both need four words, e.g. "skin fetch bob Steve" gives args.length 4.
        if (args.length < 4 || !(sub.equals("fetch") || sub.equals("set"))) return this.usage(sender);

        if (sub.equals("fetch")) {
            final String skinId = args[2];
            sender.sendMessage(ChatColor.GRAY + "Fetching the skin of " + args[3] + "...");
            // The requests run off the main thread; their result is handled back on it.
            this.skinFetcher.fetchByName(skinId, args[3]).whenComplete((skin, error) -> Bukkit.getScheduler().runTask(this.plugin, () -> {
                // whenComplete passes either a skin or an error; failures usually arrive wrapped
                // in CompletionException, so the cause is unwrapped to show a message such as
                // "Name->UUID lookup failed (204)".
                if (error != null) {
                    final Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                    sender.sendMessage(ChatColor.RED + "Skin fetch failed: " + cause.getMessage());
                    return;
                }
                // Storing first means the respawned NPCs below find the new skin; the match on
                // skinId is exact and case-sensitive.
                this.plugin.getSkinStore().put(skin);
                for (final NpcData npc : npcs.all()) {
                    if (skinId.equals(npc.getSkinId())) npcs.spawnNpc(npc.getId());
                }
                sender.sendMessage(ChatColor.GREEN + "Saved skin " + ChatColor.YELLOW + skinId + ChatColor.GREEN + " from " + skin.sourceName() + ".");
            }));
            return true;
        }

        // For set, the NPC id is args[2] and the skin id args[3].
        final NpcData npc = this.npcArg(sender, args, 2);
        if (npc == null) return true;
        // "none" in any letter case clears the skin by storing null.
        final String skinId = args[3].equalsIgnoreCase("none") ? null : args[3];
        // An unknown skin id is refused before the NPC is changed.
        if (skinId != null && this.plugin.getSkinStore().get(skinId).isEmpty()) {
            sender.sendMessage(ChatColor.RED + "Unknown skin: " + skinId + " (see /npc skin list)");
            return true;
        }
        // The NPC is updated, saved, then respawned so the live entity matches the saved skin,
        // including removal of the disguise for none.
        npc.setSkinId(skinId);
        npcs.saveNpc(npc);
        npcs.spawnNpc(npc.getId());
        sender.sendMessage(ChatColor.GREEN + "NPC " + ChatColor.YELLOW + "#" + npc.getId() + ChatColor.GREEN + " skin: " + (skinId == null ? "none" : skinId) + ".");
        return true;
    }

    /**
     * The NPC whose id is args[index], or null after telling the sender what is wrong.
     */
    private NpcData npcArg(final CommandSender sender, final String[] args, final int index) {
        // Too few arguments print the usage list, then null tells the caller to stop.
        if (args.length <= index) {
            this.usage(sender);
            return null;
        }
        final int id;
        try {
            // Non-numeric text such as "x" gives "Not an NPC id: x".
            id = Integer.parseInt(args[index]);
        } catch (final NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Not an NPC id: " + args[index]);
            return null;
        }
        // A well-formed id with no NPC, e.g. 9, gives "Unknown NPC: #9".
        final NpcData npc = this.plugin.getNpcManager().get(id).orElse(null);
        if (npc == null) sender.sendMessage(ChatColor.RED + "Unknown NPC: #" + id);
        return npc;
    }

    /**
     * Always returns true so callers can return its result directly.
     */
    private boolean usage(final CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "NPC commands:");
        for (final String line : USAGE) sender.sendMessage(ChatColor.YELLOW + line);
        return true;
    }
}
