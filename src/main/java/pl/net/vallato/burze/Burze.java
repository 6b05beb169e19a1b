/*
 * Declares an empty final class with no fields or methods in the root package.
 */
package pl.net.vallato.burze;

public final class Burze {}
