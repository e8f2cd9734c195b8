/*
 * Declares the Room queries the game runs on its four tables: one player-progress row kept at id
 * 0, a game history read newest first, owned cards, and horse stats. Reads come either as one-shot
 * suspend calls or as Flows that emit again whenever Room sees the table change. Writes replace
 * rows on primary-key conflict, and each table has a delete-all for resets.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.entity.CyberHorseEntity
import com.example.data.entity.GameHistory
import com.example.data.entity.OwnedCard
import com.example.data.entity.PlayerProgress
import kotlinx.coroutines.flow.Flow

@Dao
interface GameDao {
    // PlayerProgress operations
    @Query("SELECT * FROM player_progress WHERE id = 0 LIMIT 1")
    suspend fun getPlayerProgress(): PlayerProgress?

    @Query("SELECT * FROM player_progress WHERE id = 0 LIMIT 1")
    fun getPlayerProgressFlow(): Flow<PlayerProgress?>

    /**
     * REPLACE overwrites the row with the same id, so a progress object saved with id 0 updates
     * the single row both reads look for; a row saved under any other id is stored but never
     * returned by them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateProgress(progress: PlayerProgress)

    @Query("DELETE FROM player_progress")
    suspend fun resetProgress()

    // GameHistory operations
    @Query("SELECT * FROM game_history ORDER BY timestamp DESC LIMIT 5")
    fun getHistoryFlow(): Flow<List<GameHistory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: GameHistory)

    @Query("DELETE FROM game_history")
    suspend fun clearAllHistory()

    // OwnedCard operations
    @Query("SELECT * FROM owned_cards")
    fun getOwnedCardsFlow(): Flow<List<OwnedCard>>

    @Query("SELECT * FROM owned_cards")
    suspend fun getOwnedCards(): List<OwnedCard>

    /**
     * A card already present is overwritten by cardId rather than added to, so the passed count
     * has to be the new total.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOwnedCards(cards: List<OwnedCard>)

    @Query("DELETE FROM owned_cards")
    suspend fun clearOwnedCards()

    // Cyber Horse Stats operations
    @Query("SELECT * FROM cyber_horse_stats")
    suspend fun getAllHorses(): List<CyberHorseEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHorses(horses: List<CyberHorseEntity>)

    @Query("DELETE FROM cyber_horse_stats")
    suspend fun clearAllHorses()

    /**
     * Only wins, starts and historyString change; name, speed and stamina keep their stored
     * values, and an id with no row changes nothing.
     */
    @Query("UPDATE cyber_horse_stats SET wins = :wins, starts = :starts, historyString = :historyString WHERE id = :id")
    suspend fun updateHorseStats(id: Int, wins: Int, starts: Int, historyString: String)
}
