/*
 * Shows the instructions layout with a banner ad, then returns to the caller with RESULT_OK and an
 * empty Intent, whether the user taps the on-screen back button or presses the system back key.
 */
package com.zenmenia.tileslider

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.activity_instruction.*

class InstructionActivity : AppCompatActivity() {
    lateinit var mAdView: AdView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instruction)

        // Set up banner ad
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // back button to go back to the calling activity
        instructionsback.setOnClickListener {
            val result = Intent()
            setResult(RESULT_OK, result)
            finish()
        }


    }

    // Overridden so that system back sets the same result as the on-screen button before
    // finishing.
    override fun onBackPressed() {
        val result = Intent()
        setResult(RESULT_OK, result)
        finish()
    }
}
