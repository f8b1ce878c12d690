/*
 * Unlike a Bukkit server there is no world, network or tick loop of its own: each console line is
 * queued as a task and awaited with awaitIdle, so the next line sees all its work done.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in host for BellLP: no Minecraft server can be had here, so this console server does the
 * server's part that BellLP's jobs use and no more. It enables the stand-in plug-ins of stubs/,
 * then the plug-ins given as jars (from their plugin.yml), in the run folder it starts in, and reads
 * console lines: server commands, plus verbs that act for players:
 * <pre>
 *   join|quit|op &lt;name&gt;            as &lt;name&gt; &lt;chat text or /command&gt;
 *   click &lt;name&gt; &lt;slot&gt; [shift|double]   inv &lt;name&gt;   tab &lt;command line&gt;
 *   wait &lt;ticks&gt;                   stop
 * </pre>
 * A line is taken only when the work the previous line started has finished (tasks delayed to a
 * later tick aside). Start: {@code java -jar bell-server.jar [--without Name,...] plugin.jar...}.
 */
public final class ConsoleServer implements Server {

    /** The stand-in plug-ins of stubs/, enabled before the ones from jars that soft-depend on them. */
    public static final List<String> STAND_INS = List.of(
            "LuckPerms", "BellGate", "BellChat", "BellLandsPro", "BellLands", "BellTrade", "BellMarket", "BellHub");

    private final File runDir;
    private final PrintStream out;
    private final Scheduler scheduler;
    private final PluginHost plugins;
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private ConsoleServer(File runDir, PrintStream out) {
        this.runDir = runDir;
        this.out = out;
        this.scheduler = new Scheduler(this::report);
        this.plugins = new PluginHost(this);
    }

