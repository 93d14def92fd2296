/*
 * Checked exception with no message; callers tell failures apart by catching this type.
 */
package ru.melritra.pandect;

public class ConnectionException extends Exception {
    public ConnectionException() {}
}
