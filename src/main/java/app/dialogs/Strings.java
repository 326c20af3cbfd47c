/*
 * Declares an empty final class whose only member is a public no-argument constructor.
 */
package app.dialogs;

public final class Strings {

    public Strings() {
    }
}
