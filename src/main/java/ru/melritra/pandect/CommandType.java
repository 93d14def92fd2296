/*
 * Plain enum of eight constants, with no fields or methods of its own.
 */
package ru.melritra.pandect;

public enum CommandType {
    FULL_LOGON, AUTO_LOGON, LOGOUT, WAKEUP, RUN_COMMAND, I_AM_ALIVE, UPDATES, LOAD_EVENTS
}
