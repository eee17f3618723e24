package com.drabera.acetimetracker.ui.viewmodel

import com.drabera.acetimetracker.data.model.Category

/**
 * Android-free validation for a category save/edit, kept separate from [CategoryViewModel].
 */
object CategoryValidation {

    /**
     * Returns a human-readable error for an invalid [category], or null when it may be saved.
     *
     * - The name must be non-blank.
     * - Goals must be non-negative, finite numbers. `NaN`, `Infinity` and negative hour targets
     *   are rejected.
     * - The minimum goal must not exceed the maximum goal, and the goal must sit
     *   inside that range.
     * - The name must not duplicate an existing category (compared case-insensitively, ignoring
     *   leading/trailing whitespace). A rename is allowed to keep its own name: [category]'s
     *   own [Category.documentId] identifies the category being edited, so it is excluded from
     *   the duplicate check - only a *different* category sharing the name is a conflict.
     */
    fun error(category: Category, existing: List<Category>): String? {
        val name = category.name.trim()
        if (name.isEmpty()) return "Please enter a category name"
        // listOfNotNull drops unset goals, so a null goal passes every check below. Only filled
        // values are tested.
        val goals = listOfNotNull(category.goal, category.minGoal, category.maxGoal)
        // NaN must be rejected here because every comparison with NaN is false. It would otherwise
        // pass `< 0f` and both range checks.
        if (goals.any { it.isNaN() || it.isInfinite() || it < 0f }) {
            return "Goals must be finite, non-negative hours"
        }
        val min = category.minGoal
        val max = category.maxGoal
        val goal = category.goal
        // This applies only when both bounds are set. For example, min 5 with max 3 is rejected,
        // but min 5 with no max passes.
        if (min != null && max != null && min > max) {
            return "Minimum goal can't be more than the maximum"
        }
        // Either bound alone constrains the goal. For example, goal 2 with min 3 and no max is
        // rejected.
        if (goal != null && ((min != null && goal < min) || (max != null && goal > max))) {
            return "Goal must be within the minimum and maximum"
        }
        // A rename may keep its own name - exclude the category being edited itself so only a
        // genuinely *different* category sharing the name is treated as a conflict.
        if (existing.any { it.documentId != category.documentId && it.name.trim().equals(name, ignoreCase = true) }) {
            return "A category named '$name' already exists"
        }
        return null
    }

    /**
     * Returns a human-readable error when any non-blank goal field in [values] is not a valid,
     * finite, non-negative hour count, or null when every filled field is fine.
     *
     * A blank field is allowed (it just means no target) - only a *filled but invalid* value
     * is an error.
     */
    fun goalInputError(vararg values: String): String? {
        val anyInvalid = values.any { raw ->
            if (raw.isBlank()) return@any false
            // A null from toFloatOrNull (e.g. "abc") fails `!= true` and counts as invalid. "-1"
            // fails the sign check.
            raw.toFloatOrNull()?.let { it.isFinite() && it >= 0f } != true
        }
        return if (anyInvalid) "Enter valid, non-negative hours or leave the field empty." else null
    }
}
