/*
 * Package-private enum of the two HTTP verbs, GET and POST.
 */
package ru.melritra.pandect;

enum HttpMethod {
    GET, POST
}
