package com.brinorel.lifecompanion.data.repository

import android.icu.util.Calendar
import android.icu.util.ChineseCalendar
import android.icu.util.GregorianCalendar
import com.brinorel.lifecompanion.db.DbHoliday
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * NativeHolidayEngine handles local calculation of public holidays using Android ICU calendars.
 */
object NativeHolidayEngine {

    /**
     * Calculates holidays for a given country and year.
     *
     * @param countryCode ISO country code ("US" or "CN").
     * @param year The target year.
     * @return A list of [DbHoliday] items for the specified year.
     */
    fun calculateHolidays(countryCode: String, year: Int): List<DbHoliday> {
        // A country code other than "US" or "CN" matches no branch, so the result is an empty
        // list.
        val holidays = mutableListOf<DbHoliday>()

        when (countryCode) {
            "US" -> {
                addHoliday(holidays, countryCode, LocalDate(year, 1, 1), "New Year's Day") // New Year's Day

                addHoliday(holidays, countryCode, getNthDayOfWeek(year, Calendar.JANUARY, Calendar.MONDAY, 3), "MLK Jr. Day") // MLK Jr. Day (3rd Monday in Jan)

                addHoliday(holidays, countryCode, getNthDayOfWeek(year, Calendar.FEBRUARY, Calendar.MONDAY, 3), "Presidents' Day") // Presidents' Day (3rd Monday in Feb)

                addHoliday(holidays, countryCode, getLastDayOfWeek(year, Calendar.MAY, Calendar.MONDAY), "Memorial Day") // Memorial Day (Last Monday in May)

                addHoliday(holidays, countryCode, LocalDate(year, 6, 19), "Juneteenth") // Juneteenth

                addHoliday(holidays, countryCode, LocalDate(year, 7, 4), "Independence Day") // Independence Day

                addHoliday(holidays, countryCode, getNthDayOfWeek(year, Calendar.SEPTEMBER, Calendar.MONDAY, 1), "Labor Day") // Labor Day (1st Monday in Sep)

                addHoliday(holidays, countryCode, getNthDayOfWeek(year, Calendar.OCTOBER, Calendar.MONDAY, 2), "Columbus Day") // Columbus Day (2nd Monday in Oct)

                addHoliday(holidays, countryCode, LocalDate(year, 11, 11), "Veterans Day") // Veterans Day

                addHoliday(holidays, countryCode, getNthDayOfWeek(year, Calendar.NOVEMBER, Calendar.THURSDAY, 4), "Thanksgiving Day") // Thanksgiving Day (4th Thursday in Nov)

                addHoliday(holidays, countryCode, LocalDate(year, 12, 25), "Christmas Day") // Christmas Day
            }
            "CN" -> {
                addHoliday(holidays, countryCode, LocalDate(year, 1, 1), "New Year's Day", "元旦") // New Year's Day
                addHoliday(holidays, countryCode, LocalDate(year, 5, 1), "Labour Day", "劳动节") // Labor Day
                addHoliday(holidays, countryCode, LocalDate(year, 10, 1), "National Day", "国庆节") // National Day
                addHoliday(holidays, countryCode, LocalDate(year, 10, 2), "National Day", "国庆节") // National Day
                addHoliday(holidays, countryCode, LocalDate(year, 10, 3), "National Day", "国庆节") // National Day

                val cc = ChineseCalendar()

                // Adding this offset to the Gregorian year gives the ICU extended Chinese year
                // whose first month begins inside that Gregorian year. Month 0, day 1 is then that
                // year's lunar new year.
                cc.set(Calendar.EXTENDED_YEAR, year + 2637)
                cc.set(Calendar.MONTH, 0)
                cc.set(Calendar.DAY_OF_MONTH, 1)

                // Three consecutive days are added from this date. Their ids differ by date, so
                // they stay distinct.
                val springFestival = cc.toGregorian()
                addHoliday(holidays, countryCode, springFestival, "Chinese New Year", "春节") // Chinese New Year
                addHoliday(holidays, countryCode, springFestival.plus(1, DateTimeUnit.DAY), "Chinese New Year", "春节") // Chinese New Year
                addHoliday(holidays, countryCode, springFestival.plus(2, DateTimeUnit.DAY), "Chinese New Year", "春节") // Chinese New Year

                // Gregorian month constants are reused here as zero-based lunar month indexes: MAY
                // is 4, the fifth lunar month, and AUGUST is 7, the eighth. The lunar year set
                // above still applies to cc.
                cc.set(Calendar.MONTH, Calendar.MAY)
                cc.set(Calendar.DAY_OF_MONTH, 5)
                addHoliday(holidays, countryCode, cc.toGregorian(), "Dragon Boat Festival", "端午节") // Dragon Boat Festival

                cc.set(Calendar.MONTH, Calendar.AUGUST)
                cc.set(Calendar.DAY_OF_MONTH, 15)
                addHoliday(holidays, countryCode, cc.toGregorian(), "Mid-Autumn Festival", "中秋节") // Mid-Autumn Festival
            }
        }

        return holidays
    }

    /**
     * The id joins country, ISO date and name, so each day of a multi-day holiday gets its own id.
     * localName defaults to the English name.
     */
    private fun addHoliday(list: MutableList<DbHoliday>, country: String, date: LocalDate, name: String, localName: String = name) {
        list.add(DbHoliday(
            id = "nat_${country}_${date}_${name}",
            name = name,
            localName = localName,
            date = date.toString(),
            countryCode = country,
            type = "Public"
        ))
    }

    private fun ChineseCalendar.toGregorian(): LocalDate {
        val gc = GregorianCalendar()
        gc.timeInMillis = this.timeInMillis
        // ICU months are zero-based and LocalDate months start at 1, hence the +1.
        return LocalDate(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH))
    }

    private fun getNthDayOfWeek(year: Int, month: Int, dayOfWeek: Int, n: Int): LocalDate {
        val cal = GregorianCalendar(year, month, 1)
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek)
        // DAY_OF_WEEK_IN_MONTH counts matching weekdays from day 1. If the 1st is a Monday, the
        // 3rd Monday falls on the 15th.
        cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, n)
        return LocalDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }

    private fun getLastDayOfWeek(year: Int, month: Int, dayOfWeek: Int): LocalDate {
        val cal = GregorianCalendar(year, month, 1)
        val lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        cal.set(Calendar.DAY_OF_MONTH, lastDay)
        // The loop steps back at most six days from the month's last day. If that day is a Friday,
        // four steps reach the last Monday.
        while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            cal.add(Calendar.DAY_OF_MONTH, -1)
        }
        return LocalDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }
}
