/*
 * A checked exception with no message or cause, which callers must catch or declare.
 */
package ru.melritra.pandect;

public class PermissionException extends Exception {
    public PermissionException() {}
}
