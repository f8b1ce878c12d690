package standin.bell;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import pl.evtara.bellgate.vip.VipEcosystemHooks;

/**
 * Stand-in for BellGate (the maker's plug-in can't be had here): its config and the VIP hooks.
 * Console: {@code bellgate vip grant|revoke <player>} passes the player's UUID to the hooks.
 */
public final class BellGateStandIn extends StandInPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        super.onEnable();
        getCommand("bellgate").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3 || !"vip".equalsIgnoreCase(args[0])
                || !("grant".equalsIgnoreCase(args[1]) || "revoke".equalsIgnoreCase(args[1]))) {
            sender.sendMessage("Usage: bellgate vip grant|revoke <player>");
            return true;
        }
        boolean grant = "grant".equalsIgnoreCase(args[1]);
        UUID player = getServer().getOfflinePlayer(args[2]).getUniqueId();
        getLogger().info("VIP " + (grant ? "granted to " : "revoked from ") + args[2] + " (" + player + ")");
        VipEcosystemHooks.fire(player, grant);
        return true;
    }
}
