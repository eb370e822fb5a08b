/*
 * Fills the local portfolio cache for a fresh user id, then renders the portfolio screen under a
 * text built by resolveError and checks the formatted figures. persisted_user_id is set before
 * savePortfolioCache and setContent, which ties the screen to the cached rows. The nanoTime id
 * keeps caches from earlier runs out of the list.
 */
package com.brinorel.lifecompanion.android

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.ui.fms.PortfolioScreen
import com.brinorel.lifecompanion.android.ui.fms.resolveError
import com.brinorel.lifecompanion.data.models.Holding
import com.brinorel.lifecompanion.data.repository.CachedPortfolioSummary
import com.brinorel.lifecompanion.db.DatabaseDriverFactory
import com.brinorel.lifecompanion.db.DatabaseFactory
import com.brinorel.lifecompanion.utils.SupabaseConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The portfolio shows the figures of the local cache with no server; the usage-limit message reads used, then limit. */
@RunWith(RobolectricTestRunner::class)
class PortfolioScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun cachedPortfolioAndUsageLimitMessage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SupabaseConfig.initRepositories(DatabaseFactory.getDatabase(DatabaseDriverFactory(app)))
        val userId = "portfolio-test-${System.nanoTime()}"
        SupabaseConfig.settings.putString("persisted_user_id", userId)
        SupabaseConfig.fmsRepository.savePortfolioCache(
            userId,
            CachedPortfolioSummary(cashValue = 1234.5, securityValue = 8765.25, totalGain = 432.1, totalInvested = 9000.0),
            listOf(
                Holding(
                    symbol = "ZQXT", quantity = 12.0, bookPrice = 50.0, price = 61.25, gain = 135.0, pct = 22.5,
                    settleDate = "2024-01-02", accountName = "TFSA", type = "STOCK", assetType = "EQUITY"
                )
            )
        )

        compose.setContent {
            Column {
                // The bar-separated code with 3 and 10 must come out as the 3 of 10 sentence
                // asserted below; !! fails the test if resolveError gives null.
                Text(resolveError("USAGE_LIMIT_ERROR|3|10")!!)
                PortfolioScreen()
            }
        }

        // The cached holding's symbol appearing shows that the asynchronous load has finished, so
        // it is awaited before any figure is checked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ZQXT").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Usage limit reached: 3 of 10 used. Upgrade for more.").assertIsDisplayed()
        // Amounts show with thousands separators, two decimals and USD, so 1234.5 reads 1,234.50
        // USD.
        compose.onNodeWithText("1,234.50 USD").assertIsDisplayed()
        compose.onNodeWithText("8,765.25 USD").assertIsDisplayed()
        // 9,999.75 is cashValue plus securityValue, 1234.5 + 8765.25; the screen derives it, since
        // no cached field holds it.
        compose.onNodeWithText("9,999.75 USD").assertIsDisplayed()
        compose.onNodeWithText("432.10 USD").assertIsDisplayed()
        // The holding row lies below the summary in a scrolling list, so it is scrolled into view
        // before the display checks; 135.00 (22.50%) is gain followed by pct.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("135.00 (22.50%)"))
        compose.onNodeWithText("61.25").assertIsDisplayed()
        compose.onNodeWithText("135.00 (22.50%)").assertIsDisplayed()
    }
}
