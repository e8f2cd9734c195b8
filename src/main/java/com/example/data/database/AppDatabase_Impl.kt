/*
 * Implements AppDatabase for Room: an open delegate creates, drops and checks the four tables at
 * schema version 3, an invalidation tracker watches the same tables so DAO Flows re-query after
 * writes, and the DAO is built lazily on first request. Room calls into the delegate while opening
 * the file: createAllTables on a new file, dropAllTables then createAllTables on a destructive
 * fallback, and onValidateSchema to compare each table on disk with the columns expected here. The
 * same four table names appear in creation, drop, validation, tracking and clearing, and must stay
 * in step with the entity list in AppDatabase.
 */
package com.example.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.example.data.dao.GameDao
import com.example.data.dao.GameDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
class AppDatabase_Impl : AppDatabase() {
  /**
   * lazy builds the DAO once, on the first gameDao() call, and shares it after; its default
   * synchronized mode means concurrent first calls still get one instance.
   */
  private val _gameDao: Lazy<GameDao> = lazy {
    GameDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version passed here matches @Database(version = 3); the first string is the same value
    // createAllTables writes as identity_hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "3aa3e8cc21e1e1b7a29253aae371a9a4", "8281c75b7641193cce77945eae501574") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Types, NOT NULL flags and primary keys here must match the TableInfo built in
        // onValidateSchema, or opening fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `player_progress` (`id` INTEGER NOT NULL, `maxUnlockedLevel` INTEGER NOT NULL, `wins` INTEGER NOT NULL, `losses` INTEGER NOT NULL, `draws` INTEGER NOT NULL, `matchesPlayed` INTEGER NOT NULL, `coins` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // With AUTOINCREMENT, SQLite never reuses a history id, even after clearAllHistory deletes
        // every row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `game_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `level` INTEGER NOT NULL, `playerColor` TEXT NOT NULL, `playerScore` INTEGER NOT NULL, `cpuScore` INTEGER NOT NULL, `result` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `owned_cards` (`cardId` INTEGER NOT NULL, `count` INTEGER NOT NULL, `unlockedAt` INTEGER NOT NULL, PRIMARY KEY(`cardId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cyber_horse_stats` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `speed` INTEGER NOT NULL, `stamina` INTEGER NOT NULL, `wins` INTEGER NOT NULL, `starts` INTEGER NOT NULL, `historyString` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table keeps the schema identity hash in the file so a later open can compare
        // it with this code's schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3aa3e8cc21e1e1b7a29253aae371a9a4')")
      }

