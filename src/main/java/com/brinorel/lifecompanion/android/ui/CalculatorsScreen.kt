/*
 * Four finance calculators. Pure functions turn numbers into result records, and CalculatorsScreen
 * connects each one to the shared Calculator form through a tab row. Calculator keeps the raw text
 * of each field and parses it all when Calculate is pressed. It passes the numbers, in field
 * order, with the selected mode index to the tab's lambda, which maps the results to (label
 * resource, value) pairs. Rates are entered as percentages, and money formats every figure shown.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brinorel.lifecompanion.android.R
import kotlin.math.pow

/** Amount after [years] at [ratePercent] a year, compounded 1, 2, 4 and 12 times a year. */
fun computeCompound(principal: Double, ratePercent: Double, years: Double): CompoundResult {
    // n is the number of compounding periods per year. Example: 1000 at 5% for 1 year gives
    // 1050.00 with n=1 and 1000 × (1 + 0.05/12)^12 ≈ 1051.16 with n=12. Fractional years work
    // because the exponent is a Double.
    fun amount(n: Int) = principal * (1 + ratePercent / 100 / n).pow(n * years)
    return CompoundResult(amount(1), amount(2), amount(4), amount(12))
}

/** Payment per period for monthly, biweekly and weekly schedules, amortized or interest-only. */
fun computeLoan(amount: Double, ratePercent: Double, years: Double, interestOnly: Boolean): LoanGridResult {
    // perYear is 12, 26 or 52. Each schedule gets its own periodic rate and number of periods, so
    // the biweekly payment is not simply half the monthly one.
    fun payment(perYear: Int): Double {
        val rate = ratePercent / 100 / perYear
        val count = years * perYear
        // Example, monthly: 100000 at 6% over 30 years gives rate 0.005 and 360 periods, so 500 /
        // (1 − 1.005^−360) ≈ 599.55. Interest-only is checked first and gives 100000 × 0.005 =
        // 500.
        return when {
            interestOnly -> amount * rate
            // A zero rate would turn the annuity formula into 0/0, so the amount is split evenly
            // instead: 100000 over 30 years, monthly, gives 277.78.
            rate == 0.0 -> amount / count
            else -> amount * rate / (1 - (1 + rate).pow(-count))
        }
    }
    return LoanGridResult(payment(12), payment(26), payment(52))
}

/** Value of [savings] plus [monthly] contributions at retirement, compounded monthly. */
fun computeRetirement(currentAge: Double, retirementAge: Double, savings: Double, monthly: Double, returnPercent: Double): RetirementResult {
    // years may be fractional, e.g. ages 30.5 and 65 give 34.5. The same value is returned so the
    // screen can show it.
    val years = retirementAge - currentAge
    return RetirementResult(futureValue(savings, monthly, returnPercent, years), years)
}

/** Savings from an initial deposit and monthly contributions, compounded monthly. */
fun computeSavings(deposit: Double, monthly: Double, ratePercent: Double, years: Double): SavingsResult {
    val value = futureValue(deposit, monthly, ratePercent, years)
    // Contributions are the money paid in, with no growth. Example: deposit 1000 plus 100 a month
    // for 1 year is 2200; at 0% the value is also 2200, so interest is 0.
    val contributions = deposit + monthly * 12 * years
    return SavingsResult(value, contributions, value - contributions)
}

/**
 * Shared by the retirement and savings calculators. The starting sum grows for every month, and
 * each monthly payment counts as made at the end of its month.
 */
private fun futureValue(start: Double, monthly: Double, ratePercent: Double, years: Double): Double {
    val rate = ratePercent / 100 / 12
    val months = years * 12
    val growth = (1 + rate).pow(months)
    // The zero-rate branch avoids dividing by zero, so payments simply add up. Example: 100 a
    // month at 12% for a year gives rate 0.01 and growth ≈ 1.126825, so 100 × 0.126825 / 0.01 ≈
    // 1268.25.
    return start * growth + if (rate == 0.0) monthly * months else monthly * (growth - 1) / rate
}

/**
 * Formats with two decimals and grouping in the default locale, e.g. 1234.5 becomes "1,234.50" in
 * an English locale. Years to retirement also pass through here and show as e.g. "35.00".
 */
