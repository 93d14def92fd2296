/*
 * Checked exception carrying only its type and the stack trace captured when it is constructed.
 */
package ru.melritra.pandect;

public class StorageException extends Exception {
    public StorageException() {}
}
