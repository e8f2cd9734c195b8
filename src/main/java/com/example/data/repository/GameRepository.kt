/*
 * Sits between the game screens and GameDao, covering player progress, the card collection, match
 * history and the horse roster. The DAO flows are exposed as they are so callers can observe
 * changes. The suspend methods read the current rows, compute new values in memory and write them
 * back through the DAO. Methods that change progress first call getOrInitializeProgress so that a
 * default PlayerProgress row exists to copy. Horses are generated and saved on first request, and
 * later race results update them one horse at a time.
 */
package com.example.data.repository

import com.example.data.dao.GameDao
import com.example.data.entity.CyberHorseEntity
import com.example.data.entity.GameHistory
import com.example.data.entity.OwnedCard
import com.example.data.entity.PlayerProgress
import com.example.data.model.CardRarity
import com.example.data.model.CardsData
import kotlinx.coroutines.flow.Flow
import kotlin.math.max

class GameRepository(private val gameDao: GameDao) {

    val playerProgressFlow: Flow<PlayerProgress?> = gameDao.getPlayerProgressFlow()
    val historyFlow: Flow<List<GameHistory>> = gameDao.getHistoryFlow()
    val ownedCardsFlow: Flow<List<OwnedCard>> = gameDao.getOwnedCardsFlow()

    /**
     * Returns the stored progress. When there is none, it saves a default PlayerProgress and
     * returns that, so callers always have a row to copy.
     */
    suspend fun getOrInitializeProgress(): PlayerProgress {
        val progress = gameDao.getPlayerProgress()
        if (progress != null) {
            return progress
        } else {
            val initial = PlayerProgress()
            gameDao.insertOrUpdateProgress(initial)
            return initial
        }
    }

    suspend fun addCoins(amount: Int) {
        val progress = getOrInitializeProgress()
        gameDao.insertOrUpdateProgress(progress.copy(coins = progress.coins + amount))
    }

    /**
     * When the balance is short, returns false and writes nothing. With 80 coins, spending 100
     * returns false, while spending 80 leaves 0 and returns true.
     */
    suspend fun spendCoins(amount: Int): Boolean {
        val progress = getOrInitializeProgress()
        return if (progress.coins >= amount) {
            gameDao.insertOrUpdateProgress(progress.copy(coins = progress.coins - amount))
            true
        } else {
            false
        }
    }

    suspend fun addOwnedCards(cardIds: List<Int>) {
        val currentOwnedList = gameDao.getOwnedCards()
        val ownedMap = currentOwnedList.associateBy { it.cardId }
        
        // Group incoming card IDs
        val grouped = cardIds.groupingBy { it }.eachCount()
        
        // Each row carries the new total, not the increment. If card 5 is owned with count 2, then
        // incoming [5,5,7] produces card 5 with count 4 and card 7 with count 1.
        val toInsert = grouped.map { (cardId, count) ->
            val current = ownedMap[cardId]
            if (current != null) {
                OwnedCard(cardId = cardId, count = current.count + count)
            } else {
                OwnedCard(cardId = cardId, count = count)
            }
        }
        gameDao.insertOwnedCards(toInsert)
    }
    
    /**
     * Unlike addOwnedCards, this keeps at most one copy of each card and turns every extra copy
     * into coins. It returns the total refund and a message, which is empty when nothing was
     * refunded.
     */
    suspend fun addOwnedCardsWithRefund(cardIds: List<Int>): Pair<Int, String> {
        val currentOwnedList = gameDao.getOwnedCards()
        val ownedMap = currentOwnedList.associateBy { it.cardId }
        val allCardsMap = CardsData.allCards.associateBy { it.id }
        
        var totalRefund = 0
        val refundBreakdown = mutableMapOf<CardRarity, Int>()
        
        val cardsToInsert = mutableMapOf<Int, OwnedCard>()
        
        for (cardId in cardIds) {
            // Checking cardsToInsert as well makes a repeat within the same batch count as a
            // duplicate. For an unowned card 3, the list [3,3] inserts one copy and refunds the
            // other.
            val isDup = ownedMap.containsKey(cardId) || cardsToInsert.containsKey(cardId)
            if (isDup) {
                val card = allCardsMap[cardId]
                // A duplicate id that has no match in CardsData.allCards is skipped and earns no
                // refund.
                if (card != null) {
                    val refundAmount = when(card.rarity) {
                        CardRarity.COMMON -> 50
                        CardRarity.RARE -> 100
                        CardRarity.EPIC -> 250
                        CardRarity.LEGENDARY -> 500
                    }
                    totalRefund += refundAmount
                    refundBreakdown[card.rarity] = (refundBreakdown[card.rarity] ?: 0) + 1
                }
            } else {
                cardsToInsert[cardId] = OwnedCard(cardId = cardId, count = 1)
            }
        }
        
        if (cardsToInsert.isNotEmpty()) {
            gameDao.insertOwnedCards(cardsToInsert.values.toList())
        }
        
        if (totalRefund > 0) {
            // addCoins creates the progress row first if it does not exist yet.
            addCoins(totalRefund)
        }
        
        val msg = if (totalRefund > 0) {
            // Gives one count per rarity, in the order each rarity was first refunded, because
            // mutableMapOf keeps insertion order.
            val sb = refundBreakdown.map { "${it.value} ${it.key.label}" }.joinToString(", ")
            "Auto-sold duplicates ($sb). Refunded +$totalRefund coins!"
        } else ""
        
        return Pair(totalRefund, msg)
    }

