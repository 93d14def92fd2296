/*
 * Checked exception in this package, distinct from java.text.ParseException; it carries no
 * message.
 */
package ru.melritra.pandect;

public class ParseException extends Exception {
    public ParseException() {}
}
