/*
 * Holds one group's settings as an immutable value: weight, two permission lists, four records of
 * per-plugin limits and a death-chest flag. Both the Builder and every with-method end in the
 * constructor, which turns null lists into empty ones and null effect records into their defaults,
 * so each path gets the same normalization. A change never edits an instance; a with-method
 * returns a new one with a single field replaced. contentEquals compares two definitions while
 * ignoring the name and the order of permissions.
 */
package pl.evtara.belllp.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class BellGroupDefinition {
    private final String name;
    private final int weight;
    private final List<String> permissions;
    private final List<String> lpPermissions;
    private final BellLandsProEffects bellLandsPro;
    private final BellLandsEffects bellLands;
    private final BellTradeEffects bellTrade;
    private final BellChatEffects bellChat;
    private final boolean vipDeathChest;

    public BellGroupDefinition(
            String name,
            int weight,
            List<String> permissions,
            List<String> lpPermissions,
            BellLandsProEffects bellLandsPro,
            BellLandsEffects bellLands,
            BellTradeEffects bellTrade,
            BellChatEffects bellChat,
            boolean vipDeathChest
    ) {
        this.name = name;
        this.weight = weight;
        // A null list becomes empty, and List.copyOf gives an unmodifiable copy, so later changes
        // to the caller's list do not reach this definition; it throws NullPointerException if any
        // element is null.
        this.permissions = List.copyOf(permissions != null ? permissions : List.of());
        this.lpPermissions = List.copyOf(lpPermissions != null ? lpPermissions : List.of());
        // Null effect records fall back to their defaults, so the accessors below never return
        // null; Builder setters given null rely on this.
        this.bellLandsPro = bellLandsPro != null ? bellLandsPro : BellLandsProEffects.defaults();
        this.bellLands = bellLands != null ? bellLands : BellLandsEffects.defaults();
        this.bellTrade = bellTrade != null ? bellTrade : BellTradeEffects.defaults();
        this.bellChat = bellChat != null ? bellChat : BellChatEffects.defaults();
        this.vipDeathChest = vipDeathChest;
    }

    public String name() { return name; }
    public int weight() { return weight; }
    public List<String> permissions() { return permissions; }
    public List<String> lpPermissions() { return lpPermissions; }
    public BellLandsProEffects bellLandsPro() { return bellLandsPro; }
    public BellLandsEffects bellLands() { return bellLands; }
    public BellTradeEffects bellTrade() { return bellTrade; }
    public BellChatEffects bellChat() { return bellChat; }
    public boolean vipDeathChest() { return vipDeathChest; }

    /**
     * Each with-method rebuilds through the constructor, so the copy gets the same null handling
     * and list copying while the original stays unchanged.
     */
    public BellGroupDefinition withBellLandsPro(BellLandsProEffects value) {
        return new BellGroupDefinition(name, weight, permissions, lpPermissions, value, bellLands, bellTrade, bellChat, vipDeathChest);
    }

    public BellGroupDefinition withBellLands(BellLandsEffects value) {
        return new BellGroupDefinition(name, weight, permissions, lpPermissions, bellLandsPro, value, bellTrade, bellChat, vipDeathChest);
    }

    public BellGroupDefinition withBellTrade(BellTradeEffects value) {
        return new BellGroupDefinition(name, weight, permissions, lpPermissions, bellLandsPro, bellLands, value, bellChat, vipDeathChest);
    }

    public BellGroupDefinition withBellChat(BellChatEffects value) {
        return new BellGroupDefinition(name, weight, permissions, lpPermissions, bellLandsPro, bellLands, bellTrade, value, vipDeathChest);
    }

    public BellGroupDefinition withVipDeathChest(boolean value) {
        return new BellGroupDefinition(name, weight, permissions, lpPermissions, bellLandsPro, bellLands, bellTrade, bellChat, value);
    }

    /**
     * A null list here yields an empty permission list rather than an error.
     */
    public BellGroupDefinition withPermissions(List<String> newPermissions) {
        return new BellGroupDefinition(name, weight, newPermissions, lpPermissions, bellLandsPro, bellLands, bellTrade, bellChat, vipDeathChest);
    }

    public BellGroupDefinition withLpPermissions(List<String> newLpPermissions) {
        return new BellGroupDefinition(name, weight, permissions, newLpPermissions, bellLandsPro, bellLands, bellTrade, bellChat, vipDeathChest);
    }

    public BellGroupDefinition withWeight(int newWeight) {
        return new BellGroupDefinition(name, newWeight, permissions, lpPermissions, bellLandsPro, bellLands, bellTrade, bellChat, vipDeathChest);
    }

    /**
     * Compares every field except the name, so two groups with identical settings count as equal.
     * Permission lists are compared as sets, so order and duplicates are ignored: ["a","b"] equals
     * ["b","a","a"]. A null argument gives false.
     */
    public boolean contentEquals(BellGroupDefinition other) {
        if (other == null) {
            return false;
        }
        return weight == other.weight()
                && vipDeathChest == other.vipDeathChest()
                && new HashSet<>(permissions).equals(new HashSet<>(other.permissions()))
                && new HashSet<>(lpPermissions).equals(new HashSet<>(other.lpPermissions()))
                && bellLandsPro.equals(other.bellLandsPro())
                && bellLands.equals(other.bellLands())
                && bellTrade.equals(other.bellTrade())
                && bellChat.equals(other.bellChat());
    }

    /**
     * These defaults match the fallback numbers GroupRegistry uses when a config key is missing,
     * e.g. 100 chunks and 3 homes.
     */
    public record BellLandsProEffects(int maxChunks, int maxNamedClaims, int maxClaimGroups, int maxHomes) {
        public static BellLandsProEffects defaults() {
            return new BellLandsProEffects(100, 5, 5, 3);
        }
    }

    public record BellLandsEffects(int maxWarps) {
        public static BellLandsEffects defaults() {
            return new BellLandsEffects(3);
        }
    }

    public record BellTradeEffects(int marketLimit) {
        public static BellTradeEffects defaults() {
            return new BellTradeEffects(5);
        }
    }

    /**
     * defaults() gives the format below with join notification and AFK kick both off, AFK after
     * 180 seconds and kick after 900 seconds.
     */
    public record BellChatEffects(
            String chatFormat,
            boolean joinNotify,
            int afkAutoSeconds,
            boolean afkKickEnabled,
            int afkKickSeconds
    ) {
        public static BellChatEffects defaults() {
            return new BellChatEffects("{lp-color}{player}{lp-color}:&f {message}", false, 180, false, 900);
        }
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Mutable helper: weight starts at 0, the flag at false, both lists empty and every effect
     * record at its defaults until a setter changes it.
     */
    public static final class Builder {
        private final String name;
        private int weight;
        private final List<String> permissions = new ArrayList<>();
        private final List<String> lpPermissions = new ArrayList<>();
        private BellLandsProEffects bellLandsPro = BellLandsProEffects.defaults();
        private BellLandsEffects bellLands = BellLandsEffects.defaults();
        private BellTradeEffects bellTrade = BellTradeEffects.defaults();
        private BellChatEffects bellChat = BellChatEffects.defaults();
        private boolean vipDeathChest;

        private Builder(String name) {
            this.name = name;
        }

        public Builder weight(int weight) {
            this.weight = weight;
            return this;
        }

        /**
         * Replaces rather than appends: the old contents are cleared first, and null leaves the
         * list empty.
         */
        public Builder permissions(List<String> permissions) {
            this.permissions.clear();
            if (permissions != null) this.permissions.addAll(permissions);
            return this;
        }

        public Builder lpPermissions(List<String> lpPermissions) {
            this.lpPermissions.clear();
            if (lpPermissions != null) this.lpPermissions.addAll(lpPermissions);
            return this;
        }

        /**
         * These setters accept null; build passes it on and the constructor substitutes the
         * record's defaults.
         */
        public Builder bellLandsPro(BellLandsProEffects v) { this.bellLandsPro = v; return this; }
        public Builder bellLands(BellLandsEffects v) { this.bellLands = v; return this; }
        public Builder bellTrade(BellTradeEffects v) { this.bellTrade = v; return this; }
        public Builder bellChat(BellChatEffects v) { this.bellChat = v; return this; }
        public Builder vipDeathChest(boolean v) { this.vipDeathChest = v; return this; }

        /**
         * Hands over snapshot copies of the lists, so calling setters after build does not change
         * a definition already built.
         */
        public BellGroupDefinition build() {
            return new BellGroupDefinition(
                    name,
                    weight,
                    Collections.unmodifiableList(new ArrayList<>(permissions)),
                    Collections.unmodifiableList(new ArrayList<>(lpPermissions)),
                    bellLandsPro,
                    bellLands,
                    bellTrade,
                    bellChat,
                    vipDeathChest
            );
        }
    }
}
