package com.zenmenia.tileslider.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.util.Linkify
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zenmenia.tileslider.R

class AboutDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment must be attached to an activity, because every view below needs it as a
        // context; the dialog fails at once otherwise.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("About ${getString(R.string.app_name)}")
        builder.setIcon(R.mipmap.ic_slider)
        builder.setPositiveButton(android.R.string.ok, null)

        val layout = LinearLayout(activity)
        // These values are raw pixels, not dp, so the padding looks smaller on denser screens.
        layout.setPadding(5, 5, 5, 5)
        layout.orientation = LinearLayout.VERTICAL

        val name = TextView(activity)
        name.text = getString(R.string.app_name)
        name.textSize = 18f
        layout.addView(name)

        // Looks up this app's own package by its fixed name to read versionName; getPackageInfo
        // throws NameNotFoundException if that name is not installed.
        val packageInfo = activity.packageManager.getPackageInfo(
            "com.zenmenia.tileslider",
            PackageManager.GET_META_DATA
        )

        val version = TextView(activity)
        version.text = "Version ${packageInfo.versionName}"
        version.textSize = 18f
        layout.addView(version)

        val copyright = TextView(activity)
        copyright.text = getString(R.string.copyright)
        copyright.textSize = 18f
        layout.addView(copyright)

        val email = TextView(activity)
        email.text = getString(R.string.email)
        // Linkify turns the text already set into clickable spans, so it has to run after the text
        // is assigned; setting new text afterwards would drop the links.
        Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES)
        email.setLinkTextColor(Color.LTGRAY)
        email.textSize = 18f
        layout.addView(email)

        val url = TextView(activity)
        url.text = getString(R.string.website)
        Linkify.addLinks(url, Linkify.WEB_URLS)
        url.setLinkTextColor(Color.LTGRAY)
        url.textSize = 18f
        layout.addView(url)

        builder.setView(layout)

        return builder.create()
    }
}
