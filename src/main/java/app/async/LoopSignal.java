/*
 * Tells loop whether to run its body again (Continue) or stop (Break).
 */
package app.async;

public enum LoopSignal {
    Break,
    Continue
}
