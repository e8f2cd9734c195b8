package com.example

import com.example.data.database.AppDatabase

object TestSupport {
    /**
     * Robolectric gives each test a fresh app folder, but the database singleton outlives the test.
     * Called in @After, it lets the next test's MainActivity open that test's own database (the
     * activity is started before any @Before runs, so a reset there comes too late). The old
     * instance is left open, since coroutines of the finished test may still be using it.
     */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE")
        field.isAccessible = true
        field.set(null, null)
    }
}
