/*
 * Holds one compile-time constant, OWNER, set to false here.
 */
package com.rennoto.films;

final class BuildFlavor {
    static final boolean OWNER=false;
}
