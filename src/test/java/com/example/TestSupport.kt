package com.example

import com.example.data.database.AppDatabase

object TestSupport {
    /**
     * Robolectric gives each test a fresh app folder, but the database singleton outlives it:
     * closing and dropping it lets the next MainActivity open the new test's database.
     */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE")
        field.isAccessible = true
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
