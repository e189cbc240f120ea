/*
 * Declares an empty package-private class with no members.
 */
package com.fentevik.carservice.counters;

class EmptyPlaceholder {
}
