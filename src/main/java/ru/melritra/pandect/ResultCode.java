/*
 * Fourteen result constants in five blank-line groups, with no fields or methods.
 */
package ru.melritra.pandect;

public enum ResultCode {
    UNAVAILABLE, OK, CANCEL, TIMEOUT_EXPIRED,

    INVALID_TOKEN, USER_NOT_FOUND, SESSION_ID_EXPIRED,

    WRONG_RESPONSE, WRONG_UCR,

    GSM_UNREACHABLE, WRONG_PARAMETERS, NO_PERMISSIONS,

    IO_EXCEPTION, UNEXPECTED_EXCEPTION
}
