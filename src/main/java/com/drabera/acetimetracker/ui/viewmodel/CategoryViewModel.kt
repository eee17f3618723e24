package com.drabera.acetimetracker.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.drabera.acetimetracker.AceTimeTrackerApp
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.CategoryRepository
import com.drabera.acetimetracker.data.repository.FavoriteCategories
import com.drabera.acetimetracker.util.Resource

/**
 * Owns the category list and category mutations (add / update / delete) for the signed-in
 * user. Every async operation snapshots the userId before its call and drops the callback's
 * result if the user changed mid-flight, so a result can never leak across accounts; a dropped
 * write's state is cleared, so its re-entrancy guard opens again.
 */
class CategoryViewModel(
    private val categoryRepository: CategoryRepository = CategoryRepository(),
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    // Local, per-user favorite flag; lazy so the app context is only read when first needed.
    private val favorites by lazy {
        FavoriteCategories(AceTimeTrackerApp.context)
    }
    private val _favoriteIds = MutableLiveData<Set<String>>(emptySet())
    val favoriteIds: LiveData<Set<String>> = _favoriteIds

    private val _categoriesState = MutableLiveData<Resource<List<Category>>>()
    val categoriesState: LiveData<Resource<List<Category>>> = _categoriesState

    private val _addCategoryState = MutableLiveData<Resource<String>>()
    val addCategoryState: LiveData<Resource<String>> = _addCategoryState

    private val _updateCategoryState = MutableLiveData<Resource<Unit>>()
    val updateCategoryState: LiveData<Resource<Unit>> = _updateCategoryState

    private val _deleteCategoryState = MutableLiveData<Resource<Unit>>()
    val deleteCategoryState: LiveData<Resource<Unit>> = _deleteCategoryState

    /** Clears a stale add/update result. In-flight writes ([Resource.Loading]) are kept. */
    fun resetSaveState() {
        if (_addCategoryState.value !is Resource.Loading) _addCategoryState.value = null
        if (_updateCategoryState.value !is Resource.Loading) _updateCategoryState.value = null
    }

    fun loadCategories() {
        val userId = authRepository.getCurrentUserId()
        // An empty id means no signed-in user. Favorites are cleared too, so a previous account's
        // ids are not shown.
        if (userId.isEmpty()) {
            _categoriesState.value = Resource.Error("User not logged in")
            _favoriteIds.value = emptySet()
            return
        }
        // Favorite ids are published before the fetch, so they are available while the list loads.
        _favoriteIds.value = favorites.getIds(userId)
        // The result is dropped if the user changed mid-flight. Only Success is re-sorted; errors
        // pass through unchanged.
        categoryRepository.fetchCategories(userId) { result ->
            if (authRepository.getCurrentUserId() == userId) {
                // Order the loaded list by the user's favorites.
                _categoriesState.value =
                    if (result is Resource.Success) Resource.Success(favorites.sort(userId, result.data))
                    else result
            }
        }
    }

    /** Toggles [category] as a favorite for the signed-in user and re-sorts the loaded list
     *  locally, without a network round-trip. */
    fun toggleFavorite(category: Category) {
        val userId = authRepository.getCurrentUserId()
        _favoriteIds.value = favorites.toggle(userId, category.documentId)
        // If no list has loaded as Success, only the ids change. The list is sorted on its next
        // load.
        val current = (_categoriesState.value as? Resource.Success)?.data ?: return
        _categoriesState.value = Resource.Success(favorites.sort(userId, current))
    }

    fun addCategory(
        name: String,
        description: String,
        goal: Float?,
        minGoal: Float?,
        maxGoal: Float?,
        // Defaults to red when the caller doesn't pass a color.
        colorHex: String = "#DC2626"
    ) {
        // Re-entrancy guard: ignore a tap while a write is in flight.
        if (_addCategoryState.value is Resource.Loading) return

        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _addCategoryState.value = Resource.Error("User not logged in")
            return
        }

        // The category is built from trimmed fields, so validation and the write see the same
        // values.
        val category = Category(
            name = name.trim(),
            description = description.trim(),
            minGoal = minGoal,
            maxGoal = maxGoal,
            goal = goal,
            colorHex = colorHex
        )

        // Reject an invalid name or goal before it is written.
        val err = CategoryValidation.error(category, (_categoriesState.value as? Resource.Success)?.data ?: emptyList())
        // The duplicate check uses the last Success list. If none is loaded, it compares against
        // no categories.
        if (err != null) {
            _addCategoryState.value = Resource.Error(err)
            return
        }

        // Loading is set only after validation passes, so rejected input leaves the guard open for
        // a retry.
        _addCategoryState.value = Resource.Loading
        categoryRepository.addCategory(userId, category) { result ->
            if (authRepository.getCurrentUserId() == userId) {
                // A stale result is never published, and loadCategories repeats its own user
                // check.
                _addCategoryState.value = result
                // Refetch so a successful save shows up in the category list.
                if (result is Resource.Success) loadCategories()
            } else {
                _addCategoryState.value = null
            }
        }
    }

    fun updateCategory(category: Category) {
        // Re-entrancy guard: ignore a tap while a write is in flight.
        if (_updateCategoryState.value is Resource.Loading) return

        val userId = authRepository.getCurrentUserId()
        // A blank documentId names no stored category, so the update is refused before validation
        // or any write.
        if (userId.isEmpty() || category.documentId.isBlank()) {
            _updateCategoryState.value = Resource.Error("Sign in and select a saved category to edit")
            return
        }

        // Trim the fields that are written back (name/description) as a single cleaned copy, so
        // validation runs against the trimmed form. The rest of the category carries over
        // unchanged via copy(). Validation happens here, before the write, so an invalid goal
        // or a blank name is never persisted.
        val updated = category.copy(name = category.name.trim(), description = category.description.trim())
        // A rename must not collide with another existing category's name.
        val err = CategoryValidation.error(updated, (_categoriesState.value as? Resource.Success)?.data ?: emptyList())
        if (err != null) {
            _updateCategoryState.value = Resource.Error(err)
            return
        }

        // This marks the write in flight, so the guard ignores repeat updates until the callback
        // replaces it.
        _updateCategoryState.value = Resource.Loading
        categoryRepository.updateCategory(userId, updated) { result ->
            if (authRepository.getCurrentUserId() == userId) {
                _updateCategoryState.value = result
                if (result is Resource.Success) loadCategories()
            } else {
                _updateCategoryState.value = null
            }
        }
    }

    fun deleteCategory(category: Category) {
        // Re-entrancy guard: ignore a tap while a write is in flight.
        if (_deleteCategoryState.value is Resource.Loading) return

        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _deleteCategoryState.value = Resource.Error("User not logged in")
            return
        }
        _deleteCategoryState.value = Resource.Loading
        // Deletion has no validation step. The documentId goes to the repository as given.
        categoryRepository.deleteCategory(userId, category.documentId) { result ->
            if (authRepository.getCurrentUserId() == userId) {
                _deleteCategoryState.value = result
                if (result is Resource.Success) loadCategories()
            } else {
                _deleteCategoryState.value = null
            }
        }
    }
}
