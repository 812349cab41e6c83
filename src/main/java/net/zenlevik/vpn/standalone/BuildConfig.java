package net.zenlevik.vpn.standalone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
