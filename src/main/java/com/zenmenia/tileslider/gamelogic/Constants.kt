/*
 * Point values for game events and integer tile colour codes; EMPTY and DKGRAY share code zero.
 */
package com.zenmenia.tileslider.gamelogic

const val POINTS_FOR_LEVEL_COMPLETE = 500
const val POINTS_FOR_REMAINING_MOVES_BONUS = 10
const val POINTS_FOR_MATCH = 100
const val POINTS_FOR_MOVE = -10

const val EMPTY = 0
const val DKGRAY = 0
const val RED =  1
const val BLUE = 2
const val YELLOW = 3
const val GREEN = 4
const val WHITE = 5
const val PURPLE = 6
const val BLACK = 7
