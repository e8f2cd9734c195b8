/*
 * Opens the one Room database holding the four game tables and hands out its DAO, building it only
 * on first request.
 */
package com.example.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.dao.GameDao
import com.example.data.entity.CyberHorseEntity
import com.example.data.entity.GameHistory
import com.example.data.entity.OwnedCard
import com.example.data.entity.PlayerProgress

@Database(
    entities = [
        PlayerProgress::class,
        GameHistory::class,
        OwnedCard::class,
        CyberHorseEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun gameDao(): GameDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second INSTANCE check inside the lock stops a thread that waited on the lock
                // from building a second database. Since the builder adds no migrations,
                // fallbackToDestructiveMigration drops and recreates the tables when the stored
                // version differs, losing saved progress.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "cyber_reversi_db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
