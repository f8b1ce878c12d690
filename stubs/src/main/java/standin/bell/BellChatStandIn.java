package standin.bell;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for BellChat (the maker's plug-in can't be had here): its config and reload(). */
public final class BellChatStandIn extends StandInPlugin {

    /** Called by BellLP after it writes this config, and to refresh players after a group change. */
    public void reload() {
        reloadConfig();
        ConfigurationSection formats = getConfig().getConfigurationSection("group-formats");
        getLogger().info("BellChat reloaded: " + (formats == null ? 0 : formats.getKeys(false).size()) + " group formats, notify "
                + getConfig().getStringList("vip-notification.notification-groups"));
    }
}
