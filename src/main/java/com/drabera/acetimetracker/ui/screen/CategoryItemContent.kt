/*
 * Renders one row of a lazy category list as a CategoryCard. Content marks the category favorite
 * when its documentId is in favoriteIds. A card click writes the category into
 * selectedCategoryForDetails, a delete click writes it into categoryToDelete, and a favorite click
 * calls onToggleFavorite, leaving the caller to react.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.drabera.acetimetracker.data.model.Category

internal class CategoryItemContent(
    private val items: List<Category>,
    private val favoriteIds: Set<String>,
    private val onToggleFavorite: (Category) -> Unit,
    private val selectedCategoryForDetails: MutableState<Category?>,
    private val categoryToDelete: MutableState<Category?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index is outside 0 until items.size.
        val category = items[index]
        val isFavorite = category.documentId in favoriteIds
        // Keyed on category, the same lambda survives recompositions until the category changes.
        val selectCategory = remember(category) { { selectedCategoryForDetails.value = category } }
        val deleteCategory = remember(category) { { categoryToDelete.value = category } }
        // Also keyed on onToggleFavorite, so a new callback from the caller replaces the old one.
        val toggleFavorite = remember(onToggleFavorite, category) { { onToggleFavorite(category) } }

        CategoryCard(
            category = category,
            onCardClick = selectCategory,
            onDeleteClick = deleteCategory,
            isFavorite = isFavorite,
            onFavoriteClick = toggleFavorite
        )
    }
}
