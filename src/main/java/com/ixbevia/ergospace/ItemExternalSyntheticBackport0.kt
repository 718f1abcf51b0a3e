/*
 * An empty class with no members or behaviour of its own.
 */
package com.ixbevia.ergospace

class ItemExternalSyntheticBackport0
