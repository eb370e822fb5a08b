/*
 * Runs the finance view models and screens under Robolectric against the backend, each test for a
 * freshly signed-up user. A BackendStandInTest instance supplies sign-in, psql seeding and looper
 * pumping. Each test adds a random six-character uppercase tag to its symbols and ids, so its rows
 * are distinct. View models pass through kept, so wipe can cancel their scopes before resetting
 * the default currency to USD and clearing local data. Screen tests drive Compose through the rule
 * and wait with until, which idles between checks.
 */
package com.brinorel.lifecompanion

import android.app.Application
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.ui.fms.AlertsScreen
import com.brinorel.lifecompanion.android.ui.fms.PortfolioScreen
import com.brinorel.lifecompanion.android.ui.fms.SubscriptionScreen
import com.brinorel.lifecompanion.android.ui.fms.WatchListScreen
import com.brinorel.lifecompanion.android.viewmodel.DashboardViewModel
import com.brinorel.lifecompanion.android.viewmodel.MarketMoversViewModel
import com.brinorel.lifecompanion.android.viewmodel.PortfolioViewModel
import com.brinorel.lifecompanion.android.viewmodel.fms.AlertsViewModel
import com.brinorel.lifecompanion.android.viewmodel.fms.BenchmarksViewModel
import com.brinorel.lifecompanion.android.viewmodel.fms.SubscriptionViewModel
import com.brinorel.lifecompanion.android.viewmodel.fms.WatchListViewModel
import com.brinorel.lifecompanion.data.repository.CryptoPaymentRequestConfig
import com.brinorel.lifecompanion.data.repository.ExchangeRatesRequestConfig
import com.brinorel.lifecompanion.utils.SupabaseConfig
import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.Headers
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The finance view models and the alerts and watch-list screens against the stand-in, for a new user; rows put in and checked with psql. */
@RunWith(RobolectricTestRunner::class)
class FinanceStandInTest {
    private val backend = BackendStandInTest()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createComposeRule()

