package me.jessyan.autosize.unit;

/** Stand-in for AndroidAutoSize's sub-units: the app writes its sizes in points. */
public enum Subunits {
    PT
}
