/*
 * Asks the player for a name after a high score and hands it back to the host. The score is passed
 * in the arguments bundle and read back through returnedFinalScore. On OK, the entered text is
 * copied into name before the listener receives this dialog, so the host can read both values from
 * the instance it is given. Cancel closes the dialog without calling the listener.
 */
package com.zenmenia.tileslider.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.zenmenia.tileslider.R

class HighScoreDialog() : DialogFragment() {
    // The score is kept in the arguments, so a dialog that the system recreates still has it.
    constructor(returnedFinalScore: Int) : this() {
        arguments = Bundle().apply { putInt("FINALSCORE", returnedFinalScore) }
    }
    /**
     * Returns 0 when no arguments were set, as happens with the no-argument constructor; getInt
     * also returns 0 if the key is missing.
     */
    val returnedFinalScore: Int
        get() = arguments?.getInt("FINALSCORE") ?: 0

    internal lateinit var listener: HighScoreDialogListener
    /**
     * Set only by the OK handler, using the raw text as typed, with no trimming or checks.
     */
    var name: String = ""

    interface HighScoreDialogListener {
        fun onHighScorePositiveClick(dialog: HighScoreDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.highscoretitle)
        builder.setIcon(R.mipmap.ic_slider)
        builder.setMessage(R.string.highscoremessage)

        val input = EditText(activity)
        builder.setView(input)

        builder.setPositiveButton(android.R.string.ok) { dialog, id ->
            name = input.text.toString()
            listener.onHighScorePositiveClick(this@HighScoreDialog)
        }

        // The empty handler means Cancel only dismisses the dialog: name is left unchanged and the
        // listener is not called.
        builder.setNegativeButton(android.R.string.cancel) { dialog, id -> }

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Fails at attach time if the host cannot receive the entered name.
            listener = context as HighScoreDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement HighScoreDialogListener")
        }
    }
}