    public static void main(String[] args) throws Exception {
        Set<String> without = new HashSet<>();
        List<ClassLoader> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--without".equals(args[i]) && i + 1 < args.length) {
                without.addAll(Arrays.asList(args[++i].split(",")));
            } else {
                URL jar = new File(args[i]).toURI().toURL();
                jars.add(new URLClassLoader(new URL[] {jar}, ConsoleServer.class.getClassLoader()));
            }
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ConsoleServer server = start(new File("."), out, without, jars);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.run(line)) {
                break;
            }
        }
        server.stop();
    }

    /**
     * Starts a server in the run folder: the stand-ins not named in {@code without}, then the
     * plug-ins whose plugin.yml and classes the given loaders hold.
     */
    public static ConsoleServer start(File runDir, PrintStream out, Set<String> without, List<ClassLoader> pluginLoaders)
            throws InterruptedException {
        ConsoleServer server = new ConsoleServer(runDir, out);
        Bukkit.setServer(server);
        List<ClassLoader> loaders = new ArrayList<>();
        for (String name : STAND_INS) {
            if (!without.contains(name)) {
                loaders.add(new StandInLoader(name));
            }
        }
        loaders.addAll(pluginLoaders);
        server.onMain(() -> server.plugins.loadAndEnable(loaders));
        server.print("Done. Type a command, or stop.");
        return server;
    }

    /** Runs one console line and waits for its work; false once the line is {@code stop}. */
    public boolean run(String line) throws InterruptedException {
        String text = line.trim();
        if (text.isEmpty()) {
            return true;
        }
        print("> " + text);
        String[] w = text.split("\\s+", 3);
        String verb = w[0].toLowerCase(Locale.ROOT);
        String name = w.length > 1 ? w[1] : "";
        switch (verb) {
            case "stop" -> {
                return false;
            }
            case "wait" -> scheduler.waitTicks(Long.parseLong(name));
            case "join" -> onMain(() -> join(name));
            case "quit" -> onMain(() -> withPlayer(name, this::quit));
            case "op" -> onMain(() -> {
                players.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandInPlayer(this, name)).setOp(true);
                print("Made " + name + " a server operator");
            });
            case "as" -> onMain(() -> withPlayer(name, p -> act(p, w.length > 2 ? w[2] : "")));
            case "click" -> onMain(() -> withPlayer(name, p -> click(p, text.split("\\s+"))));
            case "inv" -> onMain(() -> withPlayer(name, this::showInventory));
            case "tab" -> {
                // The raw line, so a trailing space asks for the next argument.
                String commandLine = line.stripLeading().substring(3).stripLeading();
                onMain(() -> print("Completions: " + String.join(", ", complete(console, commandLine))));
            }
            default -> onMain(() -> dispatch(console, text));
        }
        return true;
    }

    public void stop() throws InterruptedException {
        onMain(plugins::disableAll);
        scheduler.shutdown();
        print("Server stopped.");
    }

    /** An online or operator player by name, or null. */
    public Player player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The completions the command offers the sender for a line such as "belllp sync v". */
    public List<String> complete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = plugins.command(parts[0]);
        // A null result, or no tab completer, gives an empty list here, where Bukkit falls back to
        // the names of online players.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, parts[0],
                Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    void dispatch(CommandSender sender, String commandLine) {
        // Runs of whitespace collapse here, where Bukkit splits at each single space and can pass
        // empty arguments.
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = plugins.command(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return;
        }
        try {
            // The executor is called directly, so the command's plugin.yml permission is not
            // tested and a false return sends no usage message, both of which Bukkit's
            // PluginCommand does.
            command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            report(ex);
        }
    }

    File runDir() {
        return runDir;
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    void report(Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        print("[SEVERE] " + trace.toString().stripTrailing());
    }

    private void onMain(Runnable work) throws InterruptedException {
        scheduler.runTask(null, work);
        scheduler.awaitIdle();
    }

    private void withPlayer(String name, java.util.function.Consumer<StandInPlayer> action) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.isOnline()) {
            print("No player " + name + " is online.");
            return;
        }
        action.accept(p);
    }

    private void join(String name) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandInPlayer(this, name));
        if (p.isOnline()) {
            print(name + " is already online.");
            return;
        }
        p.setOnline(true);
        print(p.getName() + " joined the game (" + p.getUniqueId() + ")");
        // Only PlayerJoinEvent fires, with no pre-login or login event before it, and the join
        // line is printed before it, so a join message the event sets is not shown.
        plugins.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(StandInPlayer p) {
        p.closeInventory();
        p.setOnline(false);
        print(p.getName() + " left the game");
        // The quit line is printed before PlayerQuitEvent, so a quit message it sets is ignored.
        plugins.callEvent(new PlayerQuitEvent(p));
    }

    /** A /command runs as the player; any other text is chat, fired off the main thread. */
    private void act(StandInPlayer p, String text) {
        if (text.startsWith("/")) {
            dispatch(p, text.substring(1));
            return;
        }
        scheduler.runTaskAsynchronously(null, () -> {
            AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(p, text);
            plugins.callEvent(chat);
            if (!chat.isCancelled()) {
                // The original text is printed as it was, ignoring any format or message a handler
                // set on the event, which Bukkit would use for the chat line.
                print("<" + p.getName() + "> " + text);
            }
        });
    }

    private void click(StandInPlayer p, String[] words) {
        if (!p.hasInventoryOpen()) {
            print(p.getName() + " has no inventory open.");
            return;
        }
        String kind = words.length > 3 ? words[3].toLowerCase(Locale.ROOT) : "";
        ClickType click = switch (kind) {
            case "shift" -> ClickType.SHIFT_LEFT;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> ClickType.LEFT;
        };
        // Nothing follows the event: items never move and cancelling changes nothing, unlike
        // Bukkit, which applies the click unless the event is cancelled.
        plugins.callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(words[2]), click));
    }

    private void showInventory(StandInPlayer p) {
        if (!p.hasInventoryOpen()) {
            print(p.getName() + " has no inventory open.");
            return;
        }
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        print(p.getName() + " sees \"" + ChatColor.stripColor(view.getTitle()) + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder row = new StringBuilder(String.format("%4d %s", slot, item.getType()));
            if (item.hasItemMeta()) {
                row.append(' ').append(ChatColor.stripColor(item.getItemMeta().getDisplayName()));
                List<String> lore = item.getItemMeta().getLore();
                for (String l : lore == null ? List.<String>of() : lore) {
                    row.append(" | ").append(ChatColor.stripColor(l));
                }
            }
            print(row.toString());
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new Unknown(name, StandInPlayer.offlineUuid(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .map(OfflinePlayer.class::cast).orElse(new Unknown(null, id));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner argument is not passed on, unlike Bukkit, whose inventory reports it as its
        // holder.
        return new StandInInventory(size, title);
    }

    /** A player this server has never seen: a name (or none) and a UUID. */
    private record Unknown(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override
        public boolean hasPlayedBefore() {
            return false;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** Gives a stand-in plug-in its descriptor, standins/&lt;name&gt;.yml, as its plugin.yml. */
    private static final class StandInLoader extends ClassLoader {
        private final String name;

        private StandInLoader(String name) {
            super(ConsoleServer.class.getClassLoader());
            this.name = name;
        }

        @Override
        public URL getResource(String resource) {
            return "plugin.yml".equals(resource) ? getParent().getResource("standins/" + name + ".yml") : getParent().getResource(resource);
        }

        @Override
        public String toString() {
            return "stand-in " + name;
        }
    }
}
