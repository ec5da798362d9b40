/*
 * Package-private enum naming three UI style variants: OLD, ACER and DEFAULT.
 */
package com.briratec.app.tiles;

enum UIType {
    OLD, ACER, DEFAULT
}
