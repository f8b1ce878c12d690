package standin.bell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import pl.evtara.hub.api.ActionDef;
import pl.evtara.hub.api.ActionField;
import pl.evtara.hub.api.ActionResult;
import pl.evtara.hub.api.Actor;
import pl.evtara.hub.api.BellModule;
import pl.evtara.hub.api.HubAction;
import pl.evtara.hub.api.Stat;

/**
 * Stand-in for BellHub, the maker's hub panel (it can't be had here): it finds the registered
 * BellModule service and lets the console do what the panel does:
 * {@code hub dashboard}, {@code hub actions}, {@code hub view <id> [key=value ...]} and
 * {@code hub invoke <action> [key=value ...]} (run as an admin actor); a value may be quoted.
 */
public final class BellHubStandIn extends JavaPlugin implements CommandExecutor {

    private static final Actor ADMIN = new Actor("console", true, Set.of());

    @Override
    public void onEnable() {
        getCommand("hub").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RegisteredServiceProvider<BellModule> registration = getServer().getServicesManager().getRegistration(BellModule.class);
        List<String> words = split(String.join(" ", args));
        if (registration == null || words.isEmpty()) {
            sender.sendMessage(registration == null ? "No hub module is registered."
                    : "Usage: hub dashboard | actions | view <id> [key=value ...] | invoke <action> [key=value ...]");
            return true;
        }
        BellModule module = registration.getProvider();
        String verb = words.get(0);
        Map<String, String> params = params(words.subList(Math.min(2, words.size()), words.size()));
        switch (verb) {
            case "dashboard" -> {
                for (Stat s : module.dashboard()) {
                    sender.sendMessage(s.label() + ": " + s.value() + " (" + s.color() + ")");
                }
            }
            case "actions" -> {
                for (ActionDef a : module.actions()) {
                    List<String> fields = new ArrayList<>();
                    for (ActionField f : a.fields()) {
                        fields.add(f.key() + ":" + f.type() + (f.options().isEmpty() ? "" : f.options().toString()));
                    }
                    sender.sendMessage(a.id() + " [" + a.group() + "] " + a.label() + " " + fields
                            + (a.destructive() ? " destructive" : ""));
                }
            }
            case "view" -> sender.sendMessage(words.size() < 2 ? "Usage: hub view <id> [key=value ...]"
                    : module.view(words.get(1), params));
            case "invoke" -> {
                if (words.size() < 2) {
                    sender.sendMessage("Usage: hub invoke <action> [key=value ...]");
                } else {
                    ActionResult result = module.invoke(new HubAction(words.get(1), params), ADMIN);
                    sender.sendMessage((result.success() ? "ok: " : "error: ") + result.message());
                }
            }
            default -> sender.sendMessage("Unknown hub verb: " + verb);
        }
        return true;
    }

    /** Words split at spaces, except inside double quotes, which are dropped. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) {
                    words.add(word.toString());
                }
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(word.toString());
        }
        return words;
    }

    private static Map<String, String> params(List<String> words) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String w : words) {
            int eq = w.indexOf('=');
            if (eq > 0) {
                params.put(w.substring(0, eq), w.substring(eq + 1));
            }
        }
        return params;
    }
}
