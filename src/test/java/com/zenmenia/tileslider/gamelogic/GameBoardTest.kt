/*
 * Checks GameBoard and HighScores directly, with no activity: level settings from resetBoard,
 * single-step moves, clearing of same-coloured neighbours, pair addition and game over, and
 * restoring a game from its board string. Most boards come from board, so each test starts from a
 * layout it spells out. The counts and neighbour checks read board[x][y] directly instead of going
 * through GameBoard's own logic.
 */
package com.zenmenia.tileslider.gamelogic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The board rules that the game screen rests on. */
class GameBoardTest {

    /** A level's board from rows of colour digits, as the saved game keeps it. */
    private fun board(level: Int, vararg rows: String, movesToAdd: Int = 5) = GameBoard().apply {
        // Restores with score 0, LAST_ACTION_MOVE and 30 remaining moves. The n-th row fills
        // board[n], its k-th digit board[n][k], so "00120" as row 2 puts RED at (2, 2).
        restoreGame(level, 0, movesToAdd, LAST_ACTION_MOVE, 30, rows.joinToString("") { "$it;" })
    }

    private fun GameBoard.tiles() = board.sumOf { column -> column.count { it.color != EMPTY } }

    /**
     * True when any non-empty tile has the same colour at x + 1 or y + 1; looking only right and
     * down still visits every adjacent pair once.
     */
    private fun GameBoard.hasSameColouredNeighbours() = (0 until size).any { x ->
        (0 until size).any { y ->
            val color = board[x][y].color
            color != EMPTY && ((x + 1 < size && board[x + 1][y].color == color) ||
                (y + 1 < size && board[x][y + 1].color == color))
        }
    }

    /**
     * The timeout turns a board that never finishes filling into a failure instead of a hang.
     */
    @Test(timeout = 60000)
    fun levelSettings() {
        // size, tiles, moves, moves to add, colours
        val expected = mapOf(1 to listOf(5, 14, 30, 5, 3), 2 to listOf(7, 14, 30, 5, 3),
            3 to listOf(7, 20, 40, 4, 5), 5 to listOf(9, 32, 50, 4, 7), 12 to listOf(9, 62, 50, 3, 7))
        for ((level, settings) in expected) {
            // Level 1's small board can leave no free cell for a colour: it must start again, not hang.
            repeat(if (level == 1) 300 else 5) {
                val gb = GameBoard().apply { resetBoard(level) }
                // For example, level 1 must give a 5 by 5 board with 14 tiles, 30 moves and a
                // count of 5 before a pair is added.
                assertEquals(settings.take(4), listOf(gb.size, gb.tiles(), gb.remainingMoves, gb.movesUntilAdd))
                // settings[4] is the highest colour value the level may place; empty cells pass
                // this check too.
                assertTrue(gb.board.all { column -> column.all { it.color <= settings[4] } })
                assertFalse(gb.hasSameColouredNeighbours())
                assertEquals(gb.LAST_ACTION_LEVEL_START, gb.lastAction)
            }
        }
    }

    @Test
    fun stepsGoOneSquareOntoAnEmptyCell() {
        val gb = board(1, "00000", "00000", "00120", "00000", "00000")
        assertTrue(gb.isValidStepMove(2, 2, 2, 1))
        assertTrue(gb.isValidStepMove(2, 2, 1, 2))
        assertFalse(gb.isValidStepMove(2, 2, 2, 3))  // taken
        assertFalse(gb.isValidStepMove(2, 2, 3, 3))  // diagonal
        assertFalse(gb.isValidStepMove(2, 2, 2, 0))  // two away
        assertFalse(gb.isValidStepMove(2, 1))        // nothing selected

        // moveTile needs a selected tile; it refuses the occupied (2, 3), then steps onto the free
        // (1, 2) and clears the selection.
        gb.setSelected(2, 2)
        assertFalse(gb.moveTile(2, 3))
        assertTrue(gb.moveTile(1, 2))
        assertEquals(RED, gb.board[1][2].color)
        assertEquals(EMPTY, gb.board[2][2].color)
        assertNull(gb.selectedTile)
        // One step costs 10 points and lowers both counters by one: 0 to -10, 5 to 4 and 30 to 29.
        assertEquals(listOf(-10, 4, 29), listOf(gb.score, gb.movesUntilAdd, gb.remainingMoves))
    }

