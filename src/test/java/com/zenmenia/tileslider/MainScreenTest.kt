/*
 * Checks the main screen as the launcher opens it: the high-score table built from defaults and
 * from stored preferences, the instructions screen reached from both its button and the options
 * menu and left by button or Back key, and the texts of the About dialog. Every test starts
 * through launch, which also confirms that the launcher intent targets TileSlider. The dialog,
 * view-search, menu and row helpers come from the companion of GameActivityTest.
 */
package com.zenmenia.tileslider

import android.app.Activity
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import com.zenmenia.tileslider.GameActivityTest.Companion.dialogTexts
import com.zenmenia.tileslider.GameActivityTest.Companion.findAll
import com.zenmenia.tileslider.GameActivityTest.Companion.mainMenu
import com.zenmenia.tileslider.GameActivityTest.Companion.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen started from its launcher intent, the instructions and the About dialog. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Each call builds a fresh activity, so a second call within one test reads whatever
     * preferences the first left stored.
     */
    private fun launch(): TileSlider {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(TileSlider::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(TileSlider::class.java, intent).setup().get()
    }

    @Test
    fun highScoreTableShowsDefaultsThenStoredScores() {
        val main = launch()
        // The defaults run from 10000 at rank 1 down to 1000 at rank 10; rank n shows 11000 - n *
        // 1000, so rank 3 gives 8000.
        assertEquals((1..10).map { "Player ${11000 - it * 1000}" }, (1..10).map { row(main, it) })
        // The stored slots keep the reverse order, lowest first, each as name;score: HIGHSCORE_0
        // holds the 1000 entry and HIGHSCORE_9 the 10000 one.
        assertEquals("Player;1000", main.getPreferences(0).getString("HIGHSCORE_0", null))
        assertEquals("Player;10000", main.getPreferences(0).getString("HIGHSCORE_9", null))

        // This replaces the default 4000 entry with a name that holds a semicolon. The row "Ann;B
        // 12000" shows that everything before the last semicolon stays the name. The table still
        // has ten rows: 12000 tops it, 10000 falls to rank 2 and 1000 stays last.
        main.getPreferences(0).edit().putString("HIGHSCORE_3", "Ann;B;12000").commit()
        val next = launch()
        assertEquals("Ann;B 12000", row(next, 1))
        assertEquals("Player 10000", row(next, 2))
        assertEquals("Player 1000", row(next, 10))
    }

    @Test
    fun instructionsOpenFromButtonAndMenuAndGoBack() {
        val main = launch()
        main.findViewById<Button>(R.id.instructions).performClick()
        val fromButton = shadowOf(main).nextStartedActivity
        val menu = mainMenu(main)
        // The menu is built off screen by mainMenu and must list exactly these three titles in
        // this order.
        assertEquals(listOf("New Game", "Instructions", "About"), (0 until menu.size()).map { menu.getItem(it).title })
        main.onOptionsItemSelected(menu.findItem(main.MENU_HELP))
        val fromMenu = shadowOf(main).nextStartedActivity
        // Both routes must start the same activity, so byButton and byKey below differ only in how
        // they are left.
        assertEquals(fromButton.component, fromMenu.component)

        val byButton = Robolectric.buildActivity(InstructionActivity::class.java, fromButton).setup().get()
        val shown = findAll(byButton.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(byButton.getString(R.string.instructions_text) in shown)
        byButton.findViewById<Button>(R.id.instructionsback).performClick()
        val byKey = Robolectric.buildActivity(InstructionActivity::class.java, fromMenu).setup().get()
        // Back is sent as a down event then an up event, as a device sends it.
        byKey.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        byKey.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Either way out must finish the screen with RESULT_OK.
        for (instructions in listOf(byButton, byKey)) {
            assertTrue(instructions.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(instructions).resultCode)
        }
    }

    @Test
    fun aboutShowsNameVersionCopyrightAndContacts() {
        val main = launch()
        main.onOptionsItemSelected(mainMenu(main).findItem(main.MENU_ABOUT))
        // dialogTexts returns an empty list when no fragment tagged "about" is open, so a missing
        // dialog fails the first check below.
        val texts = dialogTexts(main, "about")
        for (text in listOf("Tile Slider", "Version 1.0", main.getString(R.string.copyright),
                main.getString(R.string.email), main.getString(R.string.website))) {
            assertTrue("$text in $texts", text in texts)
        }
    }
}
