/*
 * Holds the state of a tile-matching level: a square grid of GameTile indexed as board[x][y], a
 * score, a selected tile and move counters. resetBoard or restoreGame builds a level, sizing the
 * grid by level and seeding it with pairs placed so that no two like colours touch. moveTile
 * slides the selected tile one step into an empty orthogonal neighbour. checkForMatches clears
 * touching same-coloured pairs, and checkToAddTiles drops a new pair once movesUntilAdd counts
 * down to zero. lastAction records the latest event as one of the LAST_ACTION codes, and
 * getCurrentBoardString and restoreGame save and rebuild the grid as text.
 */
package com.zenmenia.tileslider.gamelogic

import kotlin.random.Random

/**
 * The default size only lasts until resetBoard or restoreGame resizes the grid by level.
 */
class GameBoard(var size: Int = 10) {

    var level = 0
    var score = 0
    var board: Array<Array<GameTile>> = arrayOf()
    var selectedTile: GameTile? = null
    /**
     * Counts down by one per move and is reset by every match; checkToAddTiles adds a pair only
     * when it is exactly zero.
     */
    var movesUntilAdd = 5
    /**
     * Moves left in the level; isOutOfMoves reports the end once this is zero or below.
     */
    var remainingMoves = 0
    var moveCounter = 0
    var gameActive = false
    /**
     * Holds one slot per level colour, set to 1 once checkToAddTiles has tried that colour.
     */
    var attemptedcolors: IntArray = intArrayOf()
    /**
     * These are the event codes held in lastAction; restoreGame takes them back as plain ints.
     */
    val LAST_ACTION_MATCH = 1
    val LAST_ACTION_MOVE = 0
    val LAST_ACTION_LEVEL_COMPLETE = 2
    val LAST_ACTION_LEVEL_START = 3
    val LAST_ACTION_GAME_FINISHED = 4
    val LAST_ACTION_LEVEL_RESULTS = 5
    var lastAction = LAST_ACTION_MOVE

    init {
        initBoard()
    }

    private fun initBoard() {
        // Every tile starts EMPTY and knows its own coordinates; the grid must be rebuilt after
        // size changes, because hasMatch and the random picks use size as the bound.
        board = Array(size) { x -> Array(size) { y -> GameTile(x, y) } }
        moveCounter = 0
        if (size == 1) lastAction = LAST_ACTION_GAME_FINISHED
    }

    /**
     * Move budget per level: 30 for levels 1 and 2, 40 for level 3, and 50 otherwise.
     */
    private fun getMovesForLevel(): Int {
        return when (level) {
            2 -> 30
            1 -> 30
            3 -> 40
            else -> 50
        }
    }

    /**
     * Levels 1 to 3 use 5, 7 and 7 cells a side; every other level uses 9.
     */
    private fun setBoardSize(boardLevel: Int) {
        size = when (boardLevel) {
            1 -> 5
            2 -> 7
            3 -> 7
            else -> 9
        }
    }

    /**
     * Compares gt with its neighbours in the order up, down, left, right, and stops at the first
     * one of the same colour. A flag must be false on an edge, which is why callers pass y != 0
     * and the like; otherwise the lookup leaves the array. With scoring false it only tests, so a
     * placement can be checked without clearing anything.
     */
    private fun hasMatch(
        gt: GameTile,
        checkUp: Boolean,
        checkDown: Boolean,
        checkLeft: Boolean,
        checkRight: Boolean,
        scoring: Boolean = true
    ): Boolean {
        var found = false
        val x = gt.x
        val y = gt.y
        if (checkUp) {
            if (gt.color == board[x][y - 1].color) {
                if (scoring) handleMatch(x, y, x, y - 1)
                found = true
            }
        }
        if (checkDown && !found) {
            if (gt.color == board[x][y + 1].color) {
                if (scoring) handleMatch(x, y, x, y + 1)
                found = true
            }
        }
        if (checkLeft && !found) {
            if (gt.color == board[x - 1][y].color) {
                if (scoring) handleMatch(x, y, x - 1, y)
                found = true
            }
        }
        if (checkRight && !found) {
            if (gt.color == board[x + 1][y].color) {
                if (scoring) handleMatch(x, y, x + 1, y)
                found = true
            }
        }
        return found
    }