    @Test
    fun onlySameColouredNeighboursClear() {
        // Rows 0, 2 and 3 hold two touching pairs, RED at (0, 0) and (0, 1) and colour 2 at (2, 0)
        // and (3, 0); the two 3s and the 1 touch no tile of their own colour.
        val gb = board(1, "11000", "00000", "20300", "20000", "00013", movesToAdd = 2)
        gb.checkForMatches()
        assertEquals("00000;00000;00300;00000;00013;", gb.getCurrentBoardString())
        // Both pairs clear: the score goes from 0 to 200, and the count resets from 2 to level 1's
        // 5.
        assertEquals(200, gb.score)
        assertEquals(5, gb.movesUntilAdd)
        assertEquals(gb.LAST_ACTION_MATCH, gb.lastAction)
    }

    @Test(timeout = 60000)
    fun aPairIsAddedWhenTheCountReachesZeroAndTheGameEndsWhenNoneFits() {
        // With the count at 0, one call adds a pair: 2 tiles become 4, none next to its own
        // colour, and the count returns to 5.
        val gb = board(1, "10000", "00000", "00000", "00000", "00002", movesToAdd = 0)
        gb.checkToAddTiles()
        assertEquals(4, gb.tiles())
        assertFalse(gb.hasSameColouredNeighbours())
        assertEquals(5, gb.movesUntilAdd)

        // One free cell, among colours that level 1 never adds: a first tile takes it, and its
        // partner has nowhere to go.
        val full = board(1, "45454", "54545", "45045", "54545", "45454", movesToAdd = 0)
        full.checkToAddTiles()
        // The board keeps its 24 tiles and its centre cell stays empty, while the game is marked
        // finished and no longer active.
        assertEquals(24, full.tiles())
        assertEquals(EMPTY, full.board[2][2].color)
        assertEquals(full.LAST_ACTION_GAME_FINISHED, full.lastAction)
        assertFalse(full.gameActive)
    }

    @Test
    fun boardStringRestoresAGameThatPlaysOn() {
        val gb = GameBoard().apply { resetBoard(2) }
        val saved = gb.getCurrentBoardString()
        // A level-2 board string holds seven segments of seven digits each.
        assertEquals(7, saved.split(";").filter { it.isNotEmpty() }.count { it.length == 7 })

        // The count is restored at 0, so checkToAddTiles adds a pair at once: 14 tiles become 16.
        val restored = GameBoard().apply { restoreGame(2, 120, 0, LAST_ACTION_MOVE, 12, saved) }
        assertEquals(saved, restored.getCurrentBoardString())
        assertEquals(listOf(7, 120, 12), listOf(restored.size, restored.score, restored.remainingMoves))
        restored.checkToAddTiles()
        assertEquals(16, restored.tiles())

        val cleared = board(3, "0000000", "0000000", "0000000", "0000000", "0000000", "0000000", "0000000")
        // An all-empty board counts as complete, and the check also sets lastAction.
        assertTrue(cleared.isBoardComplete())
        assertEquals(cleared.LAST_ACTION_LEVEL_COMPLETE, cleared.lastAction)
    }

    @Test
    fun highScoresKeepTheTopTenLowestFirst() {
        val scores = HighScores()
        scores.addScoreFromPreference("Ann;1500")
        // Ann's 1500 plus 1000 through 10000 makes eleven scores; the 1000 drops out and the ten
        // left sort lowest first, so Ann leads.
        for (score in 1..10) scores.addScore("Player", score * 1000)
        assertEquals((2..10).map { it * 1000 }.plus(1500).sorted(), scores.getScoresSorted().map { it.score })
        assertEquals("Ann", scores.getScoresSorted()[0].name)
        // A new score must beat the lowest kept one outright: 1500 ties it and fails, while 1501
        // passes.
        assertFalse(scores.validHighScore(1500))
        assertTrue(scores.validHighScore(1501))
    }
}
