// Stand-in for the ad SDK's start-up types (com.google.android.gms.ads.initialization), an ad
// service that is not rebuilt here: just what the app names.
package com.google.android.gms.ads.initialization

interface InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
