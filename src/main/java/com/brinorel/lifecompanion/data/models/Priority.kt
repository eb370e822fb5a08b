/*
 * Four priority levels, declared from lowest to highest, so their ordinals rise with urgency.
 */
package com.brinorel.lifecompanion.data.models

/**
 * Stored by name in Todo.priority (EnumColumnAdapter) and sent lowercased to the server.
 */
enum class Priority {
    LOW, MEDIUM, HIGH, URGENT
}
