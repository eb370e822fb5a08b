/*
 * Enumerates six view modes: four time spans from DAY to YEAR, plus LIST and PLANNER.
 */
package com.brinorel.lifecompanion.android.viewmodel

enum class ViewType { DAY, WEEK, MONTH, YEAR, LIST, PLANNER }
