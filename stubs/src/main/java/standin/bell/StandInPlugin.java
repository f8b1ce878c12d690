package standin.bell;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a sibling Bell plug-in (BellLands, BellTrade, BellMarket as they are; the base of the
 * others): a plug-in with its name and a data folder holding a config.yml, created empty if missing,
 * which BellLP's sync writes into.
 */
public class StandInPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        File config = new File(getDataFolder(), "config.yml");
        try {
            Files.createDirectories(getDataFolder().toPath());
            if (!config.exists()) {
                Files.createFile(config.toPath());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        reloadConfig();
    }
}
