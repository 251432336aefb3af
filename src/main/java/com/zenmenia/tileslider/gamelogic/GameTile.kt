/*
 * Holds one grid cell's colour code and selection flag. It maps the code to an Android colour int
 * for drawing, or to a tile drawable; EMPTY and any unknown code fall back to dark grey.
 */
package com.zenmenia.tileslider.gamelogic

import android.graphics.Color

import com.zenmenia.tileslider.R

class GameTile(val x: Int, val y: Int) {

    var color = EMPTY
    var selected = false

    fun toggleSelected() {
            selected = !selected
    }

    fun getColorValue(): Int{
        return when(color){
            RED -> Color.RED
            BLUE -> Color.BLUE
            YELLOW -> Color.YELLOW
            GREEN -> Color.GREEN
            WHITE -> Color.WHITE
            // Purple has no Color constant, so it is parsed from a hex string.
            PURPLE -> Color.parseColor("#8B00FF")
            BLACK -> Color.BLACK
            else -> Color.DKGRAY
        }
    }

    fun getColorTile(): Int{
        return when(color){
            RED -> R.drawable.redtile
            BLUE -> R.drawable.bluetile
            YELLOW -> R.drawable.yellowtile
            GREEN -> R.drawable.greentile
            WHITE -> R.drawable.whitetile
            PURPLE -> R.drawable.purpletile
            BLACK -> R.drawable.blacktile
            else -> R.drawable.dkgraytile
        }
    }
}
