/*
 * Declares three step values: IDLE, ROOM_W and ROOM_D.
 */
package com.ixbevia.ergospace

enum class Step { IDLE, ROOM_W, ROOM_D }
