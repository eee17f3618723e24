/*
 * Holds the timesheet screen's state. Categories, entries and the upload, save and delete results
 * are published as LiveData of Resource, while the entry being edited and its image URL are
 * Compose state. Each load, save and delete call first reads the current user id, then passes work
 * to a repository whose callback writes the result back. An edit runs from beginEdit through an
 * optional uploadImage to saveTimesheetEntry, which builds the entry from editingEntry and
 * selectedImageUrl.
 */
package com.drabera.acetimetracker.ui.viewmodel

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.drabera.acetimetracker.AceTimeTrackerApp
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.CategoryRepository
import com.drabera.acetimetracker.data.repository.FavoriteCategories
import com.drabera.acetimetracker.data.repository.TimesheetRepository
import com.drabera.acetimetracker.util.EntryEditor
import com.drabera.acetimetracker.util.Resource

/**
 * imageUploader defaults to the repository's uploadImage, but any function with the same shape can
 * be passed in its place.
 */
class TimesheetViewModel(
    private val timesheetRepository: TimesheetRepository = TimesheetRepository(),
    private val categoryRepository: CategoryRepository = CategoryRepository(),
    private val authRepository: AuthRepository = AuthRepository(),
    private val imageUploader: (Uri, (Resource<String>) -> Unit) -> Unit =
        timesheetRepository::uploadImage,
) : ViewModel() {
    private val _categoriesState = MutableLiveData<Resource<List<Category>>>()
    val categoriesState: LiveData<Resource<List<Category>>> = _categoriesState

    private val _timesheetsState = MutableLiveData<Resource<List<TimesheetEntry>>>()
    val timesheetsState: LiveData<Resource<List<TimesheetEntry>>> = _timesheetsState

    private val _uploadImageState = MutableLiveData<Resource<String>>()
    val uploadImageState: LiveData<Resource<String>> = _uploadImageState

    private val _saveEntryState = MutableLiveData<Resource<Unit>>()
    val saveEntryState: LiveData<Resource<Unit>> = _saveEntryState

    private val _deleteEntryState = MutableLiveData<Resource<Unit>>()
    val deleteEntryState: LiveData<Resource<Unit>> = _deleteEntryState
    /**
     * Non-null while a delete is in flight; deleteTimesheet ignores new requests until a
     * non-Loading result arrives.
     */
    private var deletingEntryId: String? = null

    // Bumped on every new upload or clear so results of stale uploads are ignored.
    private var imageUploadGeneration = 0L

    /**
     * Null means a new entry is being created; otherwise EntryEditor.build receives it as the
     * original. Only beginEdit and cancelEdit change it.
     */
    var editingEntry by mutableStateOf<TimesheetEntry?>(null)
        private set
    /**
     * Empty means no image. Otherwise it holds the uploaded URL, or the local URI string in a mock
     * session.
     */
    var selectedImageUrl by mutableStateOf("")

    fun consumeDeleteState() {
        _deleteEntryState.value = null
    }

    fun beginEdit(entry: TimesheetEntry) {
        // While a save is Loading, the edited entry and image cannot be swapped out from under it.
        if (_saveEntryState.value is Resource.Loading) return
        val userId = authRepository.getCurrentUserId()
        // Entries owned by another user are ignored without any error.
        if (entry.userId != userId) return
        // Clearing first bumps the upload generation, so an upload still running from an earlier
        // edit cannot overwrite the imageUrl set below.
        clearSelectedImage()
        editingEntry = entry
        selectedImageUrl = entry.imageUrl
    }

    fun cancelEdit() {
        if (_saveEntryState.value is Resource.Loading) return
        editingEntry = null
        clearSelectedImage()
    }

    fun loadCategories() {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _categoriesState.value = Resource.Error("User not authenticated")
            return
        }

        categoryRepository.fetchCategories(userId) { result ->
            // Keep already loaded data visible while a refresh is in progress.
            if (result is Resource.Loading && _categoriesState.value is Resource.Success) {
                return@fetchCategories
            }
            // Successful lists are reordered by this user's favorites before publishing; Loading
            // and Error pass through unchanged.
            _categoriesState.value = if (result is Resource.Success) {
                Resource.Success(
                    FavoriteCategories(AceTimeTrackerApp.context)
                        .sort(userId, result.data),
                )
            } else {
                result
            }
        }
    }

    fun loadTimesheets() {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _timesheetsState.value = Resource.Error("User not authenticated")
            return
        }

        timesheetRepository.fetchTimesheets(userId) { result ->
            // Keep already loaded data visible while a refresh is in progress.
            if (result is Resource.Loading && _timesheetsState.value is Resource.Success) {
                return@fetchTimesheets
            }
            _timesheetsState.value = result
        }
    }

    fun deleteTimesheet(entryId: String) {
        val userId = authRepository.getCurrentUserId()
        // This guard comes before validation, so a second call during a pending delete changes no
        // state at all.
        if (deletingEntryId != null) return
        if (userId.isEmpty() || entryId.isEmpty()) {
            _deleteEntryState.value = Resource.Error(
                "Unable to delete this entry. Sign in and refresh your history.",
            )
            return
        }

        deletingEntryId = entryId
        _deleteEntryState.value = Resource.Loading
        timesheetRepository.deleteTimesheetEntry(userId, entryId) { result ->
            if (result !is Resource.Loading) deletingEntryId = null
            _deleteEntryState.value = result
            if (result is Resource.Success) loadTimesheets()
        }
    }

    fun uploadImage(imageUri: Uri) {
        // For example, upload 3 starts, then a new pick or a clear moves the counter to 4; upload
        // 3's callback then sees 3 != 4 and is dropped.
        val uploadGeneration = ++imageUploadGeneration
        selectedImageUrl = ""
        // In a mock session nothing is uploaded: the local URI becomes the URL and Success is
        // published at once.
        if (authRepository.isMockSession()) {
            selectedImageUrl = imageUri.toString()
            _uploadImageState.value = Resource.Success(selectedImageUrl)
            return
        }

        imageUploader(imageUri) { result ->
            if (uploadGeneration != imageUploadGeneration) return@imageUploader
            // On Loading or Error the URL stays empty, because it was cleared above.
            if (result is Resource.Success) selectedImageUrl = result.data
            _uploadImageState.value = result
        }
    }

    fun clearSelectedImage() {
        // Clearing invalidates any in-flight upload, just as a new upload does.
        imageUploadGeneration++
        selectedImageUrl = ""
        _uploadImageState.value = null
    }

    fun saveTimesheetEntry(
        category: String,
        startDate: String,
        startTime: String,
        endDate: String,
        endTime: String,
        description: String,
    ) {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _saveEntryState.value = Resource.Error("User not authenticated")
            return
        }

        if (_saveEntryState.value is Resource.Loading) return
        // Saving now would use the still-empty selectedImageUrl and store the entry without its
        // photo.
        if (_uploadImageState.value is Resource.Loading) {
            _saveEntryState.value = Resource.Error(
                "Please wait for the photo to finish uploading",
            )
            return
        }

        // EntryEditor.build reports bad input as IllegalArgumentException. Its message becomes the
        // error, or "Invalid entry" when it has none.
        val entry = try {
            EntryEditor.build(
                original = editingEntry,
                userId = userId,
                category = category,
                startDate = startDate,
                startTime = startTime,
                endDate = endDate,
                endTime = endTime,
                description = description,
                imageUrl = selectedImageUrl,
            )
        } catch (error: IllegalArgumentException) {
            _saveEntryState.value = Resource.Error(error.message ?: "Invalid entry")
            return
        }

        // No Loading value is set here, so the guard above relies on the repository reporting
        // Loading. editingEntry is not cleared after saving.
        timesheetRepository.saveTimesheetEntry(userId, entry) { result ->
            _saveEntryState.value = result
        }
    }

    /**
     * LiveData replays its last value to new observers, so the consume methods reset to null once
     * a result has been handled.
     */
    fun consumeSaveState() {
        _saveEntryState.value = null
    }

    fun consumeUploadState() {
        _uploadImageState.value = null
    }
}
