package me.jessyan.autosize.unit;

/**
 * Stand-in for AndroidAutoSize's units settings: it records which sub-unit (pt) the app's
 * dimensions are written in, and adapts nothing itself.
 */
public class UnitsManager {
    private Subunits supportSubunits;

    public UnitsManager setSupportSubunits(Subunits supportSubunits) {
        this.supportSubunits = supportSubunits;
        return this;
    }
}
