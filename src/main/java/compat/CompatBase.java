package compat;

/**
 * Common base of the static compatibility helpers.
 */
public class CompatBase {
}
