/*
 * An empty package-private class with no fields or methods.
 */
package com.norralin.ubimaplib.data;

class UnusedHelper {
}
