/*
 * Handles /belllp. onCommand lowercases the first argument and dispatches to a subcommand, and
 * every subcommand except the help fallback requires belllp.admin through checkPerm. Membership
 * work goes to MembershipActions, sync and creation to SyncOrchestrator, deletion to GroupRegistry
 * and imports to LpImportService. Every reply is a LangManager message key with optional
 * placeholders. onTabComplete follows the same argument layout and narrows suggestions with
 * filter.
 */
package pl.evtara.belllp.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.config.LangManager;
import pl.evtara.belllp.gui.GroupListGui;
import pl.evtara.belllp.sync.LpImportService;

/**
 * /belllp — groups, members (by nick), Bell sync.
 */
public final class BellLPCommand implements CommandExecutor, TabCompleter {

    private final BellLP plugin;

    public BellLPCommand(BellLP plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text. With no arguments or
     * an unknown subcommand, the help lines are sent instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "admin", "gui" -> {
                // The player check comes before the permission check, so a console sender gets
                // player-only even without belllp.admin.
                if (sender instanceof Player player) {
                    if (!checkPerm(sender)) return true;
                    GroupListGui.open(player);
                } else {
                    plugin.getLangManager().send(sender, "player-only");
                }
            }
            case "player" -> {
                if (!checkPerm(sender)) return true;
                if (args.length < 2) {
                    plugin.getLangManager().send(sender, "player-usage");
                    return true;
                }
                // args[1] is the player's nick, and MembershipActions resolves it and prints the
                // groups.
                MembershipActions.showPlayerGroups(sender, args[1]);
            }
            case "add" -> {
                if (!checkPerm(sender)) return true;
                if (args.length < 3) {
                    plugin.getLangManager().send(sender, "add-usage");
                    return true;
                }
                // Expects /belllp add <nick> <group>, which is why the tab completer offers group
                // names in the third position; remove uses the same order.
                MembershipActions.addMember(sender, args[1], args[2]);
            }
            case "remove" -> {
                if (!checkPerm(sender)) return true;
                if (args.length < 3) {
                    plugin.getLangManager().send(sender, "remove-usage");
                    return true;
                }
                MembershipActions.removeMember(sender, args[1], args[2]);
            }
            case "members" -> {
                if (!checkPerm(sender)) return true;
                if (args.length < 2) {
                    plugin.getLangManager().send(sender, "members-usage");
                    return true;
                }
                MembershipActions.listMembers(sender, args[1]);
            }
            case "sync" -> {
                if (!checkPerm(sender)) return true;
                // With a group argument, only that group is synced, and a false result is reported
                // as a missing group. Without one, all groups are synced and the returned count is
                // shown.
                if (args.length >= 2) {
                    String group = args[1];
                    if (plugin.getSyncOrchestrator().syncGroup(group)) {
                        plugin.getLangManager().send(sender, "sync-group-done", Map.of("group", group));
                    } else {
                        plugin.getLangManager().send(sender, "sync-group-missing", Map.of("group", group));
                    }
                } else {
                    int count = plugin.getSyncOrchestrator().syncAll();
                    plugin.getLangManager().send(sender, "sync-all-done", Map.of("count", String.valueOf(count)));
                }
            }
            case "create" -> {
                if (!checkPerm(sender)) return true;
                if (args.length < 2) {
                    plugin.getLangManager().send(sender, "group-create-usage");
                    return true;
                }
                // createGroup returns null on success or a message key, which is sent as-is. The
                // confirmation shows the normalized name, so VIP is shown as vip.
                String errorKey = plugin.getSyncOrchestrator().createGroup(args[1]);
                if (errorKey == null) {
                    plugin.getLangManager().send(sender, "group-create-done", Map.of("group", args[1].trim().toLowerCase(Locale.ROOT)));
                } else {
                    plugin.getLangManager().send(sender, errorKey);
                }
            }
            case "delete" -> {
                if (!checkPerm(sender)) return true;
                if (args.length < 2) {
                    plugin.getLangManager().send(sender, "group-delete-usage");
                    return true;
                }
                // The name is lowercased before deletion and reporting. deleteGroup returns null
                // on success or an error message key, like createGroup.
                String group = args[1].toLowerCase(Locale.ROOT);
                String result = plugin.getGroupRegistry().deleteGroup(group);
                if (result == null) {
                    plugin.getLangManager().send(sender, "group-deleted", Map.of("group", group));
                } else {
                    plugin.getLangManager().send(sender, result);
                }
            }
            // There is no permission check here because handleImport performs it first.
            case "import" -> handleImport(sender, args);
            case "reload" -> {
                if (!checkPerm(sender)) return true;
                // Runs the full plugin reload, which ends by syncing every group, before
                // confirming.
                plugin.reload();
                plugin.getLangManager().send(sender, "reload-done");
            }
            case "lang" -> {
                if (!checkPerm(sender)) return true;
                if (args.length < 2) {
                    plugin.getLangManager().send(sender, "language-usage");
                    return true;
                }
                String lang = args[1].toLowerCase(Locale.ROOT);
                // Only en and pl are accepted, and anything else is rejected before config is
                // changed.
                if (!lang.equals("en") && !lang.equals("pl")) {
                    plugin.getLangManager().send(sender, "language-invalid");
                    return true;
                }
                // The value must be saved before reloadLanguage, because that call re-reads
                // config.yml from disk and would otherwise discard the in-memory change.
                plugin.getConfig().set("language", lang);
                plugin.saveConfig();
                plugin.reloadLanguage();
                plugin.getLangManager().send(sender, "language-changed", Map.of("lang", lang.toUpperCase(Locale.ROOT)));
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * Shared gate for the admin subcommands. On refusal it has already sent no-permission, so
     * callers only need to return.
     */
    private boolean checkPerm(CommandSender sender) {
        if (sender.hasPermission("belllp.admin")) {
            return true;
        }
        plugin.getLangManager().send(sender, "no-permission");
        return false;
    }

    /**
     * Sends one line per key in a fixed order, each read raw and colour-translated here rather
     * than through send.
     */
    private void sendHelp(CommandSender sender) {
        LangManager lang = plugin.getLangManager();
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-header")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-admin")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-player")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-add")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-remove")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-members")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-sync")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-create")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-delete")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-lang")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-import")));
        sender.sendMessage(lang.color(lang.getRaw("cmd-help-reload")));
    }

    private void handleImport(CommandSender sender, String[] args) {
        if (!checkPerm(sender)) {
            return;
        }
        // Import needs LuckPerms, and when the adapter reports it unavailable, nothing is parsed
        // or imported.
        if (!plugin.getSyncOrchestrator().luckPermsAdapter().isAvailable()) {
            plugin.getLangManager().send(sender, "lp-missing");
            return;
        }

        boolean force = false;
        boolean syncAfter = true;
        String group = null;
        // Arguments after import may come in any order. --force and --no-sync set flags, other
        // tokens starting with -- are ignored, and any other token becomes the group, with the
        // last one winning. For example, /belllp import VIP --no-sync gives group vip, force false
        // and syncAfter false.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ROOT);
            if ("--force".equals(arg)) {
                force = true;
            } else if ("--no-sync".equals(arg)) {
                syncAfter = false;
            } else if (!arg.startsWith("--")) {
                group = arg;
            }
        }

        LpImportService importer = plugin.getSyncOrchestrator().lpImportService();
        // A named group goes through importGroup, which yields one of three outcomes. Without a
        // group name, importAll imports every LuckPerms group.
        if (group != null) {
            LpImportService.ImportOutcome outcome = importer.importGroup(group, force, syncAfter);
            switch (outcome) {
                case IMPORTED -> plugin.getLangManager().send(sender, "import-group-done",
                        Map.of("group", group.toLowerCase(Locale.ROOT)));
                case SKIPPED -> plugin.getLangManager().send(sender, "import-group-skipped",
                        Map.of("group", group.toLowerCase(Locale.ROOT)));
                case FAILED -> plugin.getLangManager().send(sender, "import-group-missing",
                        Map.of("group", group));
            }
            return;
        }

        LpImportService.ImportSummary summary = importer.importAll(force, syncAfter);
        // When all three counts are zero, import-none is sent instead of a summary of zeros.
        if (summary.imported() == 0 && summary.skipped() == 0 && summary.failed() == 0) {
            plugin.getLangManager().send(sender, "import-none");
            return;
        }
        plugin.getLangManager().send(sender, "import-done", Map.of(
                "imported", String.valueOf(summary.imported()),
                "skipped", String.valueOf(summary.skipped()),
                "failed", String.valueOf(summary.failed())
        ));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without belllp.admin get no suggestions, which matches the permission gate in
        // onCommand.
        if (!sender.hasPermission("belllp.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            // Position one suggests subcommand names. gui is accepted by onCommand but isn't
            // offered here.
            return filter(List.of("admin", "player", "add", "remove", "members", "sync", "import", "create", "delete", "reload", "lang"), args[0]);
        }
        // Position two suggests group names for sync, members, delete and import, and language
        // codes for lang. player, add and remove take a nick there, so nothing is suggested.
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            return switch (sub) {
                case "sync", "members", "delete", "import" ->
                        filter(plugin.getSyncOrchestrator().listMergedGroupNames(), args[1]);
                case "lang" -> filter(List.of("en", "pl"), args[1]);
                default -> List.of();
            };
        }
        // At position three, import gets its flags, while add and remove get group names to match
        // their <nick> <group> order.
        if (args.length == 3 && "import".equalsIgnoreCase(args[0])) {
            return filter(List.of("--force", "--no-sync"), args[2]);
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            return filter(plugin.getSyncOrchestrator().listMergedGroupNames(), args[2]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps each option's original casing. A null prefix is
     * treated as empty, so every option is returned. For example, prefix "SY" on the subcommand
     * list yields only sync.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase(Locale.ROOT).startsWith(p)) {
                out.add(opt);
            }
        }
        return out;
    }
}
