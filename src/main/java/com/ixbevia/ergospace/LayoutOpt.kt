/*
 * Record pairing a title, description and notes with items and a score.
 */
package com.ixbevia.ergospace

data class LayoutOpt(val title: String, val desc: String, val items: List<Item>, val score: Int, val notes: String)
