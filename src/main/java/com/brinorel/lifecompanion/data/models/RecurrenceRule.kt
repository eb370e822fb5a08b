/*
 * The four repeat intervals, declared from shortest to longest.
 */
package com.brinorel.lifecompanion.data.models

/**
 * Stored and sent by name, e.g. "WEEKLY".
 */
enum class RecurrenceRule {
    DAILY, WEEKLY, MONTHLY, YEARLY
}
