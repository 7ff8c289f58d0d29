package app.platform;

import java.util.Random;

/**
 * Source of the Random instance the platform offers.
 */
public abstract class PlatformRandom {
    public abstract Random getRandom();
}
