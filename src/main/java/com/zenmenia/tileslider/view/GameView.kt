/*
 * Draws a GameBoard as a grid of tiles, including the dragged path, and turns touch input into
 * tile selections and moves. processTouchEvent shifts each touch sample by the view's window
 * position and passes it to processClick. processClick runs a small state machine held in
 * selectMode: a press selects a tile, a drag builds queuedMoves, and a release either switches to
 * one-step tapping or waits for a confirming tap on the end of the path. A confirming tap calls
 * performQueuedMoves, which replays the path against the board. paintBoard sets tileWidth and
 * tileHeight, and processClick divides by them, so cells map correctly only after at least one
 * draw.
 */
package com.zenmenia.tileslider.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceView
import androidx.core.content.res.ResourcesCompat
import com.zenmenia.tileslider.gamelogic.EMPTY
import com.zenmenia.tileslider.gamelogic.GameBoard
import com.zenmenia.tileslider.gamelogic.POINTS_FOR_LEVEL_COMPLETE
import com.zenmenia.tileslider.gamelogic.POINTS_FOR_REMAINING_MOVES_BONUS

class GameView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : SurfaceView(context, attrs, defStyleAttr)
{
    /**
     * Secondary constructors pass a null attribute set and a zero default style to the primary
     * constructor.
     */
    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    /**
     * Board shared by drawing and touch handling; newGame and newLevel reset it in place instead
     * of replacing it.
     */
    val gb = GameBoard(1)
    /**
     * Pixel size of one cell, recomputed on every paintBoard; starting at 1 keeps the divisions in
     * processClick from dividing by zero before the first draw.
     */
    var tileWidth = 1
    var tileHeight = 1
    /**
     * Margin in pixels around the board; it is taken off both sides when sizing cells and off
     * touch coordinates when mapping them.
     */
    private val offset = 10
    /**
     * Values of selectMode: idle; finger down and dragging from the selected tile; released after
     * a drag, waiting for a confirm tap; released on the selected tile, so each tap moves one
     * step.
     */
    val NO_TILE_SELECTED = 0
    val TILE_SELECTED_MOVE = 1
    val TILE_SELECTED_MOVE_CONFIRM = 2
    val TILE_SELECTED_STEP_MOVE = 3
    var selectMode = NO_TILE_SELECTED
    /**
     * Cells of the dragged path in order, each stored as [x, y]; the first is checked against the
     * selected tile and each later one against the entry before it.
     */
    private val queuedMoves = mutableListOf<Array<Int> >()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        paintBoard(canvas)
        paintGrid(canvas)
    }

    fun newGame() {
        gb.resetBoard(1)
        gb.level = 1
        gb.score = 0
    }

    /**
     * Builds the board for the next level number and leaves score untouched.
     */
    fun newLevel() {
        gb.resetBoard(gb.level + 1)
        // Don't reset score
    }

    private fun paintBoard(canvas: Canvas?) {
        // Integer division, e.g. measuredWidth 500, offset 10, size 6 gives (500 - 20) / 6 = 80,
        // with leftover pixels left at the right edge.
        tileWidth = (measuredWidth - offset - offset) / gb.size
        tileHeight = (measuredHeight - offset - offset) / gb.size
        for (x in 0 until gb.size) {
            for (y in 0 until gb.size) {
                val tile = gb.board[x][y]
                val paint = Paint()
                paint.color = tile.getColorValue()
                paint.style = Paint.Style.FILL

                val tileRect = Rect(offset + (x * tileWidth), offset + (y * tileHeight),
                    offset + (x * tileWidth) + tileWidth, offset + (y * tileHeight) + tileHeight)

                // The tile's drawable resource fills the cell; if either the drawable or the
                // canvas is null, the fill is skipped.
                val tileDrawable = ResourcesCompat.getDrawable(context.resources, tile.getColorTile(), null)
                tileDrawable?.bounds = tileRect

                if (canvas != null && tileDrawable != null)
                {
                    tileDrawable.draw(canvas)
                }

                // The outline is inset by 2 pixels on each side so the 3-pixel stroke stays inside
                // the cell; with tileWidth 80 and x 1 it runs from 92 to 168.
                if (tile.selected)
                {
                    paint.color = Color.CYAN
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 3F
                    canvas?.drawRect(offset + (x * tileWidth) + 2F,
                        offset + (y * tileHeight) + 2F, offset + (x * tileWidth) + 2F + tileWidth - 4F,
                        offset + (y * tileHeight) + 2F + tileHeight - 4F, paint)
                }
            }
        }

        // Draw in the "make new tile" squares
        var movesToAdd = gb.movesUntilAdd
        // Counts down from gb.movesUntilAdd along the path and marks with a dark grey circle each
        // cell where the count reaches zero, then restarts from getMovesToAddForLevel; e.g. 2 then
        // 3 over a six-cell path circles the 2nd and 5th cells.
        for (move in queuedMoves) {
            val paint = Paint()
            paint.color = Color.CYAN
            paint.style = Paint.Style.FILL
            canvas?.drawRect(offset + (move[0] * tileWidth).toFloat(), offset + (move[1] * tileHeight).toFloat(),
                offset + move[0] * tileWidth + tileWidth.toFloat(), offset + move[1] * tileHeight + tileHeight.toFloat(), paint)

            movesToAdd--
            if (movesToAdd == 0) {
                paint.color = Color.DKGRAY
                paint.strokeWidth = (tileWidth / 10F)
                canvas?.drawCircle(offset + move[0] * tileWidth + (tileWidth / 2).toFloat(),
                    offset + move[1] * tileHeight + (tileHeight / 2).toFloat(), (tileWidth / 3).toFloat(), paint)
                movesToAdd = gb.getMovesToAddForLevel()
            }
        }
    }

    /**
     * Draws size + 1 lines each way using the tile sizes from the last paintBoard, so onDraw must
     * call paintBoard first.
     */
    private fun paintGrid(canvas: Canvas?) {
        val size = gb.size
        val paint = Paint()
        paint.color = Color.LTGRAY
        paint.style = Paint.Style.STROKE
        for (x in 0..size) {
            canvas?.drawLine(offset.toFloat(), offset + (x * tileHeight).toFloat(),
                offset + (size * tileWidth).toFloat(), offset + (x * tileHeight).toFloat(), paint)
            canvas?.drawLine(offset + (x * tileWidth).toFloat(), offset.toFloat(),
                offset + (x * tileWidth).toFloat(), offset + (size * tileHeight).toFloat(), paint)
        }
    }

    fun processClick(x: Int, y: Int, action: Int) {
        // Integer division maps pixels to cells: x 175 with offset 10 and tileWidth 80 gives 165 /
        // 80 = 2.
        val tileX = (x - offset) / tileWidth
        val tileY = (y - offset) / tileHeight

        // The separate >= 0 checks are needed because division truncates toward zero, so x 5 would
        // otherwise map to column 0.
        if (x - offset >= 0 && y - offset >= 0 && tileX < gb.size && tileY < gb.size) {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    if (selectMode == NO_TILE_SELECTED) {
                        if (gb.selectedTile == null) {
                            gb.setSelected(tileX, tileY)
                            // Mode changes only if setSelected actually left a tile selected.
                            if (gb.selectedTile != null)
                            {
                                selectMode = TILE_SELECTED_MOVE
                            }
                        }
                    } else if (selectMode == TILE_SELECTED_STEP_MOVE) {
                        // A tap on a valid neighbour moves one step; the mode stays in step mode
                        // unless the board cleared the selection while resolving matches or adding
                        // tiles.
                        if (gb.isValidStepMove(tileX, tileY)) {
                            gb.moveTile(tileX, tileY)
                            gb.checkForMatches()
                            gb.checkToAddTiles()

                            if (gb.selectedTile == null)
                            {
                                selectMode = NO_TILE_SELECTED
                            }
                        } else if (gb.selectedTile?.x == tileX && gb.selectedTile?.y == tileY) {
                            // Deselect the tile and enter regular select mode
                            gb.deSelectTile(tileX, tileY)
                            selectMode = NO_TILE_SELECTED
                        }
                        else {
                            // Invalid tile?
                            if (!gb.isValidStepMove(tileX, tileY)) {
                                if (gb.selectedTile?.x != tileX || gb.selectedTile?.y != tileY) {
                                    // Not previous selected tile (i.e. deselect). Treat it like a new click.
                                    gb.deSelectTile()
                                    selectMode = NO_TILE_SELECTED
                                }
                            }
                        }
                    } else if (selectMode == TILE_SELECTED_MOVE_CONFIRM) {
                        // In confirm mode, a tap on the path's last cell runs the whole path; any
                        // other tap cancels both the path and the selection without selecting the
                        // tapped tile.
                        if (isLastQueuedMove(tileX, tileY)) {
                            // Multimove that should actually move now
                            performQueuedMoves()
                        } else {
                            queuedMoves.clear()
                            gb.deSelectTile()
                            selectMode = NO_TILE_SELECTED
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (selectMode == TILE_SELECTED_MOVE) {
                        // Not allowed to repeat the same tile - make it look like this tile was de-selected
                        if (gb.selectedTile?.x == tileX && gb.selectedTile?.y == tileY) {
                            if (queuedMoves.size == 1)
                                queuedMoves.clear()
                            return
                        }
                        // A cell is appended only when it is new and adjacent to the path's end;
                        // returning to the second-to-last cell pops the last one, e.g. path
                        // (2,3),(2,4) with the finger back on (2,3) drops (2,4).
                        if (!alreadyQueued(tileX, tileY) && isValidNextMove(tileX, tileY))
                            queuedMoves.add(arrayOf(tileX, tileY))
                        else if (alreadyQueued(tileX, tileY) && isPreviousMove(tileX, tileY))
                        {
                            queuedMoves.remove(queuedMoves.last())
                            return
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (selectMode == TILE_SELECTED_MOVE) {
                        // Release on the selected tile enters step mode; any other release, even
                        // with an empty path, waits for confirmation, and with an empty path the
                        // next tap simply cancels.
                        if (gb.selectedTile?.x == tileX && gb.selectedTile?.y == tileY) {
                            selectMode = TILE_SELECTED_STEP_MOVE
                            return
                        }
                        selectMode = TILE_SELECTED_MOVE_CONFIRM
                    }
                }
            }
        }
    }

    /**
     * Each step moves the selected tile one cell, resolves matches and new tiles, then reselects
     * the tile at its new cell so the next moveTile moves it again.
     */
    private fun performQueuedMoves() {
        for (move in queuedMoves) {
            gb.moveTile(move[0], move[1])
            gb.checkForMatches()
            gb.checkToAddTiles()

            // Stop when the moved-to square is left empty
            if (gb.board[move[0]][move[1]].color == EMPTY)
            {
                break
            }

            gb.setSelected(move[0], move[1])

            if (gb.isOutOfMoves()) {
                break
            }
        }

        // Whether the path finishes or stops early, the selection, queue and mode all return to
        // idle.
        gb.deSelectTile()
        queuedMoves.clear()
        selectMode = NO_TILE_SELECTED
    }

    /**
     * An empty path never matches, which makes a confirm tap cancel.
     */
    private fun isLastQueuedMove(tileX: Int, tileY: Int): Boolean {
        if (queuedMoves.size > 0)
        {
            val lastIndex = queuedMoves.size - 1
            val queuedMove = queuedMoves[lastIndex]
            return tileX == queuedMove[0] && tileY == queuedMove[1]
        }

        return false
    }

    /**
     * Needs at least two entries, since the cell before the path's end is what a retracing drag
     * returns to.
     */
    private fun isPreviousMove(tileX: Int, tileY: Int): Boolean {
        if (queuedMoves.size > 1)
        {
            val lastIndex = queuedMoves.size - 2
            val queuedMove = queuedMoves[lastIndex]
            return queuedMove[0] == tileX && queuedMove[1] == tileY
        }

        return false
    }

    private fun alreadyQueued(tileX: Int, tileY: Int) : Boolean
    {
        for (queuedMove in queuedMoves)
        {
            if (queuedMove[0] == tileX)
            {
                if (queuedMove[1] == tileY)
                {
                    return true
                }
            }
        }

        return false
    }

    /**
     * The first path cell is checked against the selected tile; later cells use the four-argument
     * check from the current path end.
     */
    private fun isValidNextMove(tileX: Int, tileY: Int) : Boolean
    {
        // Check for 1st move from selected tile
        if (queuedMoves.size == 0 && gb.isValidStepMove(tileX, tileY))
            return true

        // Otherwise check for nth move
        if (queuedMoves.size > 0)
        {
            val queuedMove  = queuedMoves[queuedMoves.size - 1]
            return gb.isValidStepMove(queuedMove[0], queuedMove[1], tileX, tileY)
        }

        return false
    }

    fun processTouchEvent(event: MotionEvent) : Boolean {
        // Get the offset of the view from the window
        val location = IntArray(2)
        // Touch coordinates are made relative to this view by subtracting its position in the
        // window.
        this.getLocationInWindow(location)

        // Process historical events and current events
        if (event.action == MotionEvent.ACTION_MOVE) {
            // Each batched historical sample is fed through processClick separately, before the
            // current one, so a fast drag still passes through every tile it crossed and the path
            // stays adjacent step by step.
            val historySize = event.historySize
            for (i in 0 until historySize) {
                val x = event.getHistoricalX(i) - location[0]
                val y = event.getHistoricalY(i) - location[1]
                processClick(x.toInt(), y.toInt(), event.action)
            }
        }
        processClick((event.x - location[0]).toInt(), (event.y - location[1]).toInt(), event.action)

        if (gb.isBoardComplete()) {
            if (gb.isOutOfMoves()) { }
        }

        // Requests a redraw so selection and path changes show after every event.
        invalidate()

        return super.onTouchEvent(event)
    }

    fun addBonusScore() {
        // E.g. with 4 remaining moves this adds POINTS_FOR_LEVEL_COMPLETE plus 4 ×
        // POINTS_FOR_REMAINING_MOVES_BONUS.
        gb.score = gb.score + POINTS_FOR_LEVEL_COMPLETE + gb.remainingMoves * POINTS_FOR_REMAINING_MOVES_BONUS
    }
}
