// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry here
// serves and whose service cannot be reached: it hands out one root reference and stores nothing.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference = DatabaseReference()

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

/** A location in the database; this stand-in holds no data. */
class DatabaseReference
