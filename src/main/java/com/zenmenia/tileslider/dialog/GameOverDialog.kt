/*
 * Shows a game-over dialog that cannot be cancelled and reports the OK press to the hosting
 * context. onAttach stores the host as the listener, and onCreateDialog wires the OK button to
 * that listener. The fragment lifecycle runs onAttach before onCreateDialog, so the listener is
 * set by the time the button can be pressed.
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

class GameOverDialog : DialogFragment() {

    /**
     * Set in onAttach; because it is lateinit, reading it before the fragment is attached throws.
     */
    internal lateinit var listener: GameOverDialogListener

    interface GameOverDialogListener {
        fun onGameOverPositiveClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)

        // Back presses and touches outside the dialog do not close it, so the user can leave it
        // only through OK, which notifies the listener.
        builder.setCancelable(false)
        builder.setTitle(getString(R.string.app_name) + " - " + getString(R.string.gameover))
        builder.setIcon(R.mipmap.ic_slider)

        val message = TextView(activity)
        message.setText(R.string.gameovermessage)
        message.gravity = Gravity.CENTER
        message.textSize = 20f

        val score = TextView(activity)
        score.setText(R.string.gameover)
        score.gravity = Gravity.CENTER
        score.textSize = 24f

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(message)
        layout.addView(score)

        builder.setView(layout)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            listener.onGameOverPositiveClick()
        }

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming the host, rather than later when OK is pressed.
            listener = context as GameOverDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement GameOverDialogListener")
        }
    }
}
