/*
 * Launches MainActivity at a fixed 400 by 800 dp size with native graphics, so captureToImage
 * draws real pixels. It then goes through tabs in order. For each tab it finds the selectable node
 * that carries the tab's label, taps it, waits for idle, checks that it is selected and saves the
 * root's bitmap as a PNG named after the route.
 */
package com.brinorel.lifecompanion.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.brinorel.lifecompanion.stubs.contacts.registerStandInContacts
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: opens the app as a user would, taps each tab in turn and writes a PNG of each to target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartTourTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The device's phone book is the stand-in's (stubs/contacts), for Settings' contact import. */
    @Before
    fun phoneBook() { registerStandInContacts() }

    @Test
    fun eachTabOpensAndIsSelected() {
        val dir = File("target/screens").apply { mkdirs() }
        tabs.forEach { screen ->
            val label = compose.activity.getString(screen.labelRes)
            // isSelectable limits the match to the navigation item, so a screen text that carries
            // the same label cannot be picked instead.
            val tab = compose.onNode(hasText(label) and isSelectable())
            tab.performClick()
            compose.waitForIdle()
            tab.assertIsSelected()
            val image = compose.onRoot().captureToImage().asAndroidBitmap()
            // The quality value 100 has no effect for PNG, which is lossless; each route's file is
            // overwritten on every run.
            File(dir, "${screen.route}.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
