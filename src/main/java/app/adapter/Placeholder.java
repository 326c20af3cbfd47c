/*
 * Declares an empty final class with no fields or methods.
 */
package app.adapter;

public final class Placeholder {
}
