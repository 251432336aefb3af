/*
 * Main screen: it shows a ten-row high-score table, starts games and the instructions screen, and
 * turns finished games into high-score entries. Scores live in a HighScores object, which is
 * filled at startup from ten preference strings of the form name;score and written back after
 * every table refresh and in onStop. A game launched with startActivityForResult returns
 * FINALSCORE through onActivityResult. If validHighScore accepts that score, a HighScoreDialog
 * collects a name, and onHighScorePositiveClick adds the entry and refreshes the table. A saved
 * state with MODE restore makes onCreate relaunch GameActivity with the stored game values.
 */
package com.zenmenia.tileslider

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.zenmenia.tileslider.dialog.AboutDialog
import com.zenmenia.tileslider.dialog.HighScoreDialog
import com.zenmenia.tileslider.gamelogic.HighScores
import com.zenmenia.tileslider.gamelogic.Score

import kotlinx.android.synthetic.main.activity_tile_slider.*

class TileSlider : AppCompatActivity(), HighScoreDialog.HighScoreDialogListener {
    // Request codes for startActivityForResult; onActivityResult acts only on ACTIVITY_GAME.
    val ACTIVITY_GAME = 0
    val ACTIVITY_INSTRUCTIONS = 1
    val DIALOG_ABOUT = 1
    // Shared by every method here; it is filled once in onCreate and grows through
    // onHighScorePositiveClick.
    val highScores = HighScores()
    // Item ids for the options menu, matched in onOptionsItemSelected.
    val MENU_NEW_GAME = 1
    val MENU_HELP = 2
    val MENU_ABOUT = 3
    val DIALOG_HIGH_SCORE = 0
    lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tile_slider)

        // Ad SDK initialisation starts before the banner request; the completion callback does
        // nothing.
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus) {

            }
        })

        // Set up banner ad
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // First check if we are restoring or starting a new activity
        if (savedInstanceState != null)
        {
            // Only a saved bundle carrying MODE restore triggers a relaunch, and its values are
            // copied key for key into the extras that GameActivity's restore branch reads.
            // Bundle.getInt yields 0 for an absent key.
            val mode = savedInstanceState.getString("MODE")

            if (mode == "restore")
            {
                val level = savedInstanceState.getInt("LEVEL")
                val score = savedInstanceState.getInt("SCORE")
                val movesToAdd = savedInstanceState.getInt("MOVESTOADD")
                val lastAction = savedInstanceState.getInt("LASTACTION")
                val remainingMoves = savedInstanceState.getInt("REMAININGMOVES")
                val currentBoard = savedInstanceState.getString("BOARD")

                val intent = Intent(this, GameActivity::class.java)
                intent.putExtra("MODE", "restore")
                intent.putExtra("LEVEL", level)
                intent.putExtra("SCORE", score)
                intent.putExtra("MOVESTOADD", movesToAdd)
                intent.putExtra("LASTACTION", lastAction)
                intent.putExtra("REMAININGMOVES", remainingMoves)
                intent.putExtra("BOARD", currentBoard)
                // Uses ACTIVITY_GAME, so the resulting score is handled like that of any other
                // finished game.
                startActivityForResult(intent, ACTIVITY_GAME)
            }
        }

        // Initialize high score table and display
        initHighScores()
        // This first display also rewrites the preferences, so any slot that was missing is saved
        // with its default.
        updateHighScoreDisplay(highScores.getScoresSorted())

        // Set up listeners for buttons
        startgame.setOnClickListener { startNewGame() }
        instructions.setOnClickListener { showInstructions() }
    }

    private fun showInstructions() {
        val intent = Intent(this, InstructionActivity::class.java)
        startActivityForResult(intent, ACTIVITY_INSTRUCTIONS)
    }

    // MODE new makes GameActivity call newGame instead of restoring.
    private fun startNewGame() {
        val intent = Intent(this, GameActivity::class.java)
        intent.putExtra("MODE", "new")
        startActivityForResult(intent, ACTIVITY_GAME)
    }

    // Each of the ten slots falls back to a default, running from 10000 down to 1000 in steps of
    // 1000, so a first run shows a full table. The keys and the name;score format match what
    // saveHighScores writes.
    private fun initHighScores()
    {
        // Get high scores from preferences
        val settings = getPreferences(Context.MODE_PRIVATE)
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_0", "Player;10000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_1", "Player;9000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_2", "Player;8000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_3", "Player;7000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_4", "Player;6000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_5", "Player;5000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_6", "Player;4000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_7", "Player;3000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_8", "Player;2000"))
        highScores.addScoreFromPreference(settings.getString("HIGHSCORE_9", "Player;1000"))
    }

    // Needs at least ten entries, or indexing throws IndexOutOfBoundsException. Index 0 goes to
    // the name10/score10 views and index 9 to name1/score1. The method ends by saving the same
    // list, so every refresh persists the table.
    private fun updateHighScoreDisplay(scoreList: List<Score>)
    {
        var scoreBox = findViewById<TextView>(R.id.name10)
        scoreBox.text = scoreList[0].name
        scoreBox = findViewById<TextView>(R.id.score10)
        scoreBox.text = scoreList[0].score.toString()
        scoreBox = findViewById<TextView>(R.id.name9)
        scoreBox.text = scoreList[1].name
        scoreBox = findViewById<TextView>(R.id.score9)
        scoreBox.text = scoreList[1].score.toString()
        scoreBox = findViewById<TextView>(R.id.name8)
        scoreBox.text = scoreList[2].name
        scoreBox = findViewById<TextView>(R.id.score8)
        scoreBox.text = scoreList[2].score.toString()
        scoreBox = findViewById<TextView>(R.id.name7)
        scoreBox.text = scoreList[3].name
        scoreBox = findViewById<TextView>(R.id.score7)
        scoreBox.text = scoreList[3].score.toString()
        scoreBox = findViewById<TextView>(R.id.name6)
        scoreBox.text = scoreList[4].name
        scoreBox = findViewById<TextView>(R.id.score6)
        scoreBox.text = scoreList[4].score.toString()
        scoreBox = findViewById<TextView>(R.id.name5)
        scoreBox.text = scoreList[5].name
        scoreBox = findViewById<TextView>(R.id.score5)
        scoreBox.text = scoreList[5].score.toString()
        scoreBox = findViewById<TextView>(R.id.name4)
        scoreBox.text = scoreList[6].name
        scoreBox = findViewById<TextView>(R.id.score4)
        scoreBox.text = scoreList[6].score.toString()
        scoreBox = findViewById<TextView>(R.id.name3)
        scoreBox.text = scoreList[7].name
        scoreBox = findViewById<TextView>(R.id.score3)
        scoreBox.text = scoreList[7].score.toString()
        scoreBox = findViewById<TextView>(R.id.name2)
        scoreBox.text = scoreList[8].name
        scoreBox = findViewById<TextView>(R.id.score2)
        scoreBox.text = scoreList[8].score.toString()
        scoreBox = findViewById<TextView>(R.id.name1)
        scoreBox.text = scoreList[9].name
        scoreBox = findViewById<TextView>(R.id.score1)
        scoreBox.text = scoreList[9].score.toString()
        saveHighScores(scoreList)
    }

    // Clears every key in this activity's preference file first, then writes HIGHSCORE_0 upward in
    // list order, so no stale slot from a longer list survives. For example, a Score named Player
    // with 4200 at index 3 is stored as HIGHSCORE_3 = Player;4200. apply writes in the background.
    private fun saveHighScores(scoreList: List<Score>)
    {
        // Store current high scores to preferences
        val settings = getPreferences(Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.clear()
        var count = 0
        for (score in scoreList)
        {
            editor.putString("HIGHSCORE_$count", score.name+";"+score.score)
            count++
        }
        editor.apply()
    }

    // Items are added only when a menu is supplied; the superclass result is returned unchanged.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val returnValue = super.onCreateOptionsMenu(menu)
        if (menu != null) {
            menu.add(0, MENU_NEW_GAME, 0, "New Game").setIcon(R.drawable.ic_menu_add)
            menu.add(0, MENU_HELP, 0, "Instructions").setIcon(R.drawable.ic_menu_help)
            menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.ic_menu_info_details)
        }
        return returnValue
        
    }

    // The superclass result is returned whichever item was picked; About opens a dialog directly
    // and uses no request code.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val returnValue = super.onOptionsItemSelected(item)
        val itemId = item.itemId
        if (itemId == MENU_NEW_GAME) {
            startNewGame()
        } else if (itemId == MENU_HELP) {
            showInstructions()
        } else if (itemId == MENU_ABOUT) {
            val dialog = AboutDialog()
            dialog.show(supportFragmentManager, "about")
        }
        return returnValue
    }

    // Persists the table whenever the screen leaves view, in addition to the save done on each
    // refresh.
    override fun onStop() {
        super.onStop()
        saveHighScores(highScores.getScoresSorted())
    }

    // Results without an intent or without extras are ignored. InstructionActivity returns an
    // empty Intent, so only game results get past these checks.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent != null)
        {
            val extras = intent.extras
            if (extras != null)
            {
                if (requestCode == ACTIVITY_GAME)
                {
                    // getInt gives 0 if FINALSCORE is absent.
                    val finalScore = extras.getInt("FINALSCORE")
                    // Check if valid high score to add to table, if so add
                    if (highScores.validHighScore(finalScore))
                    {
                        // The table is not refreshed here; that happens in
                        // onHighScorePositiveClick once a name is entered.
                        val dialog = HighScoreDialog(finalScore)
                        dialog.show(supportFragmentManager, "highscores")
                    }
                    else
                    {
                        // A score that doesn't qualify still causes the table to be refreshed and
                        // saved.
                        updateHighScoreDisplay(highScores.getScoresSorted())
                    }
                }

            }
        }
    }

    // Adds the entry using the name typed into the dialog and the score the dialog was created
    // with, then refreshes the table, which also saves it.
    override fun onHighScorePositiveClick(dialog: HighScoreDialog) {
        highScores.addScore(dialog.name,dialog.returnedFinalScore)
        updateHighScoreDisplay(highScores.getScoresSorted())
    }

}
