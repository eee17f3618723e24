/*
 * Serves the signed-in user's profile through three LiveData streams: the loaded profile, the save
 * result and the photo upload result. Each action posts an Error at once when the current user id
 * is empty; otherwise a repository callback posts the result. A successful save also reloads the
 * profile.
 */
package com.drabera.acetimetracker.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.drabera.acetimetracker.data.model.UserProfile
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.UserRepository
import com.drabera.acetimetracker.util.Resource

class ProfileViewModel(
    private val userRepository: UserRepository = UserRepository(),
    private val authRepository: AuthRepository = AuthRepository(),
    private val imageUploader: (Uri, (Resource<String>) -> Unit) -> Unit = userRepository::uploadProfilePicture
) : ViewModel() {

    private val _userProfileState = MutableLiveData<Resource<UserProfile>>()
    val userProfileState: LiveData<Resource<UserProfile>> = _userProfileState

    private val _updateProfileState = MutableLiveData<Resource<Unit>>()
    val updateProfileState: LiveData<Resource<Unit>> = _updateProfileState

    private val _uploadImageState = MutableLiveData<Resource<String>>()
    val uploadImageState: LiveData<Resource<String>> = _uploadImageState
    /**
     * Counts upload requests. Each uploadProfilePicture call takes the next value, so late results
     * from older uploads can be told apart.
     */
    private var imageUploadGeneration = 0L

    fun getCurrentUserId(): String = authRepository.getCurrentUserId()

    fun loadUserProfile() {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _userProfileState.value = Resource.Error("User not authenticated")
            return
        }

        // Assigning LiveData.value requires the main thread, so this callback must be delivered
        // there.
        userRepository.fetchUserProfile(userId) { result ->
            _userProfileState.value = result
        }
    }

    fun updateUserProfile(displayName: String, email: String, profilePictureUrl: String) {
        // This checks only the last posted upload state. If no upload has run, the value is null
        // and the save goes ahead.
        if (_uploadImageState.value is Resource.Loading) {
            _updateProfileState.value = Resource.Error("Please wait for the photo to finish uploading")
            return
        }

        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _updateProfileState.value = Resource.Error("User not authenticated")
            return
        }

        userRepository.updateUserProfile(userId, displayName, email, profilePictureUrl) { result ->
            _updateProfileState.value = result
            if (result is Resource.Success) {
                // Reload profile to reflect updated data
                loadUserProfile()
            }
        }
    }

    fun uploadProfilePicture(imageUri: Uri) {
        // Example: uploads A then B get generations 1 and 2. If A's callback fires after B has
        // started, 1 != 2, so A's result is dropped. The isMockSession branch also increments the
        // counter, so any pending real upload result is discarded.
        val uploadGeneration = ++imageUploadGeneration
        if (authRepository.isMockSession()) {
            _uploadImageState.value = Resource.Success(imageUri.toString())
            return
        }

        imageUploader(imageUri) { result ->
            // Ignore results from uploads superseded by a newer one
            if (uploadGeneration == imageUploadGeneration) {
                _uploadImageState.value = result
            }
        }
    }
}
