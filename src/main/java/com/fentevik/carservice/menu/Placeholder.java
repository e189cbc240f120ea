/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fentevik.carservice.menu;

class Placeholder {
}
