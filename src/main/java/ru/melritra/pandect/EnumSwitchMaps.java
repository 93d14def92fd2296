/*
 * Package-private class declaring no fields, constructors or methods.
 */
package ru.melritra.pandect;

class EnumSwitchMaps {
}
