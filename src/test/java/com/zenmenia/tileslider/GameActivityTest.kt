package com.zenmenia.tileslider

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.zenmenia.tileslider.gamelogic.BLUE
import com.zenmenia.tileslider.gamelogic.EMPTY
import com.zenmenia.tileslider.gamelogic.RED
import com.zenmenia.tileslider.view.GameView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

/** The game screen as TileSlider starts it, played with touch events sent to the activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameActivityTest {

    @Test
    fun newGameFromStartButtonAndMenuShowsLevelOne() {
        // Both the Start button and the New Game menu item must start the game screen in "new"
        // mode.
        val main = Robolectric.buildActivity(TileSlider::class.java).setup().get()
        main.findViewById<Button>(R.id.startgame).performClick()
        val fromButton = shadowOf(main).nextStartedActivity
        main.onOptionsItemSelected(mainMenu(main).findItem(main.MENU_NEW_GAME))
        val fromMenu = shadowOf(main).nextStartedActivity
        for (intent in listOf(fromButton, fromMenu)) {
            assertEquals(GameActivity::class.java.name, intent.component!!.className)
            assertEquals("new", intent.getStringExtra("MODE"))
        }

        // Either intent would do, since the loop has checked that both are the same.
        val game = Robolectric.buildActivity(GameActivity::class.java, fromMenu).setup().get()
        assertEquals(5, board(game).size)
        assertEquals(14, tiles(game))
        // The labels are score, level, remaining moves and moves until a pair is added, as in
        // assertLabels.
        assertLabels(game, "0", "1", "30", "5")
    }

    @Test
    fun touchesSelectQueueAndRunMovesThatMatchAndAddPairs() {
        val game = startGame().get()
        val gb = board(game)
        // `to` groups from the left, so `0 to 0 to RED` is ((0, 0), RED): a square, then its
        // colour.
        setTiles(game, 0 to 0 to RED, 2 to 1 to RED, 4 to 4 to BLUE)

        // An empty square and a touch off the board select nothing.
        tap(game, 3, 3)
        // Column 5 is one past the last column of the 5-wide level 1 board.
        tap(game, 5, 0)
        assertNull(gb.selectedTile)

        // A path laid out by dragging, then a tap off its end, drops it and the selection.
        drag(game, 0 to 0, 1 to 0, 2 to 0)
        tap(game, 3, 3)
        assertNull(gb.selectedTile)
        // The red tile has not moved, so the path was dropped without running.
        assertEquals(RED, gb.board[0][0].color)

        // Tapping the path's end runs it: two moves, then the red pair meets and clears.
        drag(game, 0 to 0, 1 to 0, 2 to 0)
        tap(game, 2, 0)
        assertEquals(1, tiles(game))
        // Two steps at -10 each plus 100 for the pair give 80; 30 moves less 2 leaves 28, and the
        // match resets the countdown to 5.
        assertLabels(game, "80", "1", "28", "5")

        // Released on the tile, one tap on an adjacent empty square moves it a step; the fifth
        // move without a match brings a new pair.
        for (step in 1..5) {
            // The blue tile goes back and forth between (4, 4) and (4, 3), so it ends at (4, 3)
            // after five steps.
            val from = if (step % 2 == 1) 4 else 3
            tap(game, 4, from)
            tap(game, 4, 7 - from)
        }
        assertEquals(BLUE, gb.board[4][3].color)
        assertEquals(3, tiles(game))
        // Five more steps: 80 - 50 = 30 and 28 - 5 = 23; the countdown reached 0, added a pair and
        // went back to 5.
        assertLabels(game, "30", "1", "23", "5")
    }

    @Test
    fun clearingTheBoardGivesTheBonusAndTheNextLevel() {
        val controller = startGame()
        var game = controller.get()
        setTiles(game, 0 to 0 to RED, 0 to 2 to RED)
        tap(game, 0, 0)
        tap(game, 0, 1)

        // The open dialog and its bonus outlast a recreation, such as a rotation.
        game = controller.recreate().get()
        // 500 is the completion bonus, and 290 is 10 for each of the 29 moves left after the
        // single step.
        val texts = dialogTexts(game, "levelcomplete")
        assertTrue(texts.toString(), "Completion bonus: 500" in texts)
        assertTrue(texts.toString(), "Remaining moves bonus: 290" in texts)
        clickOk(game, "levelcomplete")

        assertEquals(2, board(game).level)
        assertEquals(7, board(game).size)
        assertEquals(14, tiles(game))
        // 90 from play (100 - 10), plus 500, plus 290, gives 880; level 2 starts with a 7-wide
        // board.
        assertLabels(game, "880", "2", "30", "5")
    }

    @Test
    fun gameOverReturnsTheScoreAndTheMainScreenAsksForAName() {
        val mainController = Robolectric.buildActivity(TileSlider::class.java).setup()
        var main = mainController.get()
        val controller = startGame(main)
        val game = controller.get()
        setTiles(game, 0 to 0 to RED, 4 to 4 to BLUE)
        // The next step uses the last move, so it ends the game, and its -10 leaves 5500.
        board(game).remainingMoves = 1
        board(game).score = 5510

        drag(game, 0 to 0, 1 to 0)
        tap(game, 1, 0)
        clickOk(game, "gameover")
        assertTrue(game.isFinishing)
        val result = shadowOf(game).resultIntent
        assertEquals(5500, result.getIntExtra("FINALSCORE", -1))

        // 5500 beats the lowest score: the name typed in the dialog joins the table.
        shadowOf(main).receiveResult(controller.intent, Activity.RESULT_OK, result)
        idle()
        // The name dialog and its score outlast a recreation of the main screen.
        main = mainController.recreate().get()
        val dialog = (main.supportFragmentManager.findFragmentByTag("highscores") as DialogFragment).dialog!!
        findAll(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Ann")
        clickOk(main, "highscores")
        // The table is shown highest first: 10000 down to 6000, then 5500 in row 6, with 1000
        // pushed off so row 10 is 2000.
        assertEquals("Ann 5500", row(main, 6))
        assertEquals("Player 2000", row(main, 10))
        // Scores are stored lowest first as "name;score", so 5500 comes after 2000 to 5000 in slot
        // 4.
        assertEquals("Ann;5500", main.getPreferences(0).getString("HIGHSCORE_4", null))

        // A score under the lowest asks nothing.
        shadowOf(main).receiveResult(controller.intent, Activity.RESULT_OK, Intent().putExtra("FINALSCORE", 500))
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("highscores"))
        assertEquals("Player 2000", row(main, 10))
    }

    @Test
    fun recreatedGameKeepsItsStateAndPlaysOn() {
        val controller = startGame()
        var game = controller.get()
        setTiles(game, 0 to 0 to RED, 0 to 3 to RED)
        board(game).apply { score = 40; remainingMoves = 17; movesUntilAdd = 1 }
        val saved = board(game).getCurrentBoardString()

        game = controller.recreate().get()
        // The recreated activity has a new view, whose tiles must be measured by drawing before a
        // touch can hit them.
        draw(game)
        assertEquals(saved, board(game).getCurrentBoardString())
        assertLabels(game, "40", "1", "17", "1")

        // The step brings the countdown to 0 and a new pair appears.
        tap(game, 0, 0)
        tap(game, 0, 1)
        // The 2 reds plus the new pair make 4 tiles.
        assertEquals(4, tiles(game))
        // Without the new pair, the last step clears the board.
        setTiles(game, 0 to 1 to RED, 0 to 3 to RED)
        tap(game, 0, 1)
        tap(game, 0, 2)
        assertTrue(dialogTexts(game, "levelcomplete").isNotEmpty())
    }

    @Test
    fun mainScreenRelaunchesASavedGame() {
        val saved = Bundle().apply {
            putString("MODE", "restore")
            putInt("LEVEL", 2)
            putInt("SCORE", 340)
            putInt("MOVESTOADD", 3)
            putInt("LASTACTION", 0)
            putInt("REMAININGMOVES", 21)
            putString("BOARD", "1000000;0200000;0000000;0003000;0000000;0000010;0000002;")
        }
        val main = Robolectric.buildActivity(TileSlider::class.java).setup(saved).get()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("restore", intent.getStringExtra("MODE"))

        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        assertEquals(saved.getString("BOARD"), board(game).getCurrentBoardString())
        assertLabels(game, "340", "2", "21", "3")
    }

    /** The game that the main screen's Start button starts, drawn once. */
    private fun startGame(main: TileSlider = Robolectric.buildActivity(TileSlider::class.java).setup().get()):
            ActivityController<GameActivity> {
        main.findViewById<Button>(R.id.startgame).performClick()
        val controller = Robolectric.buildActivity(GameActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // Touches are mapped to squares through the tile sizes that drawing sets up, so a game
        // gets one drawing pass before any touch.
        draw(controller.get())
        return controller
    }

    private fun gameView(game: GameActivity) = game.findViewById<GameView>(R.id.gameview)

    private fun board(game: GameActivity) = gameView(game).gb

    private fun tiles(game: GameActivity) = board(game).board.sumOf { column -> column.count { it.color != EMPTY } }

    /** Empties the board, then puts the given colours at (x to y). */
    private fun setTiles(game: GameActivity, vararg tiles: Pair<Pair<Int, Int>, Int>) {
        board(game).board.forEach { column -> column.forEach { it.color = EMPTY } }
        for ((place, color) in tiles) board(game).board[place.first][place.second].color = color
    }

    /** A drawing pass, as the device makes after layout: it also measures the tiles. */
    private fun draw(activity: Activity) {
        // Layout is finished first, because the bitmap takes the decor view's width and height.
        idle()
        val decor = activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    }

    private fun tap(game: GameActivity, x: Int, y: Int) {
        touch(game, MotionEvent.ACTION_DOWN, x to y)
        touch(game, MotionEvent.ACTION_UP, x to y)
    }

    /** Down on the first square, one move to each next square, up on the last. */
    private fun drag(game: GameActivity, vararg squares: Pair<Int, Int>) {
        touch(game, MotionEvent.ACTION_DOWN, squares.first())
        for (square in squares.drop(1)) touch(game, MotionEvent.ACTION_MOVE, square)
        touch(game, MotionEvent.ACTION_UP, squares.last())
    }

    private fun touch(game: GameActivity, action: Int, square: Pair<Int, Int>) {
        val view = gameView(game)
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // The middle of the square where it shows, the board filling the view less 10 a side
        val width = (view.width - 20f) / view.gb.size
        val height = (view.height - 20f) / view.gb.size
        val x = location[0] + 10 + (square.first + 0.5f) * width
        val y = location[1] + 10 + (square.second + 0.5f) * height
        val now = SystemClock.uptimeMillis()
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        // Runs whatever the touch posted to the main looper, such as dialogs shown through
        // fragments, before the test checks the result.
        idle()
    }

    private fun assertLabels(game: GameActivity, score: String, level: String, remaining: String, toAdd: String) {
        val labels = listOf(R.id.score_value, R.id.level_value, R.id.remainingmoves_value, R.id.movestoadd_value)
        assertEquals(listOf(score, level, remaining, toAdd), labels.map { game.findViewById<TextView>(it).text.toString() })
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun dialogTexts(activity: FragmentActivity, tag: String): List<String> {
            idle()
            // With no fragment under the tag, this gives an empty list, which lets a test check
            // that a dialog is not open.
            val fragment = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment? ?: return listOf()
            return findAll(fragment.dialog!!.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        }

        fun clickOk(activity: FragmentActivity, tag: String) {
            val fragment = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
            (fragment.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }

        fun findAll(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else listOf()

        /** The name and score shown in the high-score row labelled rank. */
        fun row(main: TileSlider, rank: Int): String {
            // Row views are found by name, "name" or "score" followed by the rank.
            val id = { name: String -> main.resources.getIdentifier("$name$rank", "id", main.packageName) }
            return main.findViewById<TextView>(id("name")).text.toString() + " " +
                main.findViewById<TextView>(id("score")).text
        }

        /**
         * Fills a free-standing menu through the activity's own onCreateOptionsMenu, so that
         * findItem works with its MENU_ ids.
         */
        fun mainMenu(main: TileSlider) = androidx.appcompat.view.menu.MenuBuilder(main).also { main.onCreateOptionsMenu(it) }
    }
}
