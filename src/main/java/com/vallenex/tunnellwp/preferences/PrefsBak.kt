/*
 * Declares PrefsBak, a class with no fields, parameters or methods.
 */
package com.vallenex.tunnellwp.preferences

class PrefsBak
