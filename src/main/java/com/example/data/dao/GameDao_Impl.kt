/*
 * Stores and reads a game's saved state in SQLite through Room: a player progress row, match
 * history, owned cards and horse stats. Every write runs through performSuspending as a suspending
 * write inside a transaction. One-shot reads run read-only without a transaction. Flow reads
 * re-run their query whenever their named table changes. Inserts go through four adapters built
 * once in the constructor, each pairing an INSERT OR REPLACE statement with a binder that fills
 * placeholders in column order. Every read looks up column indexes by name, steps through rows,
 * converts each column to the entity's field type and closes its statement in a finally block.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.entity.CyberHorseEntity
import com.example.data.entity.GameHistory
import com.example.data.entity.OwnedCard
import com.example.data.entity.PlayerProgress
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class GameDao_Impl(
  __db: RoomDatabase,
) : GameDao {
  /**
   * Database whose connections every method borrows through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfPlayerProgress: EntityInsertAdapter<PlayerProgress>

  private val __insertAdapterOfGameHistory: EntityInsertAdapter<GameHistory>

  private val __insertAdapterOfOwnedCard: EntityInsertAdapter<OwnedCard>

  private val __insertAdapterOfCyberHorseEntity: EntityInsertAdapter<CyberHorseEntity>
  /**
   * Fields are assigned here, before any method can run, so each adapter's query and binder stay
   * fixed for the object's lifetime and are reused by every insert call.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means that saving progress with an existing id overwrites the whole row
    // instead of failing on the key. The reads here only select id 1, so rows saved under other
    // ids are never returned.
    this.__insertAdapterOfPlayerProgress = object : EntityInsertAdapter<PlayerProgress>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `player_progress` (`id`,`maxUnlockedLevel`,`wins`,`losses`,`draws`,`matchesPlayed`,`coins`) VALUES (?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and must follow the column list in the query. Int fields
      // are widened to Long because bindLong takes a 64-bit value.
      protected override fun bind(statement: SQLiteStatement, entity: PlayerProgress) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.maxUnlockedLevel.toLong())
        statement.bindLong(3, entity.wins.toLong())
        statement.bindLong(4, entity.losses.toLong())
        statement.bindLong(5, entity.draws.toLong())
        statement.bindLong(6, entity.matchesPlayed.toLong())
        statement.bindLong(7, entity.coins.toLong())
      }
    }
    this.__insertAdapterOfGameHistory = object : EntityInsertAdapter<GameHistory>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `game_history` (`id`,`level`,`playerColor`,`playerScore`,`cpuScore`,`result`,`timestamp`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GameHistory) {
        // An id of 0 is bound as NULL, so the key is left for the database to fill instead of
        // being stored as 0. Any other id replaces the history row that already has that key.
        if (entity.id == 0L) statement.bindNull(1) else statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.level.toLong())
        statement.bindText(3, entity.playerColor)
        statement.bindLong(4, entity.playerScore.toLong())
        statement.bindLong(5, entity.cpuScore.toLong())
        statement.bindText(6, entity.result)
        statement.bindLong(7, entity.timestamp)
      }
    }
    this.__insertAdapterOfOwnedCard = object : EntityInsertAdapter<OwnedCard>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `owned_cards` (`cardId`,`count`,`unlockedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OwnedCard) {
        statement.bindLong(1, entity.cardId.toLong())
        statement.bindLong(2, entity.count.toLong())
        statement.bindLong(3, entity.unlockedAt)
      }
    }
    this.__insertAdapterOfCyberHorseEntity = object : EntityInsertAdapter<CyberHorseEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cyber_horse_stats` (`id`,`name`,`speed`,`stamina`,`wins`,`starts`,`historyString`) VALUES (?,?,?,?,?,?,?)"

      // Inserting a horse that already exists replaces all seven columns, including wins, starts
      // and historyString. updateHorseStats changes only those three.
      protected override fun bind(statement: SQLiteStatement, entity: CyberHorseEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.speed.toLong())
        statement.bindLong(4, entity.stamina.toLong())
        statement.bindLong(5, entity.wins.toLong())
        statement.bindLong(6, entity.starts.toLong())
        statement.bindText(7, entity.historyString)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction. The suspend call returns once the row
   * is stored, and progress Flows then re-query.
   */
  public override suspend fun insertOrUpdateProgress(progress: PlayerProgress): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlayerProgress.insert(_connection, progress)
  }

  /**
   * After this write, game_history Flows re-emit, so the new record appears in getHistoryFlow if
   * it is among the 20 newest by timestamp.
   */
  public override suspend fun insertHistory(history: GameHistory): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGameHistory.insert(_connection, history)
  }

  /**
   * All cards are inserted within one transaction, so if one insert throws, none of the list is
   * kept. An empty list writes nothing.
   */
  public override suspend fun insertOwnedCards(cards: List<OwnedCard>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOwnedCard.insert(_connection, cards)
  }

  /**
   * Same transactional bulk insert as insertOwnedCards, applied to horses. An existing horse is
   * fully overwritten, as the adapter's REPLACE rule dictates.
   */
  public override suspend fun insertHorses(horses: List<CyberHorseEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCyberHorseEntity.insert(_connection, horses)
  }

  /**
   * Returns a Flow that runs the query when collected and again each time player_progress is
   * written. It emits null while no row has id 1, for example right after resetProgress.
   */
  public override fun getPlayerProgressFlow(): Flow<PlayerProgress?> {
    val _sql: String = "SELECT * FROM player_progress WHERE id = 1"
    return createFlow(__db, false, arrayOf("player_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name before any row is stepped, so a missing column throws here
        // even when the table is empty.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaxUnlockedLevel: Int = getColumnIndexOrThrow(_stmt, "maxUnlockedLevel")
        val _columnIndexOfWins: Int = getColumnIndexOrThrow(_stmt, "wins")
        val _columnIndexOfLosses: Int = getColumnIndexOrThrow(_stmt, "losses")
        val _columnIndexOfDraws: Int = getColumnIndexOrThrow(_stmt, "draws")
        val _columnIndexOfMatchesPlayed: Int = getColumnIndexOrThrow(_stmt, "matchesPlayed")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _result: PlayerProgress?
        if (_stmt.step()) {
          val _tmpId: Int
          // toInt keeps the low 32 bits, so a stored value outside Int range wraps. For example,
          // 2147483648 reads back as -2147483648.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMaxUnlockedLevel: Int
          _tmpMaxUnlockedLevel = _stmt.getLong(_columnIndexOfMaxUnlockedLevel).toInt()
          val _tmpWins: Int
          _tmpWins = _stmt.getLong(_columnIndexOfWins).toInt()
          val _tmpLosses: Int
          _tmpLosses = _stmt.getLong(_columnIndexOfLosses).toInt()
          val _tmpDraws: Int
          _tmpDraws = _stmt.getLong(_columnIndexOfDraws).toInt()
          val _tmpMatchesPlayed: Int
          _tmpMatchesPlayed = _stmt.getLong(_columnIndexOfMatchesPlayed).toInt()
          val _tmpCoins: Int
          _tmpCoins = _stmt.getLong(_columnIndexOfCoins).toInt()
          _result =
              PlayerProgress(_tmpId,_tmpMaxUnlockedLevel,_tmpWins,_tmpLosses,_tmpDraws,_tmpMatchesPlayed,_tmpCoins)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closed in finally so the statement is released even when an index lookup or conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getPlayerProgressFlow with the same query and mapping. It runs read-only with
   * no transaction and returns the current row or null.
   */
  public override suspend fun getPlayerProgress(): PlayerProgress? {
    val _sql: String = "SELECT * FROM player_progress WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaxUnlockedLevel: Int = getColumnIndexOrThrow(_stmt, "maxUnlockedLevel")
        val _columnIndexOfWins: Int = getColumnIndexOrThrow(_stmt, "wins")
        val _columnIndexOfLosses: Int = getColumnIndexOrThrow(_stmt, "losses")
        val _columnIndexOfDraws: Int = getColumnIndexOrThrow(_stmt, "draws")
        val _columnIndexOfMatchesPlayed: Int = getColumnIndexOrThrow(_stmt, "matchesPlayed")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _result: PlayerProgress?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMaxUnlockedLevel: Int
          _tmpMaxUnlockedLevel = _stmt.getLong(_columnIndexOfMaxUnlockedLevel).toInt()
          val _tmpWins: Int
          _tmpWins = _stmt.getLong(_columnIndexOfWins).toInt()
          val _tmpLosses: Int
          _tmpLosses = _stmt.getLong(_columnIndexOfLosses).toInt()
          val _tmpDraws: Int
          _tmpDraws = _stmt.getLong(_columnIndexOfDraws).toInt()
          val _tmpMatchesPlayed: Int
          _tmpMatchesPlayed = _stmt.getLong(_columnIndexOfMatchesPlayed).toInt()
          val _tmpCoins: Int
          _tmpCoins = _stmt.getLong(_columnIndexOfCoins).toInt()
          _result =
              PlayerProgress(_tmpId,_tmpMaxUnlockedLevel,_tmpWins,_tmpLosses,_tmpDraws,_tmpMatchesPlayed,_tmpCoins)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getHistoryFlow(): Flow<List<GameHistory>> {
    // Only the 20 most recent rows by timestamp come back; older rows stay stored until
    // clearAllHistory. Rows sharing a timestamp have no defined order among themselves.
    val _sql: String = "SELECT * FROM game_history ORDER BY timestamp DESC LIMIT 20"
    return createFlow(__db, false, arrayOf("game_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfPlayerColor: Int = getColumnIndexOrThrow(_stmt, "playerColor")
        val _columnIndexOfPlayerScore: Int = getColumnIndexOrThrow(_stmt, "playerScore")
        val _columnIndexOfCpuScore: Int = getColumnIndexOrThrow(_stmt, "cpuScore")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // Starts empty, so an empty table emits an empty list, not null.
        val _result: MutableList<GameHistory> = mutableListOf()
        // Each step advances one row and returns false after the last, so every returned row is
        // mapped in the query's timestamp order.
        while (_stmt.step()) {
          val _item: GameHistory
          val _tmpId: Long
          // Read as a full Long with no narrowing, matching the Long key bound by the insert
          // adapter.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpPlayerColor: String
          _tmpPlayerColor = _stmt.getText(_columnIndexOfPlayerColor)
          val _tmpPlayerScore: Int
          _tmpPlayerScore = _stmt.getLong(_columnIndexOfPlayerScore).toInt()
          val _tmpCpuScore: Int
          _tmpCpuScore = _stmt.getLong(_columnIndexOfCpuScore).toInt()
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              GameHistory(_tmpId,_tmpLevel,_tmpPlayerColor,_tmpPlayerScore,_tmpCpuScore,_tmpResult,_tmpTimestamp)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole owned_cards table in no guaranteed order, since the query has no ORDER BY. It
   * re-emits after any change to that table.
   */
  public override fun getOwnedCardsFlow(): Flow<List<OwnedCard>> {
    val _sql: String = "SELECT * FROM owned_cards"
    return createFlow(__db, false, arrayOf("owned_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfUnlockedAt: Int = getColumnIndexOrThrow(_stmt, "unlockedAt")
        val _result: MutableList<OwnedCard> = mutableListOf()
        while (_stmt.step()) {
          val _item: OwnedCard
          val _tmpCardId: Int
          _tmpCardId = _stmt.getLong(_columnIndexOfCardId).toInt()
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          val _tmpUnlockedAt: Long
          _tmpUnlockedAt = _stmt.getLong(_columnIndexOfUnlockedAt)
          _item = OwnedCard(_tmpCardId,_tmpCount,_tmpUnlockedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the same rows as getOwnedCardsFlow once, for callers that need a snapshot rather than
   * updates.
   */
  public override suspend fun getOwnedCards(): List<OwnedCard> {
    val _sql: String = "SELECT * FROM owned_cards"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfUnlockedAt: Int = getColumnIndexOrThrow(_stmt, "unlockedAt")
        val _result: MutableList<OwnedCard> = mutableListOf()
        while (_stmt.step()) {
          val _item: OwnedCard
          val _tmpCardId: Int
          _tmpCardId = _stmt.getLong(_columnIndexOfCardId).toInt()
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          val _tmpUnlockedAt: Long
          _tmpUnlockedAt = _stmt.getLong(_columnIndexOfUnlockedAt)
          _item = OwnedCard(_tmpCardId,_tmpCount,_tmpUnlockedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every horse once. No Flow covers this table, so callers must call again after
   * updateHorseStats or insertHorses to see new values.
   */
  public override suspend fun getAllHorses(): List<CyberHorseEntity> {
    val _sql: String = "SELECT * FROM cyber_horse_stats"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfStamina: Int = getColumnIndexOrThrow(_stmt, "stamina")
        val _columnIndexOfWins: Int = getColumnIndexOrThrow(_stmt, "wins")
        val _columnIndexOfStarts: Int = getColumnIndexOrThrow(_stmt, "starts")
        val _columnIndexOfHistoryString: Int = getColumnIndexOrThrow(_stmt, "historyString")
        val _result: MutableList<CyberHorseEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CyberHorseEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSpeed: Int
          _tmpSpeed = _stmt.getLong(_columnIndexOfSpeed).toInt()
          val _tmpStamina: Int
          _tmpStamina = _stmt.getLong(_columnIndexOfStamina).toInt()
          val _tmpWins: Int
          _tmpWins = _stmt.getLong(_columnIndexOfWins).toInt()
          val _tmpStarts: Int
          _tmpStarts = _stmt.getLong(_columnIndexOfStarts).toInt()
          val _tmpHistoryString: String
          // Returned exactly as stored; nothing here parses or checks its contents.
          _tmpHistoryString = _stmt.getText(_columnIndexOfHistoryString)
          _item =
              CyberHorseEntity(_tmpId,_tmpName,_tmpSpeed,_tmpStamina,_tmpWins,_tmpStarts,_tmpHistoryString)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every history row in one write transaction. step runs the DELETE and its result is
   * ignored, and Flows on game_history then re-emit an empty list.
   */
  public override suspend fun clearAllHistory(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM game_history"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every progress row, not only id 1. Until insertOrUpdateProgress runs again,
   * getPlayerProgress returns null and the progress Flow emits null.
   */
  public override suspend fun resetProgress(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM player_progress"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties owned_cards, so a later insertOwnedCards starts from no rows and its counts are stored
   * as given.
   */
  public override suspend fun clearOwnedCards(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM owned_cards"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only wins, starts and historyString of the horse with the given id, leaving name,
   * speed and stamina as they are. If no row has that id, nothing changes and no error is raised.
   */
  public override suspend fun updateHorseStats(
    id: Int,
    wins: Int,
    starts: Int,
    historyString: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE cyber_horse_stats SET wins = ?, starts = ?, historyString = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Binding order follows the placeholders in the SQL: the three SET values come first, then
      // id for the WHERE clause last. Swapping them would write a value into the wrong column or
      // match the wrong row.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, wins.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, starts.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, historyString)
      _argIndex = 4
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all horses; getAllHorses then returns an empty list until insertHorses runs.
   */
  public override suspend fun clearAllHorses(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM cyber_horse_stats"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are listed because every column here binds and reads directly as a Long or
   * as text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
