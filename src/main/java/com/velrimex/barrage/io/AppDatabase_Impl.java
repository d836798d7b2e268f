/*
 * Implements the database for the two tables. It builds the SQLite open helper, whose callback
 * creates the tables on a fresh file, checks on open that the existing tables match the expected
 * column layout, and forwards lifecycle events to registered callbacks. It also supplies the
 * invalidation tracker for both tables, clears all rows on request, and creates each DAO once on
 * first use. The table SQL, the validation maps and the identity hash must all describe the same
 * schema; changing one without the others makes opening fail.
 */
package com.velrimex.barrage.io;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.barrage.data.BarrageConfigDao;
import app.barrage.data.BarrageConfigDaoImpl;
import app.barrage.data.RuleConfigDao;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unsynchronized fast-path read in the DAO accessor sees a fully built
  // instance published by another thread.
  private volatile BarrageConfigDao _barrageDao;

  private volatile RuleConfigDao _ruleDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 5 passed to Delegate must equal the version in @Database. The first hash string passed
    // after the delegate must equal the one inserted into room_master_table below, or Room rejects
    // the opened file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column names, types and NOT NULL flags here must match the BarrageConfig map in
        // onValidateSchema. Primitive fields are NOT NULL, while boxed and String fields allow
        // NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BarrageConfig` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `bubblePath` TEXT, `isJump` INTEGER NOT NULL, `alpha` INTEGER NOT NULL, `color` INTEGER NOT NULL, `textSize` INTEGER NOT NULL, `composeType` INTEGER NOT NULL, `leftPadding` INTEGER NOT NULL, `rightPadding` INTEGER NOT NULL, `topPadding` INTEGER NOT NULL, `bottomPadding` INTEGER NOT NULL, `styleType` INTEGER, `bgColor` INTEGER, `direction` INTEGER, `iconScale` INTEGER, `iconPadding` INTEGER, `iconColor` INTEGER, `duration` INTEGER, `randomPos` INTEGER, `strokeStyle` INTEGER, `strokeWidth` INTEGER, `textStyle` INTEGER)");
        // The contains and apps columns are TEXT because ListConverters turns those lists into
        // JSON strings.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RuleConfig` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phoneName` TEXT, `isActive` INTEGER NOT NULL, `isAllContain` INTEGER NOT NULL, `appFrom` INTEGER NOT NULL, `content` TEXT, `contains` TEXT, `apps` TEXT, `action` INTEGER NOT NULL, `extra` TEXT, `eventType` INTEGER, `delay` INTEGER, `ruleType` INTEGER, `eventClass` TEXT, `eventExtra` TEXT)");
        // Room keeps the schema identity hash in this table so it can compare that hash the next
        // time the file is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed row id keeps a single hash row, so running this again
        // overwrites the row instead of adding another.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dbaaba607c9fb6742ab15e7506438bec')");
      }

      // Drops both tables, then tells each registered callback that a destructive migration
      // happened. Any data in those tables is lost.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `BarrageConfig`");
        _db.execSQL("DROP TABLE IF EXISTS `RuleConfig`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file; it only forwards the event to the registered
      // callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The database is stored in mDatabase before the invalidation tracker is set up and before
      // the callbacks run, so both can work through this database object while it opens.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes Room's FTS content-sync triggers before a migration runs.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty because this schema has nothing to recreate after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // For each table, builds the expected TableInfo, reads the actual one from the file with
      // TableInfo.read, and compares the two with equals. The first mismatch returns a failure
      // whose message shows the expected and found layouts; Room then refuses to use the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The capacity 23 is the BarrageConfig column count: 12 NOT NULL columns from id to
        // bottomPadding, plus 11 nullable ones from styleType to textStyle.
        final HashMap<String, TableInfo.Column> _columnsBarrageConfig = new HashMap<String, TableInfo.Column>(23);
        // The arguments are the name, the type, notNull, the primary-key position (1 only for id,
        // 0 for all other columns) and no default value.
        _columnsBarrageConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("bubblePath", new TableInfo.Column("bubblePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("isJump", new TableInfo.Column("isJump", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("alpha", new TableInfo.Column("alpha", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("textSize", new TableInfo.Column("textSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("composeType", new TableInfo.Column("composeType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("leftPadding", new TableInfo.Column("leftPadding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("rightPadding", new TableInfo.Column("rightPadding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("topPadding", new TableInfo.Column("topPadding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("bottomPadding", new TableInfo.Column("bottomPadding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("styleType", new TableInfo.Column("styleType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("bgColor", new TableInfo.Column("bgColor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("direction", new TableInfo.Column("direction", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("iconScale", new TableInfo.Column("iconScale", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("iconPadding", new TableInfo.Column("iconPadding", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("iconColor", new TableInfo.Column("iconColor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("randomPos", new TableInfo.Column("randomPos", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("strokeStyle", new TableInfo.Column("strokeStyle", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("strokeWidth", new TableInfo.Column("strokeWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBarrageConfig.put("textStyle", new TableInfo.Column("textStyle", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBarrageConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBarrageConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBarrageConfig = new TableInfo("BarrageConfig", _columnsBarrageConfig, _foreignKeysBarrageConfig, _indicesBarrageConfig);
        final TableInfo _existingBarrageConfig = TableInfo.read(_db, "BarrageConfig");
        // BarrageConfig is checked first, so if it differs, RuleConfig is never compared and only
        // the first mismatch is reported.
        if (! _infoBarrageConfig.equals(_existingBarrageConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "BarrageConfig(com.velrimex.barrage.bean.BarrageConfig).\n"
                  + " Expected:\n" + _infoBarrageConfig + "\n"
                  + " Found:\n" + _existingBarrageConfig);
        }
        // The capacity 15 matches the fifteen RuleConfig columns, from id to eventExtra.
        final HashMap<String, TableInfo.Column> _columnsRuleConfig = new HashMap<String, TableInfo.Column>(15);
        _columnsRuleConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("phoneName", new TableInfo.Column("phoneName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("isAllContain", new TableInfo.Column("isAllContain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("appFrom", new TableInfo.Column("appFrom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("contains", new TableInfo.Column("contains", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("apps", new TableInfo.Column("apps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("action", new TableInfo.Column("action", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("extra", new TableInfo.Column("extra", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("eventType", new TableInfo.Column("eventType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("delay", new TableInfo.Column("delay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("ruleType", new TableInfo.Column("ruleType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("eventClass", new TableInfo.Column("eventClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRuleConfig.put("eventExtra", new TableInfo.Column("eventExtra", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRuleConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRuleConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRuleConfig = new TableInfo("RuleConfig", _columnsRuleConfig, _foreignKeysRuleConfig, _indicesRuleConfig);
        final TableInfo _existingRuleConfig = TableInfo.read(_db, "RuleConfig");
        if (! _infoRuleConfig.equals(_existingRuleConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "RuleConfig(com.velrimex.barrage.bean.RuleConfig).\n"
                  + " Expected:\n" + _infoRuleConfig + "\n"
                  + " Found:\n" + _existingRuleConfig);
        }
        // Reached only when both tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "dbaaba607c9fb6742ab15e7506438bec", "871c9214def782348dee5ad2ebdd2255");
    // Combines the context and file name from the configuration with the callback above, so every
    // open goes through these create, validate and open steps.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied in the configuration chooses the actual SQLite helper implementation.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // There are no shadow tables or views, so only the two named tables are tracked. The names must
  // match the table names so that observers of either table are told when it changes.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BarrageConfig","RuleConfig");
  }

  // Must not run on the main thread. It deletes every row of both tables in one transaction, so
  // either both tables are emptied or neither is. The DELETE statements do not reset the
  // AUTOINCREMENT counters kept in sqlite_sequence: if the last RuleConfig id was 7, the next
  // insert after clearing gets 8.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `BarrageConfig`");
      _db.execSQL("DELETE FROM `RuleConfig`");
      super.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction ends and the cleanup steps still run even if a DELETE
      // throws.
      super.endTransaction();
      // A full WAL checkpoint writes the logged changes back into the main database file before it
      // is compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so compaction is skipped while an outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: the volatile read returns the instance without locking once it exists.
  // Otherwise the field is checked again under the database lock, so two threads racing here still
  // create only one DAO.
  @Override
  public BarrageConfigDao barrageDao() {
    if (_barrageDao != null) {
      return _barrageDao;
    } else {
      synchronized(this) {
        if(_barrageDao == null) {
          _barrageDao = new BarrageConfigDaoImpl(this);
        }
        return _barrageDao;
      }
    }
  }

  // Same lazy single-instance pattern as barrageDao, using its own field but the same lock on this
  // database object.
  @Override
  public RuleConfigDao ruleDao() {
    if (_ruleDao != null) {
      return _ruleDao;
    } else {
      synchronized(this) {
        if(_ruleDao == null) {
          _ruleDao = new RuleConfigDaoImpl(this);
        }
        return _ruleDao;
      }
    }
  }
}
