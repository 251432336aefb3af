/*
 * Pairs a name with a score; ordering uses the score alone, lowest first, and the string
 * constructor throws on a non-number.
 */
package com.zenmenia.tileslider.gamelogic

class Score(val name: String, val score: Int) : Comparable<Score>{
    constructor(name: String, scoreStr: String) : this(name, scoreStr.toInt())

    override fun toString(): String {
        return "$name - $score"
    }

    override fun compareTo(other: Score): Int {
        return when{
            score < other.score  -> -1
            score > other.score -> 1
            else -> 0
        }
    }

}
