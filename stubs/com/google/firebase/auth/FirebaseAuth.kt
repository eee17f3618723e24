// Stand-in for Firebase Authentication (email/password): accounts kept in memory, one FirebaseAuth per
// FirebaseApp, tasks completed on a background thread through the real play-services-tasks Task.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String)

    /** Keyed by lowercased email; only touched on [worker]. */
    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "auth-stand-in").apply { isDaemon = true } }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Refuses an email not of the form name@domain, a password under six characters and a taken email. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = Tasks.call(worker) {
        val key = email.lowercase()
        if (!EMAIL.matches(key)) throw FirebaseException("Enter an email of the form name@domain")
        if (password.length < 6) throw FirebaseException("Use a password of at least 6 characters")
        if (key in accounts) throw FirebaseException("An account with this email already exists")
        val account = Account(FirebaseUser(UUID.randomUUID().toString().replace("-", ""), key), password)
        accounts[key] = account
        signIn(account.user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = Tasks.call(worker) {
        val account = accounts[email.lowercase()] ?: throw FirebaseException(NO_USER)
        if (account.password != password) throw FirebaseException("Wrong password")
        signIn(account.user)
    }

    /** Only checks that the account exists: there is no mail server behind this stand-in. */
    fun sendPasswordResetEmail(email: String): Task<Void> = Tasks.call(worker, Callable<Void> {
        if (email.lowercase() !in accounts) throw FirebaseException(NO_USER)
        null
    })

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    /** As with the real SDK, a new listener is also told the current state once, on the main thread. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        main.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        notifyListeners()
        return AuthResult(user)
    }

    private fun notifyListeners() = listeners.forEach { listener -> main.post { listener.onAuthStateChanged(this) } }

    companion object {
        private const val NO_USER = "No account with this email"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+")
        private val instances = IdentityHashMap<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
    }
}
