/*
 * Maps a trust score to one of six ordered tiers, testing thresholds from lowest up so the first
 * match wins.
 */
package com.talvito.villageridentitymod.tracking;

public enum TrustTier {
    HOSTILE,
    WARY,
    NEUTRAL,
    FAMILIAR,
    TRUSTED,
    CHERISHED;

    /**
     * -60 is HOSTILE and -59 WARY, -19 NEUTRAL, 20 FAMILIAR, 60 TRUSTED, and only 100 or more
     * CHERISHED.
     */
    public static TrustTier fromTrust(int trust) {
        if (trust <= -60) {
            return HOSTILE;
        }

        if (trust <= -20) {
            return WARY;
        }

        if (trust < 20) {
            return NEUTRAL;
        }

        if (trust < 60) {
            return FAMILIAR;
        }

        if (trust < 100) {
            return TRUSTED;
        }

        return CHERISHED;
    }
}