    /**
     * Returns the coins awarded. The result is compared with the exact strings WIN, LOSS and DRAW,
     * and any other value only increments matchesPlayed.
     */
    suspend fun recordMatchResult(level: Int, playerColor: String, playerScore: Int, cpuScore: Int, result: String): Int {
        // Save history item
        gameDao.insertHistory(
            GameHistory(
                level = level,
                playerColor = playerColor,
                playerScore = playerScore,
                cpuScore = cpuScore,
                result = result
            )
        )
        
        // Update player progression
        val current = getOrInitializeProgress()
        val isWin = result == "WIN"
        val isLoss = result == "LOSS"
        val isDraw = result == "DRAW"
        
        var newMaxUnlocked = current.maxUnlockedLevel
        // Winning level 10 unlocks nothing further. max keeps a higher unlock already earned, so
        // replaying level 3 with level 7 unlocked leaves it at 7.
        if (isWin && level < 10) {
            // Unlock the next tier if victorious
            newMaxUnlocked = max(newMaxUnlocked, level + 1)
        }
        
        // Grant coins based on difficulty tier passed
        val coinsGained = if (isWin) {
            // A win at a level outside 1 to 10 falls through to 50 coins.
            when (level) {
                1 -> 50
                2 -> 100
                3 -> 150
                4 -> 200
                5 -> 300
                6 -> 400
                7 -> 500
                8 -> 600
                9 -> 800
                10 -> 1000
                else -> 50
            }
        } else {
            0
        }
        
        val updatedProgress = current.copy(
            maxUnlockedLevel = newMaxUnlocked,
            wins = current.wins + (if (isWin) 1 else 0),
            losses = current.losses + (if (isLoss) 1 else 0),
            draws = current.draws + (if (isDraw) 1 else 0),
            matchesPlayed = current.matchesPlayed + 1,
            coins = current.coins + coinsGained
        )
        gameDao.insertOrUpdateProgress(updatedProgress)
        return coinsGained
    }

    /**
     * Clears history, cards and horses, then writes default progress. The next
     * getOrInitializeHorses call regenerates the roster.
     */
    suspend fun resetProgress() {
        gameDao.clearAllHistory()
        gameDao.clearOwnedCards()
        gameDao.clearAllHorses()
        gameDao.insertOrUpdateProgress(PlayerProgress())
    }

    /**
     * Returns the stored horses if any exist. Otherwise it builds 100 horses, saves them and
     * returns them.
     */
    suspend fun getOrInitializeHorses(): List<CyberHorseEntity> {
        val existing = gameDao.getAllHorses()
        if (existing.isNotEmpty()) {
            return existing
        }
        
        // Generate 100 horses with deterministic names and metrics
        val prefixes = listOf("OMEGA", "NEON", "GRID", "CHIP", "SYNAPSE", "VORTEX", "ZERO", "PLASMA", "ORBITAL", "QUANTUM", "CYBER", "SABER", "VECTOR", "TURBO", "STATIC", "GIGA", "NANO", "MATRIX", "PHANTOM", "GRAVITY", "HYPER", "ASTRO", "CIRCUIT", "PROXY", "BIT", "CODE", "LASER", "COSMIC", "SOLAR")
        val suffixes = listOf("SPARK", "SPECTRUM", "MAINFRAME", "VELOCITY", "ECHO", "FLARE", "GLITCH", "PULSE", "DRIFT", "CORE", "SHIELD", "NEXUS", "BURST", "RAIDER", "RUNNER", "STALKER", "BLADE", "WARRIOR", "TITAN", "STORM", "ENGINE", "DRIVE", "ROUTER", "NODE", "KERNEL", "STREAM", "BEAM", "CHARGE", "WAVE")
        
        val horses = (1..100).map { i ->
            val pre = prefixes[(i * 3) % prefixes.size]
            val post = suffixes[(i * 7) % suffixes.size]
            // Deterministic yet varied performances
            val speedVal = 70 + ((i * 13) % 29)  // ranges 70-98
            val staminaVal = 50 + ((i * 17) % 46) // ranges 50-95
            CyberHorseEntity(
                id = i,
                name = "$pre $post",
                speed = speedVal,
                stamina = staminaVal,
                wins = 0,
                starts = 0,
                historyString = ""
            )
        }
        gameDao.insertHorses(horses)
        return horses
    }

    /**
     * An unknown id returns without writing anything. All horses are loaded just to find this one.
     */
    suspend fun updateHorseRaceOutcome(id: Int, position: Int) {
        val horses = gameDao.getAllHorses().associateBy { it.id }
        val horse = horses[id] ?: return
        
        val newStarts = horse.starts + 1
        val newWins = horse.wins + (if (position == 1) 1 else 0)
        
        // Keep the 5 most recent finishes, newest first
        val currentHistory = horse.historyString.split(",")
            .filter { it.isNotEmpty() }
            .mapNotNull { it.toIntOrNull() }
            .toMutableList()
        currentHistory.add(0, position)
        val updatedHistoryString = currentHistory.take(5).joinToString(",")
        
        gameDao.updateHorseStats(id, newWins, newStarts, updatedHistoryString)
    }
}
