package de.norrenor.cardboard;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
