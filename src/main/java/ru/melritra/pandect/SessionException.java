/*
 * Checked exception holding no data beyond its inherited stack trace.
 */
package ru.melritra.pandect;

public class SessionException extends Exception {
    public SessionException() {}
}