    /**
     * Finds an editable text field by its label's string resource.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    /** waitUntil alone does not run the main looper, where the view models' coroutines resume. */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); done() }
    /**
     * Clicks the single node showing this exact text, so the text must be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Every view model a test creates, in creation order, for wipe to cancel.
     */
    private val viewModels = mutableListOf<ViewModel>()
    private fun <T : ViewModel> kept(vm: T) = vm.also { viewModels += it }

    /** Ends the view models first: their auth collectors would read the repositories the wipe removes. */
    @After
    fun wipe() = runBlocking { viewModels.forEach { it.viewModelScope.cancel() }; SupabaseConfig.defaultCurrency = "USD"; SupabaseConfig.clearLocalData() }

    @Test
    fun dashboardPortfolioMoversAndBenchmarksShowTheUsersFigures() {
        // Sign-up, sign-in and seeding run before any view model exists, so the first load sees
        // the seeded rows.
        val me = runBlocking { backend.signInFresh(backend.newUser().first) }
        // Six uppercase UUID characters, appended to symbols and used to build account ids.
        val t = UUID.randomUUID().toString().take(6).uppercase()
        // Three accounts (one in EUR, one balance of the first superseded), three holdings of two symbols, market rows
        backend.psql("""
            insert into accounts(id, user_id, name, balance) values (:'b' || '-1', :'a', 'Main', 10000), (:'b' || '-2', :'a', 'TFSA', 5000);
            insert into accounts(user_id, name, currency, balance) values (:'a', 'Euro', 'EUR', 800);
            insert into fms_balances(account_id, edate, equity, security, investment, cash) values (:'b' || '-1', current_date - 30, 9000, 9000, 9000, 0),
              (:'b' || '-1', current_date, 10000, 8000, 7000, 2000), (:'b' || '-2', current_date, 5000, 3150, 3500, 1850);
            insert into fms_portfolio(user_id, symbol, quantity, book_price, price, gain, pct, settle_date, account_name, long_name) values
              (:'a', 'A' || :'b', 10, 700, 800, 1000, 14.29, current_date, 'Main', 'Alpha'), (:'a', 'B' || :'b', 20, 100, 90, -200, -10, '2020-01-02', 'Main', 'Beta'),
              (:'a', 'B' || :'b', 15, 100, 90, -150, -10, date_trunc('year', current_date), 'TFSA', 'Beta');
            insert into fms_sdata values ('A' || :'b', current_date - 200, 1), ('A' || :'b', current_date - 2, 780), ('A' || :'b', current_date - 1, 800);
            insert into subscriptions(user_id, status, plan, expires_at) values (:'a', 'trial', 'pro', now() + interval '10 days 1 hour');
            insert into fms.market_data values ('Index ' || :'b', '1,234.50', '+1.20%', 'up', -1);
            insert into fms.exchange_rates(base, quote, rate) values ('USD', 'CAD', 1.36), ('EUR', 'USD', 1.25) on conflict (base, quote) do update set rate = excluded.rate;
            insert into fms.fms_top_buy(symbol, close, price_changed, price_pct, market, rk, name) values ('T' || :'b', 12.5, 1.25, 11.11, 'US', 0, 'Top buy');
            insert into fms.fms_top_sell(symbol, close, price_changed, price_pct, market, rk, name) values ('S' || :'b', 8, -2, -20, 'US', 0, 'Top sell');
            delete from fms.fms_fdata where symbol = '^GSPC';
            insert into fms.fms_fdata values ('^GSPC', current_date - 3650, 2000), ('^GSPC', current_date - 1, 4900), ('^GSPC', current_date, 5000);
        """, me, t)

        // Dashboard: net worth = 10000 + 5000 + 800 EUR in USD, invested = 7000 + 2000 + 1500, returns = gains settled this month / year
        val dash = kept(DashboardViewModel())
        // Three accounts must be counted and loading over before the figures are read.
        backend.awaitMain { dash.uiState.value.activeAccounts == 3 && !dash.uiState.value.loading }
        // In January the start of the year falls in the current month, which changes the monthly
        // figure.
        val january = Calendar.getInstance().get(Calendar.MONTH) == Calendar.JANUARY
        with(dash.uiState.value) {
            // Traced from the seed: balance 16000 = 10000 + 5000 + 800×1.25. Invested is 10500.
            // Yearly return 850 = 1000 − 150, since the 2020 holding is excluded. Monthly return
            // is 1000 from today's holding only, or 850 in January when the start-of-year holding
            // also counts.
            assertEquals(listOf(16000.0, 10500.0, if (january) 850.0 else 1000.0, 850.0), listOf(totalBalance, totalInvested, monthlyReturn, yearlyReturn))
            // Three holdings; no alerts; the extra hour keeps the trial at 10 days despite the
            // time elapsed since seeding.
            assertEquals(listOf(3, 0, 10), listOf(transCnt, alertCnt, trialDaysLeft))
            // A gained 14.29% and B lost 10%. B is also the symbol held twice, 35 shares in total.
            assertEquals(listOf("A$t", "B$t", "B$t"), listOf(bestPerformer, worstPerformer, mostTraded))
            assertEquals("1,234.50|+1.20%", marketData.first().let { "${it.value}|${it.change}" })
            // Rates are keyed base then quote, and the seeded USD→CAD rate must arrive unchanged.
            assertEquals(1.36, exchangeRates["USD"]!!["CAD"]!!, 0.0)
        }

        // Portfolio: cash and securities from each account's last balance, holdings and the 90-day sparkline
        val portfolio = kept(PortfolioViewModel())
        // Loading starts only on refreshData; the sparkline map is the last thing waited for.
        portfolio.refreshData()
        backend.awaitMain { portfolio.uiState.value.sparklineMap.isNotEmpty() }
        with(portfolio.uiState.value) {
            // Only the newest balance per account counts: cash 3850 = 2000 + 1850, securities
            // 11150 = 8000 + 3150, invested 10500 = 7000 + 3500, gain 650 = 1000 − 200 − 150.
            assertEquals(listOf(3850.0, 11150.0, 10500.0, 650.0), listOf(cashValue, securityValue, totalInvested, totalGain))
            assertEquals(listOf("A$t|10.0|700.0|800.0|1000.0|14.29", "B$t|20.0|100.0|90.0|-200.0|-10.0", "B$t|15.0|100.0|90.0|-150.0|-10.0"),
                holdings.sortedBy { it.symbol + it.accountName }.map { "${it.symbol}|${it.quantity}|${it.bookPrice}|${it.price}|${it.gain}|${it.pct}" })
            // The close from 200 days ago falls outside the 90-day window, leaving the last two
            // closes.
            assertEquals(listOf(780.0, 800.0), sparklineMap["A$t"])
        }
        // After a restart in CAD the cached USD figures show in CAD, and opening Portfolio fetches again
        SupabaseConfig.defaultCurrency = "CAD"
        val restarted = kept(PortfolioViewModel())
        // Before any fetch, the new view model shows the cached USD cash converted with the seeded
        // 1.36 rate.
        assertEquals(3850.0 * 1.36, restarted.uiState.value.cashValue, 1e-9)
        compose.setContent { PortfolioScreen(restarted) }
        // Opening the screen fetches again. The wait needs the sparkline back, the same converted
        // cash and loading finished.
        until { restarted.uiState.value.sparklineMap.isNotEmpty() && restarted.uiState.value.cashValue == 3850.0 * 1.36 && !restarted.uiState.value.isLoading }

        // Market movers: top buy and top sell
        val movers = kept(MarketMoversViewModel())
        movers.refresh()
        backend.awaitMain { movers.uiState.value.topBuy.any { it.symbol == "T$t" } && !movers.uiState.value.loading }
        // close and pricePct are printed as Doubles, which is why 8 reads "8.0" further down.
        assertEquals("12.5|11.11", movers.uiState.value.topBuy.first { it.symbol == "T$t" }.let { "${it.close}|${it.pricePct}" })
        assertEquals("8.0|-20.0", movers.uiState.value.topSell.first { it.symbol == "S$t" }.let { "${it.close}|${it.pricePct}" })

        // Benchmarks: this year's last close against the previous one, the year's sparkline, then the 20-year history
        val bench = kept(BenchmarksViewModel())
        bench.refresh()
        // Waits for today's close of 5000, so a stale earlier value cannot pass.
        backend.awaitMain { bench.uiState.value.benchmarks.any { it.symbol == "^GSPC" && it.close == 5000.0 } && !bench.uiState.value.loading }
        with(bench.uiState.value) {
            // The year's high and low come only from this year's two closes; the ten-year-old
            // close is left out.
            assertEquals("S&P 500|5000.0|4900.0|5000.0|4900.0", benchmarks.first { it.symbol == "^GSPC" }.let { "${it.label}|${it.close}|${it.lastClose}|${it.yearHigh}|${it.yearLow}" })
            assertEquals(listOf(4900.0, 5000.0), sparklines["^GSPC"])
        }
        bench.selectSymbol("^N$t"); bench.selectSymbol("^GSPC")   // the first symbol's fetch writes nothing under the second
        backend.awaitMain { !bench.uiState.value.chartLoading }
        // The full history includes the ten-year-old close of 2000, in date order.
        assertEquals(listOf(2000.0, 4900.0, 5000.0), bench.uiState.value.chartData.map { it.close })
    }

    @Test
    @Config(qualifiers = "h800dp")   // the add-alert dialog is taller than Robolectric's default 470dp screen
    fun alertDialogAddsAndTheCardDisablesAndDeletes() {
        // A new user, so the list starts empty and the row queries below return only this test's
        // alert.
        val me = runBlocking { backend.signInFresh(backend.newUser().first) }
        val t = UUID.randomUUID().toString().take(6).uppercase()
        fun rows(sql: String) = backend.psql(sql, me)

        // Add an alert through the dialog (symbol, type, comparator, value, direction, note), disable it, delete it
        val alerts = kept(AlertsViewModel())
        compose.setContent { AlertsScreen(alerts) }
        // The dialog needs the loaded codes, so the screen must finish loading before it opens.
        until { alerts.uiState.value.codes.isNotEmpty() && !alerts.uiState.value.isLoading }
        click(app.getString(R.string.fms_add_alert))
        field(R.string.fms_symbol).performTextInput("al$t")
        // Picks the type, comparator and direction options by their visible labels.
        listOf("Price", ">=", "Up").forEach { click(it) }
        // "12,5x" is not a number, so Save must stay disabled.
        field(R.string.fms_value).performTextInput("12,5x")
        compose.onNodeWithText(app.getString(R.string.save)).assertIsNotEnabled()
        field(R.string.fms_value).performTextReplacement("123.5")
        field(R.string.note).performTextInput("Note $t")
        click(app.getString(R.string.save))
        // The lowercase symbol is stored uppercased.
        until { alerts.uiState.value.alerts.any { it.symbol == "AL$t" } }
        val alert = "select symbol || '|' || alerttypeid || '|' || comparator || '|' || uservalue || '|' || direction || '|' || note || '|' || enabled from alerts where user_id = :'a'"
        // The stored row holds the uppercased symbol, the chosen options as ids, the value 123.5,
        // the note and enabled true.
        assertEquals("AL$t|1|1|123.5|1|Note $t|true", rows(alert))
        // The first toggleable node on the screen is the new alert's switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // The switch shows at once; the reload after the save replaces that list and ends before the delete (a reload asked for during another is dropped)
        val shown = alerts.uiState.value.alerts
        // !== checks that the list object was replaced by the reload, not merely updated in place.
        until { rows(alert).endsWith("|false") && alerts.uiState.value.alerts !== shown && alerts.uiState.value.alerts.single().enabled.not() && !alerts.uiState.value.isLoading }
        compose.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        // Deleting must empty both the server table and the shown list.
        until { rows("select count(*) from alerts where user_id = :'a'") == "0" && alerts.uiState.value.alerts.isEmpty() }
    }

    @Test
    fun watchListDialogsWriteTheUsersRows() {
        val me = runBlocking { backend.signInFresh(backend.newUser().first) }
        val t = UUID.randomUUID().toString().take(6).uppercase()
        fun rows(sql: String) = backend.psql(sql, me)

        // Add two symbols with notes (one with figures), edit the first one's note, remove the second with confirmation
        backend.psql("insert into fms.symbolstats(symbol, close) values ('WA' || :'a', 42.5)", t)
        val watch = kept(WatchListViewModel())
        compose.setContent { WatchListScreen(onUpgradeClick = {}, viewModel = watch) }
        // Adding needs the loaded types, because each row is stored with the selected type code.
        until { watch.uiState.value.types.isNotEmpty() && !watch.uiState.value.isLoading }
        // Both symbols are typed in lowercase and must be stored uppercased.
        for (s in listOf("wa$t", "wb$t")) {
            field(R.string.watchlist_symbol).performTextInput(s)
            field(R.string.watchlist_optional_note).performTextInput("Note $s")
            click(app.getString(R.string.watchlist_add))
            until { watch.uiState.value.watchlist.any { it.symbol == s.uppercase() } && !watch.uiState.value.isLoading }
        }
        // Rows are ordered by symbol inside string_agg, so WA always comes before WB.
        val list = "select string_agg(type_code || '|' || symbol || '|' || note, ',' order by symbol) from watchlist where user_id = :'a'"
        // The type code the dialog saved with, read from the state rather than hard-coded.
        val type = watch.uiState.value.selectedTypeCode
        assertEquals("$type|WA$t|Note wa$t,$type|WB$t|Note wb$t", rows(list))
        // Only WA has stats, so the filtered stats hold one close.
        assertEquals(listOf(42.5), watch.uiState.value.filteredWatchlistStats.map { it.close })
        // The first edit icon belongs to WA, the first row.
        compose.onAllNodesWithContentDescription(app.getString(R.string.watchlist_edit)).onFirst().performClick()
        field(R.string.watchlist_note).performTextClearance()
        field(R.string.watchlist_note).performTextInput("Edited $t")
        click(app.getString(R.string.watchlist_update))
        // The aggregated rows must begin with WA's edited note while WB's row is still present.
        until { rows(list).startsWith("$type|WA$t|Edited $t,") && watch.uiState.value.watchlist.any { it.note == "Edited $t" } && !watch.uiState.value.isLoading }
        // The list is lazy, so it is scrolled until WB's row is composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("WB$t"))
        // Picks the delete icon that sits beside WB's text, not WA's.
        compose.onNode(hasContentDescription("Delete") and hasAnySibling(hasText("WB$t"))).performClick()
        // The confirmation must name the symbol it is about to remove.
        compose.onNodeWithText(app.getString(R.string.watchlist_delete_confirm, "WB$t")).assertExists()
        click(app.getString(R.string.confirm))
        // Only WA remains, on the server and on screen.
        until { rows(list) == "$type|WA$t|Edited $t" && watch.uiState.value.watchlist.map { it.symbol } == listOf("WA$t") }
    }
    @Test
    fun functionCallsSendOnlyTheRequestedRegion() {
        // A concrete region paired with the ANY fallback.
        val (r, fallback) = FunctionRegion.EU_WEST_1 to FunctionRegion.ANY
        val rates = HttpRequestBuilder().apply(ExchangeRatesRequestConfig(r, Headers.Empty, fallback))
        val pay = HttpRequestBuilder().apply(CryptoPaymentRequestConfig(r, Headers.Empty, fallback, SupabaseConfig.client.functions, buildJsonObject {}))
        // Each request must carry x-region exactly once, with the requested region's value and not
        // the fallback.
        assertEquals(listOf(listOf(r.value), listOf(r.value)), listOf(rates, pay).map { it.headers.getAll("x-region") })
    }

    @Test
    fun subscriptionTrialAndCryptoPaymentAreRefusedUntilARowIsPut() {
        val me = runBlocking { backend.signInFresh(backend.newUser().first) }
        // A unique hash, so the crypto_payments lookup matches only this test's payment.
        val hash = "0x" + UUID.randomUUID().toString().replace("-", "")

        // The billing stand-in grants no trial, and the failure is in the state
        val vm = kept(SubscriptionViewModel())
        // Crypto options must be loaded, since a USDT option is selected later.
        backend.awaitMain { vm.uiState.value.cryptos.isNotEmpty() && !vm.uiState.value.isLoading }
        // freeTrialDays becomes a Double so all three plan figures compare in one list.
        assertEquals(listOf(9.99, 99.0, 28.0), vm.uiState.value.planPrices.let { listOf(it.proMonthly, it.proYearly, it.freeTrialDays.toDouble()) })
        vm.startTrial()
        backend.awaitMain { vm.uiState.value.error != null && !vm.uiState.value.isLoading }
        // The error string begins with a FAILED_START_TRIAL| prefix, and success stays false.
        assertTrue(vm.uiState.value.error!!.startsWith("FAILED_START_TRIAL|") && !vm.uiState.value.success)
        // With no matching rows, string_agg returns null, which psql -tA prints as an empty
        // string.
        assertEquals("", backend.psql("select string_agg(status, ',') from subscriptions where user_id = :'a' and status <> 'free'", me))

        // A USDT payment for the monthly Pro plan is recorded, and its verification fails
        vm.dismissError(); vm.selectPlan("pro-monthly"); vm.selectCrypto(vm.uiState.value.cryptos.first { it.symbol == "USDT" })
        // Waits until the price in the selected crypto is worked out for the monthly plan.
        backend.awaitMain { vm.uiState.value.selectedCryptoPrice == 9.99 }
        vm.submitPayment("9.99", hash)
        // Verification fails, and isVerifying must be over before the state is checked.
        backend.awaitMain { vm.uiState.value.error == "VERIFICATION_FAILED" && !vm.uiState.value.isVerifying }
        assertTrue(vm.uiState.value.paymentSubmitted != null && !vm.uiState.value.success)
        // The payment row is recorded as pending with the chosen crypto, amounts and plan, despite
        // the failed check.
        assertEquals("usdt-trc20|9.99|9.99|pro-monthly|pending", backend.psql("select concat_ws('|', crypto_id, amount_crypto, amount_usd, plan, status) from crypto_payments where transaction_hash = :'a'", hash))

        // Only a row the test puts itself makes the plan Pro, with its days left, once the screen is opened again
        backend.psql("""insert into subscriptions(user_id, status, plan, paid_expires_at) values (:'a', 'active', 'pro-monthly', now() + interval '30 days 1 hour')
            on conflict (user_id) do update set status = excluded.status, plan = excluded.plan, paid_expires_at = excluded.paid_expires_at""", me)
        // A new view model reads the subscription row upserted just above, keyed on user_id.
        val again = kept(SubscriptionViewModel())
        compose.setContent { SubscriptionScreen(onBack = {}, viewModel = again) }
        until { again.uiState.value.subscription?.status == "active" }
        // The plan line joins two string resources with ": ".
        compose.onNodeWithText("${app.getString(R.string.current_plan)}: ${app.getString(R.string.plan_pro_paid)}").assertExists()
        // The extra hour on the 30-day expiry keeps the shown count at 30.
        compose.onNodeWithText(app.getString(R.string.days_left, 30)).assertExists()
    }
}
