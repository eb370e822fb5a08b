/*
 * Application subclass whose onCreate runs once per process before any activity starts. It hands
 * LocalImageManager the application context and forces the SettingsInitializer startup component,
 * so both are ready before the first screen needs them.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.startup.AppInitializer
import com.russhwolf.settings.SettingsInitializer
import com.brinorel.lifecompanion.utils.LocalImageManager

class LifeCompanionApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Every image file operation of LocalImageManager needs the application context first.
        LocalImageManager.initialize(this)
        // Settings() reads the context that SettingsInitializer keeps; a host that starts no content
        // providers (Robolectric) gets it here too, and on a device this returns the provider's result.
        AppInitializer.getInstance(this).initializeComponent(SettingsInitializer::class.java)
    }
}
