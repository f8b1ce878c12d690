package pl.evtara.lands.pro;

import standin.bell.StandInPlugin;

/**
 * Stand-in for BellLandsPro (the maker's plug-in can't be had here), under the class name BellLP
 * loads: its config and the limits manager BellLP calls to refresh players.
 */
public final class BellLandsPro extends StandInPlugin {

    private static BellLandsPro instance;
    private final LimitsManager limitsManager = new LimitsManager(this);

    @Override
    public void onEnable() {
        instance = this;
        super.onEnable();
    }

    public static BellLandsPro getInstance() {
        return instance;
    }

    public LimitsManager getLimitsManager() {
        return limitsManager;
    }
}
