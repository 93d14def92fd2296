/*
 * Checked exception without a message or cause; its type alone signals the failure.
 */
package ru.melritra.pandect;

public class LogonException extends Exception {
    public LogonException() {}
}