    /**
     * Empties both tiles, adds 100 points and restarts the countdown to the next added pair.
     */
    private fun handleMatch(x1: Int, y1: Int, x2: Int, y2: Int) {
        board[x1][y1].color = EMPTY
        board[x2][y2].color = EMPTY
        score += POINTS_FOR_MATCH
        movesUntilAdd = getMovesToAddForLevel()
        lastAction = LAST_ACTION_MATCH
    }

    /**
     * Colour codes are picked as 1..n, so levels 1 and 2 use RED, BLUE and YELLOW, levels 3 and 4
     * add GREEN and WHITE, and later levels use all seven up to BLACK.
     */
    private fun getLevelColors(): Int {
        return when (level) {
            1 -> 3
            2 -> 3
            3 -> 5
            4 -> 5
            else -> 7
        }
    }

    /**
     * Moves between added pairs: 5 on levels 1 and 2, 4 on levels 3 to 5, and 3 after that.
     */
    fun getMovesToAddForLevel(): Int {
        return when (level) {
            1 -> 5
            2 -> 5
            3 -> 4
            4 -> 4
            5 -> 4
            else -> 3
        }
    }

    private fun resetAttemptedColors() {
         attemptedcolors = IntArray(getLevelColors())
    }

    /**
     * Levels 4 to 10 scale with the level, so level 6 gives 18; level 0 and levels above 10 give
     * 30.
     */
    private fun getInitialPairs(): Int {
        return when (level) {
            1 -> 6
            2 -> 6
            3 -> 9
            in 4..10 -> level * 3
            else -> 30
        }
    }

    /**
     * tile is the selected tile, so toggling it clears the selection flag on the source cell
     * before selectedTile is dropped; each move costs 10 points and takes one from each counter.
     */
    private fun handleMoveTile(tile: GameTile, x: Int, y: Int) {
        board[x][y].color = tile.color
        board[tile.x][tile.y].color = EMPTY
        board[tile.x][tile.y].toggleSelected()
        selectedTile = null
        lastAction = LAST_ACTION_MOVE
        score += POINTS_FOR_MOVE
        moveCounter++
        movesUntilAdd--
        remainingMoves--
    }

    /**
     * Draws colours at random until it finds one not yet marked in attemptedcolors, then marks it.
     * Callers check moreColorsToTry first, since with every slot marked the loop would not end.
     */
    private fun getColorToTry() : Int{
        var newColor: Int
        do {
            newColor = Random.nextInt(getLevelColors()) + 1
        } while(attemptedcolors[newColor-1] == 1)
        if(newColor != -1) {
            attemptedcolors[newColor - 1] = 1
        }
        return newColor
    }
    /**
     * True while any level colour is still unmarked.
     */
    private fun moreColorsToTry() : Boolean{
        attemptedcolors.forEachIndexed { _, tried ->
           if(tried==0) {
               return true
           }
        }
        return false
    }

    /**
     * Also sets lastAction to GAME_FINISHED when the moves are spent, so calling it changes state.
     */
    fun isOutOfMoves(): Boolean{
        if(remainingMoves <= 0){
            lastAction = LAST_ACTION_GAME_FINISHED
            return true
        }
        return false
    }

    /**
     * A step is valid only into an empty cell one place away on the same row or column: from
     * (2,3), a step to an empty (2,4) passes, while (3,4) fails as a diagonal.
     */
    fun isValidStepMove(x1: Int, y1: Int, x2: Int, y2: Int) : Boolean{
        if(board[x2][y2].color == EMPTY){
            if(x1 == x2 && y1 != y2){
                if(y2-1 == y1 || y2+1 == y1) return true
            }
            else if(y1 == y2 && x1 != x2) {
                if (x2 - 1 == x1 || x2 + 1 == x1) return true
            }
        }
        return false
    }


