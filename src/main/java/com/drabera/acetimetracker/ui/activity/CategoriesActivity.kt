/*
 * Hosts the category management screen by connecting CategoryViewModel's LiveData to the Compose
 * CategoriesScreen and sending the screen's add, update, delete, favorite and reset actions back
 * to the view model. onCreate first attaches toast observers for mutation results, then sets the
 * Compose content, then starts the first category load. Category, add, update and favorite states
 * reach the UI as Compose state, while delete results reach the user only through a toast.
 */
package com.drabera.acetimetracker.ui.activity

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.ui.screen.CategoriesScreen
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme
import com.drabera.acetimetracker.ui.viewmodel.CategoryViewModel
import com.drabera.acetimetracker.util.Resource

class CategoriesActivity : ComponentActivity() {

    /**
     * viewModels() scopes the instance to this activity, so the toast observers and the Compose
     * tree share one view model that outlives configuration changes.
     */
    private val viewModel: CategoryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These observers are bound to the activity lifecycle rather than to composition, so they
        // fire no matter which composables are on screen.
        observeViewModel()

        setContent {
            AceTimeTrackerTheme {
                val categoriesState by viewModel.categoriesState.observeAsState()
                val addCategoryState by viewModel.addCategoryState.observeAsState()
                val updateCategoryState by viewModel.updateCategoryState.observeAsState()
                // An empty set is the initial value so the screen always gets a non-null set,
                // while the other three states start as null.
                val favoriteIds by viewModel.favoriteIds.observeAsState(emptySet())

                // Callbacks remembered across recompositions
                val onUpdateCategory = remember(viewModel) { viewModel::updateCategory }
                val onToggleFavorite = remember(viewModel) { viewModel::toggleFavorite }
                val onResetSaveState = remember(viewModel) { viewModel::resetSaveState }
                // Keying remember on the activity keeps the same lambda instance across
                // recompositions, so CategoriesScreen does not see a new callback each time.
                val onBack = remember(this) { { finish() } }

                // Adapts the screen's six-argument callback to addCategory; goal, minGoal and
                // maxGoal may be null.
                val onAddCategory = remember(this) {
                    { name: String, desc: String, goal: Float?, minGoal: Float?, maxGoal: Float?, colorHex: String ->
                        viewModel.addCategory(name, desc, goal, minGoal, maxGoal, colorHex)
                    }
                }

                val onDeleteCategory = remember(this) {
                    { category: Category -> viewModel.deleteCategory(category) }
                }

                CategoriesScreen(
                    categoriesState = categoriesState,
                    addCategoryState = addCategoryState,
                    onBack = onBack,
                    onAddCategory = onAddCategory,
                    onDeleteCategory = onDeleteCategory,
                    updateCategoryState = updateCategoryState,
                    favoriteIds = favoriteIds,
                    onUpdateCategory = onUpdateCategory,
                    onToggleFavorite = onToggleFavorite,
                    onResetSaveState = onResetSaveState
                )
            }
        }

        // This runs on every onCreate, including recreation, and after setContent, so the first
        // frame shows a null categoriesState.
        viewModel.loadCategories()
    }

    private fun observeViewModel() {
        viewModel.addCategoryState.observe(this) { state ->
            state ?: return@observe
            // Only final results produce a toast: both null and Loading are skipped.
            if (state is Resource.Loading) return@observe
            when (state) {
                is Resource.Success -> Toast.makeText(this, "Category added successfully!", Toast.LENGTH_SHORT).show()
                is Resource.Error -> Toast.makeText(this, state.message, Toast.LENGTH_SHORT).show()
                is Resource.Loading -> {}
            }
        }

        viewModel.updateCategoryState.observe(this) { state ->
            if (state is Resource.Success) {
                // Only success is announced here; update errors produce no toast.
                Toast.makeText(this, "Category updated", Toast.LENGTH_SHORT).show()
            }
        }

        viewModel.deleteCategoryState.observe(this) { state ->
            state ?: return@observe
            // Same filtering as for adds: delete errors show the message carried by
            // Resource.Error.
            if (state is Resource.Loading) return@observe
            when (state) {
                is Resource.Success -> Toast.makeText(this, "Category deleted", Toast.LENGTH_SHORT).show()
                is Resource.Error -> Toast.makeText(this, state.message, Toast.LENGTH_SHORT).show()
                is Resource.Loading -> {}
            }
        }
    }
}
