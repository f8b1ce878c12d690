/*
 * All state lives in memory and one YAML file, with no storage backend, contexts, expiry or cached
 * permission data as in LuckPerms, and these nodes never change what a player's Bukkit
 * hasPermission returns.
 */
package standin.luckperms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.group.GroupLoadEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for LuckPerms (its implementation can't be had here): an in-memory implementation of
 * the members of the real net.luckperms:api interfaces that BellLP calls, built as dynamic proxies;
 * any other member throws UnsupportedOperationException. Groups and users hold permission nodes
 * (true or false), weight nodes (weight.N) and inheritance nodes (group.NAME). The state is read
 * from plugins/LuckPerms/state.yml at enable and written after every change:
 * <pre>
 * groups:
 *   vip: [weight.10, group.default, bellchat.color, -essentials.fly]   # '-' marks a false node
 * users:
 *   &lt;uuid&gt;: {name: Alex, nodes: [group.default]}
 * </pre>
 * Futures run their async stages on the server's async scheduler and never wait on the main
 * thread. Console: {@code lp creategroup <name>}.
 */
public final class LuckPermsStandIn extends JavaPlugin implements CommandExecutor, Listener {

    private final Object lock = new Object();
    private final Map<String, Holder> groups = new LinkedHashMap<>();
    private final Map<UUID, Holder> users = new LinkedHashMap<>();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private File stateFile;
    private LuckPerms api;

    private record Subscriber(Class<?> type, Consumer<Object> handler) {
    }

    /** A group (name) or a user (uuid and name) with its nodes. */
    private final class Holder {
        private final UUID uuid;
        private String name;
        private final Set<Node> nodes = new LinkedHashSet<>();
        private Set<Node> saved = Set.of();
        private final Object proxy;

        private Holder(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
            this.proxy = uuid == null ? Proxies.of(Group.class, holderMethods()) : Proxies.of(User.class, holderMethods());
        }

        private Map<String, Function<Object[], Object>> holderMethods() {
            Map<String, Function<Object[], Object>> m = new LinkedHashMap<>();
            m.put("getName", a -> name);
            m.put("getUsername", a -> name);
            m.put("getFriendlyName", a -> uuid == null ? name : Objects.requireNonNullElse(name, uuid.toString()));
            m.put("getUniqueId", a -> uuid);
            m.put("data", a -> nodeMap());
            // The query options argument is ignored: every true inheritance node is followed,
            // parents breadth first, while LuckPerms resolves inheritance against the options'
            // contexts.
            m.put("getInheritedGroups", a -> inheritedGroups());
            return m;
        }

        private NodeMap nodeMap() {
            Map<String, Function<Object[], Object>> m = new LinkedHashMap<>();
            m.put("toCollection", a -> {
                synchronized (lock) {
                    return List.copyOf(nodes);
                }
            });
            m.put("add", a -> {
                synchronized (lock) {
                    return nodes.add((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
                }
            });
            m.put("remove", a -> {
                synchronized (lock) {
                    return nodes.remove((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
                }
            });
            // A one-argument clear given a context set rather than a Predicate removes every node
            // here, whereas LuckPerms removes only the nodes in that context.
            m.put("clear", a -> {
                @SuppressWarnings("unchecked")
                Predicate<Object> test = a.length == 1 && a[0] instanceof Predicate<?> p ? (Predicate<Object>) p : n -> true;
                synchronized (lock) {
                    nodes.removeIf(test);
                }
                return null;
            });
            return Proxies.of(NodeMap.class, m);
        }

        /** The groups this holder inherits, through parents too, each once. */
        private Collection<Group> inheritedGroups() {
            Set<String> seen = new LinkedHashSet<>();
            List<Group> out = new ArrayList<>();
            synchronized (lock) {
                List<Holder> todo = new ArrayList<>(List.of(this));
                while (!todo.isEmpty()) {
                    for (Node n : todo.remove(0).nodes) {
                        if (n instanceof InheritanceNode in && n.getValue() && seen.add(in.getGroupName())) {
                            Holder g = groups.get(in.getGroupName());
                            if (g != null) {
                                out.add((Group) g.proxy);
                                todo.add(g);
                            }
                        }
                    }
                }
            }
            return out;
        }
    }

    @Override
    public void onEnable() {
        stateFile = new File(getDataFolder(), "state.yml");
        load();
        synchronized (lock) {
            groups.computeIfAbsent("default", n -> new Holder(null, n));
        }
        save();
        // Each part is built once; BellLP asks for the managers on every sync.
        GroupManager groupManager = groupManager();
        UserManager userManager = userManager();
        EventBus eventBus = eventBus();
        NodeBuilderRegistry builders = builders();
        NodeMatcherFactory matchers = matchers();
        // Any call to an abstract member of these options throws, unlike LuckPerms' default
        // options, which carry contexts and flags.
        QueryOptions options = Proxies.of(QueryOptions.class, Map.of());
        QueryOptionsRegistry queryOptions = Proxies.of(QueryOptionsRegistry.class, Map.of(
                "defaultNonContextualOptions", b -> options,
                "defaultContextualOptions", b -> options));
        api = Proxies.of(LuckPerms.class, Map.of(
                "getGroupManager", a -> groupManager,
                "getUserManager", a -> userManager,
                "getEventBus", a -> eventBus,
                "getNodeBuilderRegistry", a -> builders,
                "getNodeMatcherFactory", a -> matchers,
                "getQueryOptionsRegistry", a -> queryOptions));
        setProvider(api);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("lp").setExecutor(this);
    }

    @Override
    public void onDisable() {
        setProvider(null);
    }

    /** The API's static builders find the implementation through LuckPermsProvider. */
    private static void setProvider(LuckPerms instance) {
        try {
            Method m = instance == null ? LuckPermsProvider.class.getDeclaredMethod("unregister")
                    : LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            m.setAccessible(true);
            m.invoke(null, instance == null ? new Object[0] : new Object[] {instance});
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot register the LuckPerms stand-in", ex);
        }
    }

    /** As LuckPerms does at login: a user record with the player's name, in the default group. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        synchronized (lock) {
            Holder user = users.computeIfAbsent(event.getPlayer().getUniqueId(), id -> {
                Holder h = new Holder(id, event.getPlayer().getName());
                h.nodes.add(node("group.default", true));
                return h;
            });
            user.name = event.getPlayer().getName();
            user.saved = Set.copyOf(user.nodes);
        }
        save();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 2 && "creategroup".equalsIgnoreCase(args[0])) {
            GroupManager groupManager = api.getGroupManager();
            Group group = groupManager.createAndLoadGroup(args[1].toLowerCase(Locale.ROOT)).join();
            groupManager.saveGroup(group).join();
            sender.sendMessage("[LP] " + group.getName() + " was successfully created.");
        } else {
            sender.sendMessage("[LP] Usage: lp creategroup <name>");
        }
        return true;
    }

    private GroupManager groupManager() {
        return Proxies.of(GroupManager.class, Map.of(
                "createAndLoadGroup", a -> {
                    Holder g;
                    synchronized (lock) {
                        // Unlike LuckPerms, which loads the group from storage, this makes it in
                        // memory or reuses the one held, keeping its nodes; GroupLoadEvent fires
                        // in both cases.
                        g = groups.computeIfAbsent(((String) a[0]).toLowerCase(Locale.ROOT), n -> new Holder(null, n));
                    }
                    post(GroupLoadEvent.class, Map.of("getGroup", b -> g.proxy));
                    return done(g.proxy);
                },
                "saveGroup", a -> {
                    save();
                    return done(null);
                },
                "getGroup", a -> {
                    synchronized (lock) {
                        Holder g = groups.get(((String) a[0]).toLowerCase(Locale.ROOT));
                        return g == null ? null : g.proxy;
                    }
                },
                "getLoadedGroups", a -> {
                    synchronized (lock) {
                        Set<Group> all = new LinkedHashSet<>();
                        groups.values().forEach(g -> all.add((Group) g.proxy));
                        return all;
                    }
                },
                "isLoaded", a -> {
                    synchronized (lock) {
                        return groups.containsKey(((String) a[0]).toLowerCase(Locale.ROOT));
                    }
                }));
    }

    private UserManager userManager() {
        return Proxies.of(UserManager.class, Map.of(
                "loadUser", a -> {
                    synchronized (lock) {
                        // No storage is read: an unknown UUID gets an empty record with no nodes,
                        // and the name argument is used only when the record is new.
                        Holder u = users.computeIfAbsent((UUID) a[0], id -> new Holder(id, a.length > 1 ? (String) a[1] : null));
                        return done(u.proxy);
                    }
                },
                "getUser", a -> {
                    synchronized (lock) {
                        Holder u = a[0] instanceof UUID id ? users.get(id) : users.values().stream()
                                .filter(h -> ((String) a[0]).equalsIgnoreCase(h.name)).findFirst().orElse(null);
                        return u == null ? null : u.proxy;
                    }
                },
                "lookupUniqueId", a -> {
                    synchronized (lock) {
                        // Only users already held here are searched, by name ignoring case;
                        // LuckPerms also looks the name up in its storage.
                        return done(users.values().stream().filter(h -> ((String) a[0]).equalsIgnoreCase(h.name))
                                .map(h -> h.uuid).findFirst().orElse(null));
                    }
                },
                "saveUser", a -> {
                    User user = (User) a[0];
                    boolean changed;
                    synchronized (lock) {
                        Holder u = users.get(user.getUniqueId());
                        changed = !u.saved.equals(Set.copyOf(u.nodes));
                        u.saved = Set.copyOf(u.nodes);
                    }
                    save();
                    if (changed) {
                        post(UserDataRecalculateEvent.class, Map.of("getUser", b -> user));
                    }
                    return done(null);
                },
                "searchAll", a -> {
                    NodeMatcher<?> matcher = (NodeMatcher<?>) a[0];
                    Map<UUID, Collection<Node>> found = new LinkedHashMap<>();
                    synchronized (lock) {
                        for (Holder u : users.values()) {
                            List<Node> hits = u.nodes.stream().filter(matcher::test).toList();
                            if (!hits.isEmpty()) {
                                found.put(u.uuid, hits);
                            }
                        }
                    }
                    return done(found);
                }));
    }

    private EventBus eventBus() {
        return Proxies.of(EventBus.class, Map.of("subscribe", a -> {
            @SuppressWarnings("unchecked")
            Consumer<Object> handler = (Consumer<Object>) a[a.length - 1];
            subscribers.add(new Subscriber((Class<?>) a[a.length - 2], handler));
            // This subscription has no working members, so close() throws
            // UnsupportedOperationException and the handler stays registered, unlike LuckPerms,
            // where close() unsubscribes.
            return Proxies.of(EventSubscription.class, Map.of());
        }));
    }

    /** Calls the subscribers of an event type on this thread; a failing one is logged. */
    private <T extends LuckPermsEvent> void post(Class<T> type, Map<String, Function<Object[], Object>> members) {
        Map<String, Function<Object[], Object>> m = new LinkedHashMap<>(members);
        m.put("getLuckPerms", a -> api);
        m.put("getEventType", a -> type);
        T event = Proxies.of(type, m);
        for (Subscriber s : subscribers) {
            if (s.type().isAssignableFrom(type)) {
                try {
                    s.handler().accept(event);
                } catch (RuntimeException ex) {
                    getLogger().warning("Event handler for " + type.getSimpleName() + " failed: " + ex);
                }
            }
        }
    }

    private NodeBuilderRegistry builders() {
        return Proxies.of(NodeBuilderRegistry.class, Map.of(
                "forPermission", a -> builder(PermissionNode.Builder.class, "permission", ""),
                "forWeight", a -> builder(WeightNode.Builder.class, "weight", "weight."),
                "forInheritance", a -> builder(InheritanceNode.Builder.class, "group", "group.")));
    }

    /** A node builder whose setter (permission, weight or group) gives the key after the prefix. */
    private <B> B builder(Class<B> type, String setter, String prefix) {
        String[] key = {prefix};
        boolean[] value = {true};
        Object[] self = new Object[1];
        self[0] = Proxies.of(type, Map.of(
                setter, a -> {
                    key[0] = prefix + String.valueOf(a[0]).toLowerCase(Locale.ROOT);
                    return self[0];
                },
                "value", a -> {
                    value[0] = (Boolean) a[0];
                    return self[0];
                },
                "build", a -> node(key[0], value[0])));
        return type.cast(self[0]);
    }

    private NodeMatcherFactory matchers() {
        return Proxies.of(NodeMatcherFactory.class, Map.of("key", a -> {
            String key = a[0] instanceof Node n ? n.getKey() : (String) a[0];
            return Proxies.of(NodeMatcher.class, Map.of("test", b -> b[0] instanceof Node n && n.getKey().equalsIgnoreCase(key)));
        }));
    }

    /** A node of the type its key names, equal to any node with the same key and value. */
    static Node node(String key, boolean value) {
        Map<String, Function<Object[], Object>> m = new LinkedHashMap<>();
        m.put("getKey", a -> key);
        m.put("getValue", a -> value);
        // Equality and hashing use only key and value; LuckPerms nodes also compare contexts and
        // expiry, which these nodes lack.
        m.put("equals", a -> a[0] instanceof Node n && n.getKey().equals(key) && n.getValue() == value);
        m.put("hashCode", a -> Objects.hash(key, value));
        m.put("toString", a -> value ? key : "-" + key);
        if (key.startsWith("weight.")) {
            m.put("getWeight", a -> Integer.parseInt(key.substring(7)));
            return Proxies.of(WeightNode.class, m);
        }
        if (key.startsWith("group.")) {
            m.put("getGroupName", a -> key.substring(6));
            return Proxies.of(InheritanceNode.class, m);
        }
        m.put("getPermission", a -> key);
        return Proxies.of(PermissionNode.class, m);
    }

    private static Node parse(String text) {
        return text.startsWith("-") ? node(text.substring(1), false) : node(text, true);
    }

    private <T> CompletableFuture<T> done(T value) {
        CompletableFuture<T> future = new AsyncFuture<>(r -> Bukkit.getScheduler().runTaskAsynchronously(this, r));
        // The future is already complete when returned, so join() returns at once, where LuckPerms
        // completes its storage calls later; only async stages use the Bukkit async scheduler.
        future.complete(value);
        return future;
    }

    /** A future whose async stages run on the given executor, as LuckPerms' own do. */
    private static final class AsyncFuture<T> extends CompletableFuture<T> {
        private final Executor executor;

        private AsyncFuture(Executor executor) {
            this.executor = executor;
        }

        @Override
        public Executor defaultExecutor() {
            return executor;
        }

        @Override
        public <U> CompletableFuture<U> newIncompleteFuture() {
            return new AsyncFuture<>(executor);
        }
    }

    private void load() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(stateFile);
        synchronized (lock) {
            ConfigurationSection g = yml.getConfigurationSection("groups");
            for (String name : g == null ? Set.<String>of() : g.getKeys(false)) {
                Holder h = groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new Holder(null, n));
                g.getStringList(name).forEach(s -> h.nodes.add(parse(s)));
            }
            ConfigurationSection u = yml.getConfigurationSection("users");
            for (String id : u == null ? Set.<String>of() : u.getKeys(false)) {
                Holder h = new Holder(UUID.fromString(id), u.getString(id + ".name"));
                u.getStringList(id + ".nodes").forEach(s -> h.nodes.add(parse(s)));
                h.saved = Set.copyOf(h.nodes);
                users.put(h.uuid, h);
            }
        }
    }

    private void save() {
        synchronized (lock) {
            YamlConfiguration yml = new YamlConfiguration();
            for (Holder g : groups.values()) {
                yml.set("groups." + g.name, g.nodes.stream().map(Object::toString).toList());
            }
            for (Holder u : users.values()) {
                yml.set("users." + u.uuid + ".name", u.name);
                yml.set("users." + u.uuid + ".nodes", u.nodes.stream().map(Object::toString).toList());
            }
            try {
                yml.save(stateFile);
            } catch (IOException ex) {
                getLogger().warning("Cannot write " + stateFile + ": " + ex.getMessage());
            }
        }
    }
}
