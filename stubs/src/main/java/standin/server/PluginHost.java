package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Part of the stand-in host: loads plug-ins from their plugin.yml (soft dependencies first), keeps
 * their commands, event handlers and services.
 */
final class PluginHost implements PluginManager, ServicesManager {

    private final ConsoleServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    private record Registered(Listener listener, Method method, Class<?> type, Plugin plugin) {
    }

    PluginHost(ConsoleServer server) {
        this.server = server;
    }

    /** Loads every plug-in first, so getPlugin finds later ones too, then enables them in order. */
    void loadAndEnable(List<ClassLoader> loaders) {
        Map<String, JavaPlugin> loaded = new LinkedHashMap<>();
        for (ClassLoader loader : loaders) {
            try (InputStream in = resource(loader, "plugin.yml")) {
                if (in == null) {
                    server.print("[SEVERE] No plugin.yml in " + loader);
                    continue;
                }
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
                Map<String, PluginCommand> own = new LinkedHashMap<>();
                for (String name : description.getCommands()) {
                    PluginCommand command = new PluginCommand(name);
                    own.put(name, command);
                    // Keyed by lower-cased name only, so a later plug-in's command of the same
                    // name replaces an earlier one; Bukkit also registers aliases and
                    // plugin-prefixed labels.
                    commands.put(name.toLowerCase(Locale.ROOT), command);
                }
                plugin.init(server, description, new File(server.runDir(), "plugins/" + description.getName()),
                        loader, logger(description.getName()), own);
                loaded.put(description.getName(), plugin);
            } catch (IOException | ReflectiveOperationException | RuntimeException ex) {
                server.report(ex);
            }
        }
        plugins.putAll(loaded);
        List<JavaPlugin> order = new ArrayList<>();
        // Only soft dependencies shape this order; depend entries are neither ordered on nor
        // checked, unlike Bukkit.
        while (order.size() < loaded.size()) {
            for (JavaPlugin p : loaded.values()) {
                if (!order.contains(p) && p.getDescription().getSoftDepend().stream()
                        .allMatch(dep -> !loaded.containsKey(dep) || order.contains(loaded.get(dep)))) {
                    order.add(p);
                    break;
                }
            }
        }
        for (JavaPlugin plugin : order) {
            server.print("[INFO] [" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
                plugin.onEnable();
            } catch (Throwable ex) {
                server.report(ex);
                plugin.setEnabled(false);
            }
        }
    }

    /**
     * Unlike Bukkit, disabling only calls onDisable: handlers, services and scheduled tasks stay
     * registered, though callEvent skips handlers of disabled plug-ins.
     */
    void disableAll() {
        List<JavaPlugin> reverse = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(reverse);
        for (JavaPlugin plugin : reverse) {
            if (plugin.isEnabled()) {
                server.print("[INFO] [" + plugin.getName() + "] Disabling " + plugin.getName());
                plugin.setEnabled(false);
                try {
                    plugin.onDisable();
                } catch (Throwable ex) {
                    server.report(ex);
                }
            }
        }
    }

    PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    static InputStream resource(ClassLoader loader, String name) throws IOException {
        URL url = loader instanceof URLClassLoader jar ? jar.findResource(name) : loader.getResource(name);
        return url == null ? null : url.openStream();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    server.report(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Registered(listener, method, method.getParameterTypes()[0], plugin));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order; EventHandler priority and ignoreCancelled, which
        // Bukkit honours, are ignored here.
        for (Registered h : handlers) {
            if (h.type().isInstance(event) && h.plugin().isEnabled()) {
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException ex) {
                    server.print("[SEVERE] Could not pass event " + event.getEventName() + " to " + h.plugin().getName());
                    server.report(ex.getCause());
                } catch (IllegalAccessException ex) {
                    server.report(ex);
                }
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Plugin and priority are ignored and each registration replaces the last, where Bukkit
        // keeps all of them and returns the highest-priority one.
        services.put(service, new RegisteredServiceProvider<>(provider));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