      // Only the four entity tables are dropped; room_master_table stays, and its row is
      // overwritten by INSERT OR REPLACE when createAllTables runs again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `player_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `game_history`")
        connection.execSQL("DROP TABLE IF EXISTS `owned_cards`")
        connection.execSQL("DROP TABLE IF EXISTS `cyber_horse_stats`")
      }

      // Nothing runs beyond createAllTables when the file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Prepares the tracker on every open, so the Flow queries in GameDao are told when these
        // tables change.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn and compares it with what read()
      // finds in the file, returning at the first mismatch with a message that shows expected and
      // found. Only when all four match is the result valid; an invalid result stops Room from
      // using the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPlayerProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // In TableInfo.Column the third argument is the NOT NULL flag and the fourth the column's
        // position in the primary key, 1 for the sole key column and 0 for the rest; null means no
        // default value.
        _columnsPlayerProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProgress.put("maxUnlockedLevel", TableInfo.Column("maxUnlockedLevel",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProgress.put("wins", TableInfo.Column("wins", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProgress.put("losses", TableInfo.Column("losses", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProgress.put("draws", TableInfo.Column("draws", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProgress.put("matchesPlayed", TableInfo.Column("matchesPlayed", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProgress.put("coins", TableInfo.Column("coins", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayerProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayerProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlayerProgress: TableInfo = TableInfo("player_progress", _columnsPlayerProgress,
            _foreignKeysPlayerProgress, _indicesPlayerProgress)
        // read() takes the live table's columns, foreign keys and indices from the connection.
        val _existingPlayerProgress: TableInfo = read(connection, "player_progress")
        // Equality covers name, columns, foreign keys and indices, so an extra index or a changed
        // column type also fails; a missing table reads with no columns and fails too.
        if (!_infoPlayerProgress.equals(_existingPlayerProgress)) {
          return RoomOpenDelegate.ValidationResult(false,
              "player_progress(com.example.data.entity.PlayerProgress).\n Expected:\n" +
                  _infoPlayerProgress + "\n Found:\n" + _existingPlayerProgress
              )
        }
        val _columnsGameHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGameHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameHistory.put("level", TableInfo.Column("level", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameHistory.put("playerColor", TableInfo.Column("playerColor", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameHistory.put("playerScore", TableInfo.Column("playerScore", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameHistory.put("cpuScore", TableInfo.Column("cpuScore", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameHistory.put("result", TableInfo.Column("result", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGameHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGameHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGameHistory: TableInfo = TableInfo("game_history", _columnsGameHistory,
            _foreignKeysGameHistory, _indicesGameHistory)
        val _existingGameHistory: TableInfo = read(connection, "game_history")
        if (!_infoGameHistory.equals(_existingGameHistory)) {
          return RoomOpenDelegate.ValidationResult(false,
              "game_history(com.example.data.entity.GameHistory).\n Expected:\n" +
                  _infoGameHistory + "\n Found:\n" + _existingGameHistory
              )
        }
        val _columnsOwnedCards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOwnedCards.put("cardId", TableInfo.Column("cardId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnedCards.put("count", TableInfo.Column("count", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnedCards.put("unlockedAt", TableInfo.Column("unlockedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOwnedCards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOwnedCards: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOwnedCards: TableInfo = TableInfo("owned_cards", _columnsOwnedCards,
            _foreignKeysOwnedCards, _indicesOwnedCards)
        val _existingOwnedCards: TableInfo = read(connection, "owned_cards")
        if (!_infoOwnedCards.equals(_existingOwnedCards)) {
          return RoomOpenDelegate.ValidationResult(false,
              "owned_cards(com.example.data.entity.OwnedCard).\n Expected:\n" +
                  _infoOwnedCards + "\n Found:\n" + _existingOwnedCards
              )
        }
        val _columnsCyberHorseStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCyberHorseStats.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCyberHorseStats.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCyberHorseStats.put("speed", TableInfo.Column("speed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCyberHorseStats.put("stamina", TableInfo.Column("stamina", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCyberHorseStats.put("wins", TableInfo.Column("wins", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCyberHorseStats.put("starts", TableInfo.Column("starts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCyberHorseStats.put("historyString", TableInfo.Column("historyString", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCyberHorseStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCyberHorseStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCyberHorseStats: TableInfo = TableInfo("cyber_horse_stats",
            _columnsCyberHorseStats, _foreignKeysCyberHorseStats, _indicesCyberHorseStats)
        val _existingCyberHorseStats: TableInfo = read(connection, "cyber_horse_stats")
        if (!_infoCyberHorseStats.equals(_existingCyberHorseStats)) {
          return RoomOpenDelegate.ValidationResult(false,
              "cyber_horse_stats(com.example.data.entity.CyberHorseEntity).\n Expected:\n" +
                  _infoCyberHorseStats + "\n Found:\n" + _existingCyberHorseStats
              )
        }
        // Reached only after all four tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: no FTS shadow tables and no views, so each tracked name is a plain
    // table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // A write to any listed table notifies observers of that table, which is how getHistoryFlow
    // and the other Flows emit again.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "player_progress",
        "game_history", "owned_cards", "cyber_horse_stats")
  }

  public override fun clearAllTables() {
    // Deletes every row in the four tables but keeps the tables; false marks that no foreign keys
    // need handling, matching the empty foreign-key sets in validation.
    super.performClear(false, "player_progress", "game_history", "owned_cards", "cyber_horse_stats")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converters GameDao needs come from GameDao_Impl, keyed by the DAO interface.
    _typeConvertersMap.put(GameDao::class, GameDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty: there are no auto-migrations, so a version change relies on the destructive fallback
    // set in AppDatabase.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // Returns an empty list, so Room has no automatic steps between versions.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built GameDao_Impl.
   */
  public override fun gameDao(): GameDao = _gameDao.value
}
