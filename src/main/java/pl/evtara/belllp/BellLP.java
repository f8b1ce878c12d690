/*
 * Starts the plugin. onEnable builds the language manager, group registry and sync orchestrator in
 * that order and exposes them through BellLPAPI. It then hooks the LuckPerms event bus and the
 * BellGate bridge, wires the /belllp command and the GUI listener, and schedules a first full
 * sync. The static instance and the three component fields are the state other classes reach
 * through getInstance and the getters.
 */
package pl.evtara.belllp;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import pl.evtara.belllp.api.BellLPAPI;
import pl.evtara.belllp.command.BellLPCommand;
import pl.evtara.belllp.config.LangManager;
import pl.evtara.belllp.gui.GuiListener;
import pl.evtara.belllp.integration.BellGateBridge;
import pl.evtara.belllp.integration.BellHubModule;
import pl.evtara.belllp.listener.LuckPermsSyncListener;
import pl.evtara.belllp.registry.GroupRegistry;
import pl.evtara.belllp.sync.SyncOrchestrator;

/**
 * Hub group/membership: LuckPerms groups + Bell ecosystem sync + BellGate VIP bridge.
 */
public final class BellLP extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared in onDisable, so getInstance returns null outside
     * the enabled period.
     */
    private static BellLP instance;

    private LangManager langManager;
    private GroupRegistry groupRegistry;
    private SyncOrchestrator syncOrchestrator;

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only when none exists on disk yet.
        saveDefaultConfig();
        printBanner();

        langManager = new LangManager(this);
        groupRegistry = new GroupRegistry(this);
        // Loaded before the orchestrator and API exist, so groups are already present when the API
        // and the delayed sync can first use them.
        groupRegistry.reload();

        syncOrchestrator = new SyncOrchestrator(this);
        // BellLPAPI.get throws until this call, so other plugins can use the API only from this
        // point of enabling onward.
        BellLPAPI.init(this, syncOrchestrator);
        registerLuckPermsListener();

        BellGateBridge.register(this);

        BellLPCommand cmd = new BellLPCommand(this);
        // getCommand returns null when belllp isn't declared in plugin.yml, and this check keeps
        // enable from failing with a NullPointerException in that case.
        if (getCommand("belllp") != null) {
            getCommand("belllp").setExecutor(cmd);
            getCommand("belllp").setTabCompleter(cmd);
        }

        getServer().getPluginManager().registerEvents(new GuiListener(), this);

        // Deferred by 40 ticks, about two seconds at the normal 20 ticks per second, and run on
        // the main thread. The setting defaults to true, so a missing key still triggers the full
        // sync.
        getServer().getScheduler().runTaskLater(this, () -> {
            if (!getConfig().getBoolean("sync.initial-sync-on-enable", true)) {
                getLogger().info("Initial sync skipped (sync.initial-sync-on-enable: false). Run /belllp import then /belllp sync.");
                return;
            }
            int synced = syncOrchestrator.syncAll();
            getLogger().info("Initial ecosystem sync: " + synced + " groups.");
        }, 40L);

        if (getServer().getPluginManager().getPlugin("BellHub") != null) {
            // Catching Throwable also covers linkage errors from the optional BellHub integration,
            // so a failure there only logs a warning and enabling continues.
            try {
                BellHubModule.register(this);
                getLogger().info("Zarejestrowano modul BellLP w panelu BellHub.");
            } catch (Throwable t) {
                getLogger().warning("Nie udalo sie zarejestrowac modulu BellHub: " + t.getMessage());
            }
        }

        getLogger().info("BellLP loaded — Bell ecosystem group sync hub.");
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /**
     * Re-reads config.yml, then refreshes language, registry and both adapter hooks before syncing
     * everything, so the sync runs against the new settings. Each step is skipped while its
     * component is still null.
     */
    public void reload() {
        reloadConfig();
        if (langManager != null) langManager.reload();
        if (groupRegistry != null) groupRegistry.reload();
        if (syncOrchestrator != null) syncOrchestrator.luckPermsAdapter().tryHook();
        if (syncOrchestrator != null) syncOrchestrator.membershipAdapter().tryHook();
        if (syncOrchestrator != null) syncOrchestrator.syncAll();
    }

    /**
     * Reloads only config and messages; unlike reload, it doesn't touch groups or sync. The log
     * line falls back to "en" when language is unset.
     */
    public void reloadLanguage() {
        reloadConfig();
        if (langManager != null) langManager.reload();
        getLogger().info("BellLP language: " + getConfig().getString("language", "en"));
    }

    private void registerLuckPermsListener() {
        RegisteredServiceProvider<LuckPerms> provider = getServer().getServicesManager().getRegistration(LuckPerms.class);
        // Without a registered LuckPerms service the method logs and returns, and the plugin keeps
        // running without the event-bus listener.
        if (provider == null) {
            getLogger().warning("LuckPerms not found — auto group discovery disabled.");
            return;
        }
        LuckPerms api = provider.getProvider();
        LuckPermsSyncListener.register(api.getEventBus(), this);
        getLogger().info("LuckPerms event bus connected.");
    }

    private void printBanner() {
        ConsoleCommandSender c = Bukkit.getConsoleSender();
        c.sendMessage("§r");
        c.sendMessage("§6  ██████╗ ███████╗██╗     ██╗          ");
        c.sendMessage("§6  ██╔══██╗██╔════╝██║     ██║          ");
        c.sendMessage("§6  ██████╔╝█████╗  ██║     ██║          ");
        c.sendMessage("§6  ██╔══██╗██╔══╝  ██║     ██║          ");
        c.sendMessage("§6  ██████╔╝███████╗███████╗███████╗§r§f LP");
        c.sendMessage("§6  ╚═════╝ ╚══════╝╚══════╝╚══════╝     ");
        c.sendMessage("§r");
        c.sendMessage("§7  Version §f" + getDescription().getVersion() + "  §7│  Author §bKorvin");
        c.sendMessage("§7  Status  §aFree §7│ §7Bell Ecosystem Sync");
        c.sendMessage("§r");
    }

    public static BellLP getInstance() {
        return instance;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public GroupRegistry getGroupRegistry() {
        return groupRegistry;
    }

    public SyncOrchestrator getSyncOrchestrator() {
        return syncOrchestrator;
    }
}