private fun money(value: Double) = String.format("%,.2f", value)

@Composable
fun CalculatorsScreen() {
    // The tab index survives rotation. Indices follow the order of titles, and the when below
    // sends any index other than 0–2 to the savings calculator.
    var tab by rememberSaveable { mutableStateOf(0) }
    val titles = listOf(R.string.compound_interest, R.string.loan_mortgage, R.string.retirement_planner, R.string.savings_calculator)
    Column(Modifier.fillMaxSize()) {
        PrimaryScrollableTabRow(selectedTabIndex = tab) {
            titles.forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(title)) })
            }
        }
        when (tab) {
            // v holds the parsed fields in the order of the label list, so v[0] is the principal.
            // The mode argument is ignored where no modes are given.
            0 -> Calculator(listOf(R.string.principal_amount, R.string.annual_interest_rate, R.string.period_years)) { v, _ ->
                val r = computeCompound(v[0], v[1], v[2])
                listOf(R.string.annually to r.annually, R.string.semi_annually to r.semi, R.string.quarterly to r.quarterly, R.string.monthly_calc to r.monthly)
            }
            // Mode 0 is principal and interest and mode 1 is interest only, matching the chip
            // order.
            1 -> Calculator(listOf(R.string.loan_amount, R.string.annual_interest_rate, R.string.period_years), listOf(R.string.principal_interest, R.string.interest_only)) { v, mode ->
                val r = computeLoan(v[0], v[1], v[2], interestOnly = mode == 1)
                listOf(R.string.monthly_payment to r.monthly, R.string.biweekly to r.biweekly, R.string.weekly_calc to r.weekly)
            }
            2 -> Calculator(listOf(R.string.current_age, R.string.retirement_age, R.string.current_savings, R.string.monthly_contribution, R.string.return_rate)) { v, _ ->
                val r = computeRetirement(v[0], v[1], v[2], v[3], v[4])
                listOf(R.string.future_value to r.futureValue, R.string.years_to_retirement to r.years)
            }
            else -> Calculator(listOf(R.string.initial_deposit, R.string.monthly_contribution, R.string.annual_interest_rate, R.string.period_years)) { v, _ ->
                val r = computeSavings(v[0], v[1], v[2], v[3])
                listOf(R.string.future_value to r.futureValue, R.string.total_contributions to r.totalContributions, R.string.total_interest to r.totalInterest)
            }
        }
    }
}

/** A form of number fields and optional modes; Calculate shows the figures [compute] gives, or asks for every field. */
@Composable
private fun Calculator(
    fields: List<Int>,
    modes: List<Int> = emptyList(),
    compute: (List<Double>, Int) -> List<Pair<Int, Double>>
) {
    // The form state is keyed on fields, so a different field list starts with empty inputs, mode
    // 0 and no results. Lists compare by value, so recomposing with an equal list keeps the typed
    // text.
    val inputs = remember(fields) { mutableStateListOf(*Array(fields.size) { "" }) }
    var mode by remember(fields) { mutableStateOf(0) }
    var results by remember(fields) { mutableStateOf<List<Pair<Int, Double>>?>(null) }
    var missing by remember(fields) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        fields.forEachIndexed { index, label ->
            OutlinedTextField(
                value = inputs[index],
                onValueChange = { inputs[index] = it },
                label = { Text(stringResource(label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The chip row appears only for calculators that pass modes.
        if (modes.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            modes.forEachIndexed { index, label ->
                FilterChip(selected = mode == index, onClick = { mode = index }, label = { Text(stringResource(label)) })
            }
        }
        // On click, every field is trimmed and parsed. One blank or unparsable entry sets missing
        // and clears old results, so stale figures never show beside the warning. The !! cannot
        // fail, because compute runs only when every value parsed.
        Button(onClick = {
            val values = inputs.map { it.trim().toDoubleOrNull() }
            missing = values.any { it == null }
            results = if (missing) null else compute(values.map { it!! }, mode)
        }) { Text(stringResource(R.string.calculate)) }
        if (missing) Text(stringResource(R.string.fill_all_fields))
        // Results are shown in the order the lambda returns them.
        results?.forEach { (label, value) ->
            Text("${stringResource(label)}: ${money(value)}")
        }
    }
}