    /**
     * With nothing selected, no move is valid.
     */
    fun isValidStepMove(x2: Int, y2: Int) : Boolean{
        selectedTile?.let{
            return isValidStepMove(it.x,it.y,x2,y2)
        }
        return false
    }

    /**
     * The grid is sized and rebuilt from level before the string is read, so the string must come
     * from a board of the same level. Each digit becomes a colour: "120;003;" gives column 0 the
     * colours 1, 2, 0 and column 1 the colours 0, 0, 3.
     */
    fun restoreGame(level: Int, score: Int, movesToAdd: Int, lastAction: Int, remainingMoves: Int, board: String) {
        this.level = level
        setBoardSize(level)
        initBoard()
        this.score = score
        this.remainingMoves = remainingMoves
        this.movesUntilAdd = movesToAdd
        this.lastAction = lastAction
        resetAttemptedColors()
        gameActive = true
        var x = 0
        var y = 0
        // Each ';'-separated segment holds the tiles of one x, as written by getCurrentBoardString
        board.forEach { c ->
            if (c == ';') {
                x++
                y = 0
            } else {
                // c - '0' turns a digit character into its Int code.
                this.board[x][y].color = c - '0'
                y++
            }
        }
    }

    /**
     * Writes each column's colour codes one digit per tile, then ';', which is the layout
     * restoreGame reads; the codes stay below 10, so each tile fits in one character.
     */
    fun getCurrentBoardString() : String{
        var boardstr = ""
        board.forEach() { column ->
            column.forEach {
                boardstr += it.color
            }
            boardstr += ';'
        }
        return boardstr
    }

    /**
     * Scans every non-empty tile. A match empties both tiles at once, so a tile cleared earlier in
     * the scan is skipped, and each tile clears at most one pair.
     */
    fun checkForMatches() {
        board.forEachIndexed { x, it ->
            it.forEachIndexed { y, _ ->
                if (board[x][y].color != EMPTY)
                    hasMatch(board[x][y], y != 0, y != size - 1, x != 0, x != size - 1)
            }
        }
    }

    /**
     * With a tile selected, only a tap on that same tile deselects it, and taps elsewhere are
     * ignored. With none selected, a tap on a coloured tile selects it, and a tap on an empty cell
     * does nothing.
     */
    fun setSelected(x: Int, y: Int) {
        selectedTile?.let {
            if (it.x == x && it.y == y) {
                board[x][y].toggleSelected()
                selectedTile = null
            }
        } ?: run {
            if (board[x][y].color != EMPTY) {
                board[x][y].toggleSelected()
                selectedTile = board[x][y]
            }
        }
    }

    fun resetBoard(level: Int) {
        this.level = level
        setBoardSize(level)
        initBoard()
        val initialPairsNeeded = getInitialPairs()
        val randomColors = getLevelColors()
        // The range is inclusive, so initialPairsNeeded + 1 pairs are placed: level 1 asks for 6
        // and places 7 pairs, which is 14 tiles.
        for (i in 0..initialPairsNeeded) {
            val randomColor = Random.nextInt(randomColors) + 1
            var matches = 0
            // A tile is kept only if no orthogonal neighbour shares its colour, so the board
            // starts with no ready matches; this loops until two cells are accepted, and starts
            // the board again when no free cell can take the colour.
            var tries = 0
            while (matches < 2) {
                if (++tries > 1000) return resetBoard(level)
                val x = Random.nextInt(size)
                val y = Random.nextInt(size)
                if (board[x][y].color == EMPTY) {
                    board[x][y].color = randomColor
                    // This is a test only (scoring false), so seeding changes neither the score
                    // nor lastAction.
                    if (!hasMatch(board[x][y], y != 0, y != size - 1, x != 0, x != size - 1, false)) {

                        matches++
                    } else {
                        board[x][y].color = EMPTY
                    }
                }
            }
        }
        // Score is left as it was, so it carries over from the previous level, while the counters
        // start fresh.
        resetAttemptedColors()
        gameActive = true
        movesUntilAdd = getMovesToAddForLevel()
        this.remainingMoves = getMovesForLevel()
        lastAction = LAST_ACTION_LEVEL_START
    }

