/*
 * Checks the finance calculators in two ways: through the Finance screen's Calculators tab, and by
 * calling the compute functions directly with known inputs. The UI test first taps Calculate with
 * empty fields to get the validation message, then fills the first three text fields in order and
 * reads both compounding results. The direct test pins each formula to values that can be worked
 * out by hand, including the zero-rate cases where only plain sums remain.
 */
package com.brinorel.lifecompanion.android

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brinorel.lifecompanion.android.ui.FinanceScreen
import com.brinorel.lifecompanion.android.ui.computeLoan
import com.brinorel.lifecompanion.android.ui.computeRetirement
import com.brinorel.lifecompanion.android.ui.computeSavings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun compoundInterestFromTheFinanceHub() {
        compose.setContent { FinanceScreen() }
        compose.onNodeWithText("Calculators").performClick()
        compose.onNodeWithText("Calculate").performClick()
        // Calculate with no input shows the validation message instead of a result.
        compose.onNodeWithText("Fill all fields").assertExists()
        val fields = compose.onAllNodes(hasSetTextAction())
        // The three values go into the editable fields in screen order. The expected results match
        // 1000 at 5 % for 10 years: 1000 × 1.05^10 = 1,628.89 yearly, and 1000 × (1 + 0.05/12)^120
        // = 1,647.01 monthly.
        listOf("1000", "5", "10").forEachIndexed { i, v -> fields[i].performTextInput(v) }
        compose.onNodeWithText("Calculate").performClick()
        compose.onNodeWithText("Annually: 1,628.89").assertExists()
        compose.onNodeWithText("Monthly: 1,647.01").assertExists()
    }

    @Test
    fun loanRetirementAndSavingsFormulas() {
        // A standard amortized loan of 100000 at 6 % over 30 years (360 payments at 0.5 %) gives
        // 599.55 a month; interest-only is 100000 × 0.06 / 12 = 500.
        val loan = computeLoan(100000.0, 6.0, 30.0, interestOnly = false)
        assertEquals(599.55, loan.monthly, 0.005)
        assertEquals(500.0, computeLoan(100000.0, 6.0, 30.0, interestOnly = true).monthly, 1e-9)
        // At 0 % the weekly payment is simply the principal split over 30 × 52 weeks.
        assertEquals(100000.0 / 30 / 52, computeLoan(100000.0, 0.0, 30.0, interestOnly = false).weekly, 1e-9)
        val retirement = computeRetirement(30.0, 40.0, 10000.0, 0.0, 12.0)
        // The expected value equals 10000 × 1.01^120, monthly compounding of 12 % over the 10
        // years between ages 30 and 40.
        assertEquals(33003.87, retirement.futureValue, 0.005)
        assertEquals(10.0, retirement.years, 0.0)
        val savings = computeSavings(1000.0, 100.0, 0.0, 1.0)
        // With no interest, 1000 plus 12 monthly deposits of 100 gives 2200 and no interest
        // earned.
        assertEquals(2200.0, savings.futureValue, 1e-9)
        assertEquals(0.0, savings.totalInterest, 1e-9)
    }
}
