/*
 * Supplies the calling thread's ThreadLocalRandom as the platform Random, checked for null before
 * it is returned.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;

import app.platform.PlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends PlatformRandom {

  @Override
  public Random getRandom() {
    ThreadLocalRandom random = ThreadLocalRandom.current();
    Intrinsics.checkNotNull(random, "ThreadLocalRandom.current()");
    return random;
  }
}
