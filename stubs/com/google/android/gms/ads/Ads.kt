// Stand-in for the ad SDK (com.google.android.gms.ads), an ad service that is not rebuilt here:
// just the members that the app calls. No ad is requested or shown; the banner is a plain strip.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        setBackgroundColor(Color.GRAY)
    }

    /**
     * Empty here; the real AdView fetches and shows an ad.
     */
    fun loadAd(request: AdRequest) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(object : InitializationStatus {})
    }
}
