/*
 * Sorts permission node strings into nodes owned by BellLP, which start with bell, and external
 * nodes kept under lp-permissions. Both normalize methods trim and lowercase the input, accept
 * only letters, digits, dots, asterisks, underscores and hyphens, and return null to reject.
 * Derived nodes, the fixed prefixes checked in isDerivedBellPermission plus vipdeathchest.use, are
 * refused by both.
 */
package pl.evtara.belllp.model;

import java.util.Locale;

/**
 * Tells BellLP-managed permissions apart from all other LuckPerms nodes ({@code lp-permissions}).
 */
public final class GroupPermissionRules {

    private static final String VIP_DEATH_CHEST = "vipdeathchest.use";

    private GroupPermissionRules() {
    }

    public static boolean isBellPermission(String perm) {
        if (perm == null || perm.isBlank()) {
            return false;
        }
        String p = perm.trim().toLowerCase(Locale.ROOT);
        return p.startsWith("bell") || VIP_DEATH_CHEST.equals(p);
    }

    public static boolean isLpExternalPermission(String perm) {
        if (!isValidNode(perm)) {
            return false;
        }
        return !isBellPermission(perm) && !isDerivedBellPermission(perm.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Expects an already trimmed, lowercased, non-null node: the prefix tests are case-sensitive
     * and a null argument throws.
     */
    public static boolean isDerivedBellPermission(String perm) {
        if (perm.startsWith("belllands.warps.")) {
            return true;
        }
        if (perm.startsWith("belllandspro.homes.")) {
            return true;
        }
        if (perm.startsWith("belltrade.market.limit.")) {
            return true;
        }
        if (perm.startsWith("belltradepro.market.limit.")) {
            return true;
        }
        return VIP_DEATH_CHEST.equals(perm);
    }

    /**
     * Example: " BellChat.Color " becomes "bellchat.color", while "belllands.warps.5" gives null
     * because it is derived.
     */
    public static String normalizeBellPermission(String input) {
        String perm = normalizeNode(input);
        if (perm == null || !isBellPermission(perm) || isDerivedBellPermission(perm)) {
            return null;
        }
        return perm;
    }

    public static String normalizeLpPermission(String input) {
        String perm = normalizeNode(input);
        if (perm == null || !isLpExternalPermission(perm)) {
            return null;
        }
        return perm;
    }

    private static String normalizeNode(String input) {
        if (input == null) {
            return null;
        }
        String perm = input.trim().toLowerCase(Locale.ROOT);
        if (perm.isEmpty()) {
            return null;
        }
        if (!perm.matches("[a-z0-9.*_-]+")) {
            return null;
        }
        return perm;
    }

    private static boolean isValidNode(String input) {
        return normalizeNode(input) != null;
    }
}
