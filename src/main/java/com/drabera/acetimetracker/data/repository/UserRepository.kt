/*
 * Loads and saves user profile data, reporting each outcome through an onResult callback of
 * Resource values. Firestore documents under "users", keyed by user id, hold the profile fields
 * and goals, and Firebase Storage holds uploaded pictures. The three id-taking methods turn an
 * empty id into an immediate Error. They serve the test id from the companion's profile instead of
 * the backend, so goal and profile edits made there show up in later fetches in the same process.
 */
package com.drabera.acetimetracker.data.repository

import android.net.Uri
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.drabera.acetimetracker.data.model.UserProfile
import com.drabera.acetimetracker.util.Resource
import java.util.UUID

class UserRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance(),
) {

    /**
     * Empty id gives Error and the demo id gives Success, both without Loading. Otherwise Loading
     * comes first, then Success or Error.
     */
    fun fetchUserProfile(userId: String, onResult: (Resource<UserProfile>) -> Unit) {
        if (userId.isEmpty()) {
            onResult(Resource.Error("User not authenticated"))
            return
        }
        if (userId == AuthRepository.TEST_USER_ID) {
            onResult(Resource.Success(mockProfile))
            return
        }
        onResult(Resource.Loading)
        // If the document has missing fields, or does not exist at all, the result is still
        // Success with empty strings and null goals, since the getters yield null and only a task
        // failure becomes Error.
        firestore.collection("users").document(userId).get()
            .addOnSuccessListener { doc ->
                val profile = UserProfile(
                    userId = userId,
                    displayName = doc.getString("displayName").orEmpty(),
                    email = doc.getString("email").orEmpty(),
                    profilePictureUrl = doc.getString("profilePictureUrl").orEmpty(),
                    minGoal = doc.getDouble("minGoal")?.toFloat(),
                    maxGoal = doc.getDouble("maxGoal")?.toFloat(),
                )
                onResult(Resource.Success(profile))
            }
            .addOnFailureListener { exception ->
                onResult(Resource.Error(exception.localizedMessage ?: "Failed to fetch user profile", exception))
            }
    }

    fun updateUserProfile(
        userId: String,
        displayName: String,
        email: String,
        profilePictureUrl: String,
        onResult: (Resource<Unit>) -> Unit,
    ) {
        if (userId.isEmpty()) {
            onResult(Resource.Error("User not authenticated"))
            return
        }
        if (userId == AuthRepository.TEST_USER_ID) {
            // copy keeps userId and the goal values and replaces only the three profile fields,
            // matching what the Firestore branch writes.
            mockProfile = mockProfile.copy(
                displayName = displayName,
                email = email,
                profilePictureUrl = profilePictureUrl,
            )
            onResult(Resource.Success(Unit))
            return
        }
        onResult(Resource.Loading)
        val profileData = hashMapOf(
            "displayName" to displayName,
            "email" to email,
            "profilePictureUrl" to profilePictureUrl,
        )
        // The merge option writes only these three keys, so minGoal and maxGoal already in the
        // document survive, and a missing document is created.
        firestore.collection("users").document(userId)
            .set(profileData, SetOptions.merge())
            .addOnSuccessListener { onResult(Resource.Success(Unit)) }
            .addOnFailureListener { exception ->
                onResult(Resource.Error(exception.localizedMessage ?: "Failed to update profile", exception))
            }
    }

    fun updateUserGoals(userId: String, minGoal: Float, maxGoal: Float, onResult: (Resource<Unit>) -> Unit) {
        if (userId.isEmpty()) {
            onResult(Resource.Error("User not authenticated"))
            return
        }
        if (userId == AuthRepository.TEST_USER_ID) {
            mockProfile = mockProfile.copy(minGoal = minGoal, maxGoal = maxGoal)
            onResult(Resource.Success(Unit))
            return
        }
        onResult(Resource.Loading)
        // Unlike set with merge, update fails when the document does not exist, and that failure
        // arrives as Error. The Float values are read back through getDouble in fetchUserProfile.
        firestore.collection("users").document(userId)
            .update("minGoal", minGoal, "maxGoal", maxGoal)
            .addOnSuccessListener { onResult(Resource.Success(Unit)) }
            .addOnFailureListener { exception ->
                onResult(Resource.Error(exception.localizedMessage ?: "Failed to update goals", exception))
            }
    }

    /**
     * Takes no user id, so it has neither the empty-id check nor the test-id branch; Loading is
     * sent before any work starts.
     */
    fun uploadProfilePicture(imageUri: Uri, onResult: (Resource<String>) -> Unit) {
        onResult(Resource.Loading)
        try {
            // A random UUID name gives each upload a new object, so an earlier picture is not
            // overwritten.
            val imageRef = storage.reference.child("profile_pictures/${UUID.randomUUID()}")
            imageRef.putFile(imageUri)
                .addOnSuccessListener {
                    // The download URL is requested only after the upload succeeds, and it is the
                    // string passed to Success.
                    imageRef.downloadUrl
                        .addOnSuccessListener { uri -> onResult(Resource.Success(uri.toString())) }
                        .addOnFailureListener { exception ->
                            onResult(Resource.Error("Could not retrieve the uploaded profile photo. Please try again.", exception))
                        }
                }
                .addOnFailureListener { exception ->
                    onResult(Resource.Error("Could not upload the profile photo. Please try again.", exception))
                }
        } catch (exception: Exception) {
            // This catches exceptions thrown while building the reference or starting the upload;
            // task failures arrive through the listeners instead.
            onResult(Resource.Error("Could not upload the profile photo. Please try again.", exception))
        }
    }

    /**
     * The companion holds a single profile shared by every UserRepository instance, so an edit
     * through one instance is seen by the others.
     */
    companion object {
        // In-memory profile for mock mode so edits are visible without a backend.
        private var mockProfile = UserProfile(
            userId = AuthRepository.TEST_USER_ID,
            displayName = "Ace Tester",
            email = "test@demo.example",
            profilePictureUrl = "",
            minGoal = 2f,
            maxGoal = 8f,
        )
    }
}
