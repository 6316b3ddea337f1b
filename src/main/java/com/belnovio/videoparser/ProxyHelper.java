package com.belnovio.videoparser;

public final class ProxyHelper {

    private ProxyHelper() {
    }

    /** Whether the player app's moliproxy is on: the system property moliproxy.enabled. */
    public static boolean isEnabled() {
        return Boolean.getBoolean("moliproxy.enabled");
    }
}
