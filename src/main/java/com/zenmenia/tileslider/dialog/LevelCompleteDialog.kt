/*
 * Shows a level-complete summary that cannot be cancelled: a heading, the fixed completion bonus,
 * and the bonus earned from remaining moves. On OK it notifies the host. The moves count is stored
 * in the arguments bundle, so a recreated dialog shows the same figures. The listener is taken
 * from the host in onAttach, which the fragment lifecycle runs before onCreateDialog builds the OK
 * button.
 */
package com.zenmenia.tileslider.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zenmenia.tileslider.R
import com.zenmenia.tileslider.gamelogic.POINTS_FOR_LEVEL_COMPLETE
import com.zenmenia.tileslider.gamelogic.POINTS_FOR_REMAINING_MOVES_BONUS

class LevelCompleteDialog() : DialogFragment() {
    // The moves are kept in the arguments, so a dialog that the system recreates still has them.
    constructor(remainingMoves: Int) : this() {
        arguments = Bundle().apply { putInt("REMAININGMOVES", remainingMoves) }
    }
    /**
     * Returns 0 when no arguments were set, and the moves bonus line then shows 0.
     */
    val remainingMoves: Int
        get() = arguments?.getInt("REMAININGMOVES") ?: 0

    internal lateinit var listener: LevelCompleteDialogListener

    interface LevelCompleteDialogListener {
        fun onLevelCompletePositiveClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)

        // With cancelling turned off, OK is the only way out, so the host is notified whenever the
        // user leaves the dialog.
        builder.setCancelable(false)
        builder.setTitle(R.string.app_name)
        builder.setIcon(R.mipmap.ic_slider)

        val message = TextView(activity)
        message.setText(R.string.levelcomplete)
        message.gravity = Gravity.CENTER
        message.textSize = 24f

        val bonus = TextView(activity)
        // "%s%d" joins the label and the number with no separator, so any space or colon between
        // them has to come from the string resource.
        bonus.text = String.format("%s%d", getString(R.string.completion_bonus), POINTS_FOR_LEVEL_COMPLETE)
        bonus.gravity = Gravity.CENTER
        bonus.textSize = 16f

        // This value is only displayed here. For example, 4 remaining moves show 4 ×
        // POINTS_FOR_REMAINING_MOVES_BONUS, and 0 moves show 0.
        val futureMoves = remainingMoves * POINTS_FOR_REMAINING_MOVES_BONUS
        val moves = TextView(activity)
        moves.text = String.format("%s%d", getString(R.string.remaining_moves_bonus), futureMoves)
        moves.gravity = Gravity.CENTER
        moves.textSize = 16f

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(message)
        layout.addView(bonus)
        layout.addView(moves)

        builder.setView(layout)

        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            listener.onLevelCompletePositiveClick()
        }

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here, at attach time, not when OK
            // is pressed.
            listener = context as LevelCompleteDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement LevelCompleteDialogListener")
        }
    }
}