    /**
     * Applies the same step rule as isValidStepMove but also performs the move. A tap on the
     * selected tile itself deselects it and returns false, as does any other tap that does not
     * move.
     */
    fun moveTile(x: Int, y: Int): Boolean {
        selectedTile?.let {
            if (board[x][y].color == EMPTY) {
                if (it.x == x && it.y != y) {
                    if (y - 1 == it.y || y + 1 == it.y) {
                        handleMoveTile(it, x, y)
                        return true
                    }
                } else if (it.x != x && it.y == y) {
                    if (x - 1 == it.x || x + 1 == it.x) {
                        handleMoveTile(it, x, y)
                        return true
                    }
                }
            }
            if (it.x == x && it.y == y) {
                board[x][y].toggleSelected()
                selectedTile = null
            }
        }
        return false
    }


    /**
     * True only on an active board with every cell empty. lastAction becomes LEVEL_COMPLETE unless
     * it is already LEVEL_COMPLETE or LEVEL_RESULTS, so repeated checks keep a results state.
     */
    fun isBoardComplete(): Boolean {
        if (gameActive) {
            board.forEachIndexed { x, gtArray ->
                gtArray.forEachIndexed { y, _ ->
                    if (board[x][y].color != EMPTY) return false
                }
            }
            if (lastAction != LAST_ACTION_LEVEL_COMPLETE && lastAction != LAST_ACTION_LEVEL_RESULTS) {
                lastAction = LAST_ACTION_LEVEL_COMPLETE
            }
            return true
        }
        return false
    }

    /**
     * Runs only when the countdown is exactly zero. It picks an untried colour and drops it on
     * random empty cells, keeping a tile only if no neighbour shares its colour, until two tiles
     * are placed.
     */
    fun checkToAddTiles() {
        if (gameActive && movesUntilAdd == 0) {
            var buffer = arrayOfNulls<GameTile>(2)
            var matchFound = 0
            var i = 0
            while (moreColorsToTry() && i < 2) {
                buffer[0]?.let{
                    board[it.x][it.y].color = EMPTY
                }
                val c = getColorToTry()
                // The rejected placements counted in matchFound are shared by every colour tried
                // in this call; once 100 are spent, this loop no longer runs.
                while (i <2 && matchFound < 100) {
                    val x = Random.nextInt(size)
                    val y = Random.nextInt(size)
                    if (board[x][y].color == EMPTY) {
                        board[x][y].color = c
                        if (!hasMatch(
                                board[x][y],
                                y != 0,
                                y != size - 1,
                                x != 0,
                                x != size - 1,
                                false
                            )
                        ) {
                            buffer[i] = board[x][y]
                            i++
                        } else {
                            board[x][y].color = EMPTY
                            matchFound++
                        }
                    } else if (board.all { column -> column.all { it.color != EMPTY } }) {
                        // No empty cell is left for the second tile, so no pair fits.
                        matchFound = 100
                    }
                }
            }
            // Without a second placed tile the level cannot go on, so any lone placed tile is
            // removed and the game ends.
            if (buffer[1] == null) {
                buffer[0]?.let{
                    board[it.x][it.y].color = EMPTY
                }
                lastAction = LAST_ACTION_GAME_FINISHED
                gameActive = false
            } else {
                // Once a pair is placed, the countdown and the tried colours restart.
                movesUntilAdd = getMovesToAddForLevel()
                resetAttemptedColors()
            }
        }

    }

    /**
     * Clears the selection only when the given cell is the selected one.
     */
    fun deSelectTile(tileX: Int, tileY: Int) {
        selectedTile?.let {
            if (it.x == tileX && it.y == tileY) {
                board[tileX][tileY].toggleSelected()
                selectedTile = null
            }
        }
    }

    /**
     * Deselects whichever tile is selected, if any.
     */
    fun deSelectTile() {
        selectedTile?.let {
            deSelectTile(it.x, it.y)
        }
    }
}
