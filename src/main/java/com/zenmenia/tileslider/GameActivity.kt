/*
 * Runs one game session: it builds the board either fresh or from saved values, passes touches to
 * gameview, copies the board's score, level and move counters into four labels, and opens a
 * level-complete or game-over dialog when gb reports one. State moves between gameview.gb and a
 * Bundle under fixed keys, and onSaveInstanceState writes exactly the keys that the restore branch
 * of onCreate reads. The dialog callbacks either start the next level or end the activity with the
 * final score as its result. dialogDisplayed blocks touch handling from the moment a dialog opens
 * until its positive click.
 */
package com.zenmenia.tileslider

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.zenmenia.tileslider.dialog.GameOverDialog
import com.zenmenia.tileslider.dialog.LevelCompleteDialog

import kotlinx.android.synthetic.main.activity_game.*

class GameActivity : AppCompatActivity(), LevelCompleteDialog.LevelCompleteDialogListener, GameOverDialog.GameOverDialogListener {
    lateinit var mAdView: AdView
    // Ids passed to createDialog; they only need to differ from each other.
    val DIALOG_GAME_OVER = 1
    val DIALOG_LEVEL_COMPLETE = 0
    // True from the moment createDialog shows a dialog until that dialog's positive-click callback
    // runs; onTouchEvent ignores the board while it is set.
    var dialogDisplayed = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        // Set up banner ad
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // retrieve saved state, if applicable, set up gameboard based on mode
        val extras = savedInstanceState ?: intent.extras
        // A saved-state bundle takes priority over the launch intent, so after recreation the MODE
        // written by onSaveInstanceState (restore) replaces the launch MODE (such as new).
        val mode: String = extras?.getString("MODE") ?: ""

        when(mode)
        {
            "restore" -> {
                val level = extras?.getInt("LEVEL")?:1
                val score = extras?.getInt("SCORE")?:0
                val movesToAdd = extras?.getInt("MOVESTOADD")?:0
                val lastAction = extras?.getInt("LASTACTION")?:0
                val remainingMoves = extras?.getInt("REMAININGMOVES")?:0
                // If BOARD is absent, the whole restore is skipped, including the label update.
                val currentBoard = extras?.getString("BOARD")

                // Restore the game state from the saved values and board
                if (currentBoard != null)
                {
                    gameview.gb.restoreGame(level, score, movesToAdd, lastAction, remainingMoves, currentBoard)
                    gameview.gb.isBoardComplete()
                    // invalidate asks the view to redraw with the restored board.
                    gameview.invalidate()
                    // The labels take the restored values directly rather than reading them back
                    // from gb.
                    setGameData(score, level, movesToAdd, remainingMoves)
                }
            }
            "new" -> {
                // After newGame the labels are read back from gb, so they match whatever starting
                // values it set.
                gameview.newGame()
                setGameData(gameview.gb.score, gameview.gb.level, gameview.gb.movesUntilAdd, gameview.gb.remainingMoves)
            }
            // If no mode passed to activity, do nothing
        }
    }

    // Writes the four values as plain decimal text into their labels; callers pass either gb's
    // current values or the restored ones.
    private fun setGameData(score: Int, level: Int, movesToAdd: Int, remainingMoves: Int) {
        val scoreview = findViewById<TextView>(R.id.score_value)
        scoreview.text = score.toString()
        val levelview = findViewById<TextView>(R.id.level_value)
        levelview.text = level.toString()
        val remainingmovesview = findViewById<TextView>(R.id.remainingmoves_value)
        remainingmovesview.text = remainingMoves.toString()
        val movestoaddview = findViewById<TextView>(R.id.movestoadd_value)
        movestoaddview.text = movesToAdd.toString()
    }

    // Touches reach the board only through here; while a dialog is up, the event goes straight to
    // the superclass. The superclass result is returned in both cases.
    public override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!dialogDisplayed)
        {
            event?.let { gameview.processTouchEvent(it) }

            // The labels are refreshed after the touch is applied, so they show this move.
            setGameData(gameview.gb.score, gameview.gb.level, gameview.gb.movesUntilAdd, gameview.gb.remainingMoves)

            // lastAction is checked after the move, so a dialog reflects this touch; game over is
            // tested first.
            if (gameview.gb.lastAction == gameview.gb.LAST_ACTION_GAME_FINISHED)
            {
                createDialog(DIALOG_GAME_OVER)
            } else if (gameview.gb.lastAction == gameview.gb.LAST_ACTION_LEVEL_COMPLETE)
            {
                createDialog(DIALOG_LEVEL_COMPLETE)
            }
        }

        return super.onTouchEvent(event)
    }

    // Writes MODE as restore plus the six keys onCreate reads, so a recreated activity rebuilds
    // this board instead of acting on its launch intent.
    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)

        // Save the current state of this activity
        outState.putString("MODE", "restore")
        outState.putInt("LEVEL", gameview.gb.level)
        outState.putInt("SCORE", gameview.gb.score)
        outState.putInt("MOVESTOADD", gameview.gb.movesUntilAdd)
        outState.putInt("LASTACTION", gameview.gb.lastAction)
        outState.putInt("REMAININGMOVES", gameview.gb.remainingMoves)
        outState.putString("BOARD", gameview.gb.getCurrentBoardString())

    }

    // dialogDisplayed is set before the dialog is shown, so touches are dropped while it is open;
    // ids other than the two constants do nothing. The level-complete dialog receives the
    // remaining moves as they stood when the level ended.
    private fun createDialog(dialogId: Int) {
        if (dialogId == DIALOG_LEVEL_COMPLETE)
        {
            dialogDisplayed = true
            val dialog = LevelCompleteDialog(gameview.gb.remainingMoves)
            dialog.show(supportFragmentManager, "levelcomplete")
        }
        else if (dialogId == DIALOG_GAME_OVER)
        {
            dialogDisplayed = true
            val dialog = GameOverDialog()
            dialog.show(supportFragmentManager, "gameover")
        }
    }

    override fun onLevelCompletePositiveClick() {
        // First add any bonus score obtained from remaining moves from previous level
        gameview.addBonusScore()
        // Start the new level
        gameview.newLevel()
        // The redraw and label refresh come after newLevel, so both show the new level's board and
        // counters.
        gameview.invalidate()
        setGameData(gameview.gb.score, gameview.gb.level, gameview.gb.movesUntilAdd, gameview.gb.remainingMoves)
        // Touch handling resumes only once the new level is in place.
        dialogDisplayed = false
    }

    // Hands the final score back under FINALSCORE with RESULT_OK, which the launching activity
    // reads in onActivityResult, and then closes this activity.
    override fun onGameOverPositiveClick() {
        val extras = Bundle()
        extras.putInt("FINALSCORE", gameview.gb.score)
        val result = Intent()
        result.putExtras(extras)
        setResult(RESULT_OK, result)
        finish()
        dialogDisplayed = false
    }


}
