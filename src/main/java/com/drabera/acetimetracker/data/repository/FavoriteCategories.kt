/*
 * Stores each user's favorite category ids in shared preferences and uses them to move favorite
 * categories to the front of a list. toggle reads the set through getIds, adds or removes one id,
 * and writes the whole set back.
 */
package com.drabera.acetimetracker.data.repository

import android.content.Context
import com.drabera.acetimetracker.data.model.Category

class FavoriteCategories(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("favorite_categories", Context.MODE_PRIVATE)

    fun getIds(userId: String): Set<String> {
        if (userId.isBlank()) return emptySet()
        return preferences.getStringSet(key(userId), emptySet()).orEmpty().toSet()
    }

    fun toggle(userId: String, categoryId: String): Set<String> {
        val current = getIds(userId)
        if (userId.isBlank() || categoryId.isBlank()) return current
        val updated = if (current.contains(categoryId)) current - categoryId else current + categoryId
        preferences.edit().putStringSet(key(userId), updated).apply()
        return updated
    }

    fun sort(userId: String, categories: List<Category>): List<Category> {
        val favorites = getIds(userId)
        // sortedByDescending puts true before false and is stable, so favorites come first and
        // each group keeps its input order.
        return categories.sortedByDescending { favorites.contains(it.documentId) }
    }

    private fun key(userId: String) = "ids_$userId"
}
