package com.brinorel.lifecompanion.android

import android.app.Application
import com.brinorel.lifecompanion.utils.LocalImageManager

class LifeCompanionApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Every image file operation of LocalImageManager needs the application context first.
        LocalImageManager.initialize(this)
    }
}
