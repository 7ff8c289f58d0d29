/*
 * Empty class with no members; it only serves as a type.
 */
package app.range;

public class RangesBase {
}
