package me.jessyan.autosize;

import me.jessyan.autosize.unit.UnitsManager;

/**
 * Stand-in for the AndroidAutoSize screen-adaptation library's settings singleton: it keeps the
 * units manager that the app configures, and adapts no screen itself.
 */
public class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    private final UnitsManager unitsManager = new UnitsManager();

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public UnitsManager getUnitsManager() {
        return unitsManager;
    }
}
