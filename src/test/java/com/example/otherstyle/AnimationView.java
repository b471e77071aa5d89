package com.example.otherstyle;

/** The AnimationView of an installed style package: making one records "otherstyle.made" as a system property. */
public class AnimationView {
    /**
     * Takes Object, so any context can be passed. Tests read the property to tell that a view was
     * made.
     */
    public AnimationView(Object context) {
        System.setProperty("otherstyle.made", "true");
    }
}
