/*
 * Stores and loads RuleConfig rows in a Room database for the RuleConfigDao contract. The
 * constructor builds three reusable statement adapters on the shared database: insert, delete by
 * id, and update by id. Each adapter binds a RuleConfig's fields to SQL parameters, while five
 * query methods run SELECTs and map each cursor row back into a RuleConfig by column name. The
 * contains and apps lists are stored as JSON text through ListConverters, booleans as 1 or 0, and
 * null Integer fields as SQL NULL. Each write runs in its own transaction that commits only if the
 * adapter call returns normally, and each read frees its cursor and pooled query in a finally
 * block.
 */
package com.velrimex.barrage.io;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.barrage.data.RuleConfigDao;

import com.velrimex.barrage.bean.RuleConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one RoomDatabase for its lifetime; the adapters built in the constructor are tied to that
 * same database and are reused for every write.
 */
public final class RuleConfigDaoImpl implements RuleConfigDao {
   /**
    * Shared by every method here: queries run through it, adapters execute against it, and each
    * write opens and ends a transaction on it.
    */
   private final RoomDatabase database;

   /**
    * Insert statement whose 15 bind positions follow the column order written in its createQuery
    * string; both insertRule and insertRules go through it.
    */
   private final EntityInsertionAdapter<RuleConfig> insertAdapter;

   /**
    * Deletes by primary key alone; no other field of the RuleConfig passed in is bound.
    */
   private final EntityDeletionOrUpdateAdapter<RuleConfig> deleteAdapter;

   /**
    * Rewrites all 15 columns of the row whose id matches, binding the id twice: once as a SET
    * value and once in the WHERE clause.
    */
   private final EntityDeletionOrUpdateAdapter<RuleConfig> updateAdapter;

   /**
    * Builds the three adapters once, so each write method only binds values and runs a statement
    * instead of assembling SQL on every call.
    */
   public RuleConfigDaoImpl(RoomDatabase database) {
      this.database = database;
      this.insertAdapter = new EntityInsertionAdapter<RuleConfig>(database) {
         @Override
         public String createQuery() {
            // nullif(?, 0) turns an id of 0 into NULL, so a new rule can be inserted with id 0
            // without storing 0 as its key; any non-zero id is inserted as given. OR ABORT makes a
            // constraint conflict, such as an id that already exists, throw and undo the
            // statement.
            return "INSERT OR ABORT INTO `RuleConfig` (`id`,`phoneName`,`isActive`,`isAllContain`,`appFrom`,`content`,`contains`,`apps`,`action`,`extra`,`eventType`,`delay`,`ruleType`,`eventClass`,`eventExtra`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, RuleConfig entity) {
            // Position 1 gets the id even when it is 0; the nullif in the SQL decides what is
            // stored.
            statement.bindLong(1, entity.getId());
            // A null String is bound as NULL explicitly, because bindString on Android's framework
            // statements rejects a null argument.
            if (entity.getPhoneName() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getPhoneName());
            }
            // Booleans are stored as integers, true as 1 and false as 0, which is what the
            // isActive == 1 filters in the queries compare against.
            final int _tmp = entity.isActive() ? 1 : 0;
            statement.bindLong(3, _tmp);
            final int _tmp_1 = entity.isAllContain() ? 1 : 0;
            statement.bindLong(4, _tmp_1);
            // The entity's isAppFrom flag fills the appFrom column, so the getter and column names
            // differ here.
            final int _tmp_2 = entity.isAppFrom() ? 1 : 0;
            statement.bindLong(5, _tmp_2);
            if (entity.getContent() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getContent());
            }
            // The contains list is written as a JSON string. If the converter returns null the
            // column gets NULL, and reading it back passes that null to fromContainBeanJson.
            final String _tmp_3 = ListConverters.containBeanListToJson(entity.getContains());
            if (_tmp_3 == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, _tmp_3);
            }
            // The apps list goes through its own converter pair and is bound to position 8 in the
            // same way.
            final String _tmp_4 = ListConverters.appInfoListToJson(entity.getApps());
            if (_tmp_4 == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, _tmp_4);
            }
            // action is a primitive int, so it is bound unconditionally and this path never writes
            // NULL to that column.
            statement.bindLong(9, entity.getAction());
            if (entity.getExtra() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.getExtra());
            }
            // eventType, delay and ruleType are boxed Integers. Keeping null as SQL NULL lets the
            // read side restore null instead of a number, and lets the ruleType IS NULL test in
            // getActiveRules match.
            if (entity.getEventType() == null) {
               statement.bindNull(11);
            } else {
               statement.bindLong(11, entity.getEventType().intValue());
            }
            if (entity.getDelay() == null) {
               statement.bindNull(12);
            } else {
               statement.bindLong(12, entity.getDelay().intValue());
            }
            if (entity.getRuleType() == null) {
               statement.bindNull(13);
            } else {
               statement.bindLong(13, entity.getRuleType().intValue());
            }
            if (entity.getEventClass() == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.getEventClass());
            }
            if (entity.getEventExtra() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, entity.getEventExtra());
            }
         }
      };
      this.deleteAdapter = new EntityDeletionOrUpdateAdapter<RuleConfig>(database) {
         @Override
         public String createQuery() {
            // Only the id identifies the row, so a RuleConfig with stale field values still
            // deletes the right row.
            return "DELETE FROM `RuleConfig` WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, RuleConfig entity) {
            // A RuleConfig whose id matches no row deletes nothing and raises no error.
            statement.bindLong(1, entity.getId());
         }
      };
      this.updateAdapter = new EntityDeletionOrUpdateAdapter<RuleConfig>(database) {
         @Override
         public String createQuery() {
            // OR ABORT makes a constraint violation throw and undo this statement. Because SET id
            // and WHERE id receive the same value, the key itself is never changed by this update.
            return "UPDATE OR ABORT `RuleConfig` SET `id` = ?,`phoneName` = ?,`isActive` = ?,`isAllContain` = ?,`appFrom` = ?,`content` = ?,`contains` = ?,`apps` = ?,`action` = ?,`extra` = ?,`eventType` = ?,`delay` = ?,`ruleType` = ?,`eventClass` = ?,`eventExtra` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, RuleConfig entity) {
            // Positions 1 to 15 mirror the insert binding exactly. A new column must be added
            // here, in the insert adapter and in all five read mappings, or values will shift into
            // the wrong columns.
            statement.bindLong(1, entity.getId());
            if (entity.getPhoneName() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getPhoneName());
            }
            final int _tmp = entity.isActive() ? 1 : 0;
            statement.bindLong(3, _tmp);
            final int _tmp_1 = entity.isAllContain() ? 1 : 0;
            statement.bindLong(4, _tmp_1);
            final int _tmp_2 = entity.isAppFrom() ? 1 : 0;
            statement.bindLong(5, _tmp_2);
            if (entity.getContent() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getContent());
            }
            final String _tmp_3 = ListConverters.containBeanListToJson(entity.getContains());
            if (_tmp_3 == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, _tmp_3);
            }
            final String _tmp_4 = ListConverters.appInfoListToJson(entity.getApps());
            if (_tmp_4 == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, _tmp_4);
            }
            statement.bindLong(9, entity.getAction());
            if (entity.getExtra() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.getExtra());
            }
            if (entity.getEventType() == null) {
               statement.bindNull(11);
            } else {
               statement.bindLong(11, entity.getEventType().intValue());
            }
            if (entity.getDelay() == null) {
               statement.bindNull(12);
            } else {
               statement.bindLong(12, entity.getDelay().intValue());
            }
            if (entity.getRuleType() == null) {
               statement.bindNull(13);
            } else {
               statement.bindLong(13, entity.getRuleType().intValue());
            }
            if (entity.getEventClass() == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.getEventClass());
            }
            if (entity.getEventExtra() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, entity.getEventExtra());
            }
            // Position 16 is the WHERE key; e.g. a rule with id 7 binds 7 at positions 1 and 16,
            // so row 7 is overwritten in place.
            statement.bindLong(16, entity.getId());
         }
      };
   }

   @Override
   public List<RuleConfig> getAllRules() {
      // No filter is applied, so inactive rules and every ruleType are returned, highest id first.
      final String _sql = "SELECT * FROM RuleConfig  order by id desc";
      // acquire takes the SQL and its argument count (0 here) and hands back a pooled query
      // object, which must be released afterwards; the finally block does that.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // Room check that this blocking call is not made from inside a suspending transaction.
      this.database.assertNotSuspendingTransaction();
      // false asks DBUtil not to copy the cursor into memory first, and null passes no
      // cancellation signal.
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
         // Columns are found by name, so the column order of SELECT * does not matter, and a
         // column missing from the table throws here before any row is mapped.
         final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         final int _cursorIndexOfPhoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneName");
         final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
         final int _cursorIndexOfIsAllContain = CursorUtil.getColumnIndexOrThrow(_cursor, "isAllContain");
         final int _cursorIndexOfAppFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "appFrom");
         final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
         final int _cursorIndexOfContains = CursorUtil.getColumnIndexOrThrow(_cursor, "contains");
         final int _cursorIndexOfApps = CursorUtil.getColumnIndexOrThrow(_cursor, "apps");
         final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
         final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
         final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
         final int _cursorIndexOfDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "delay");
         final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleType");
         final int _cursorIndexOfEventClass = CursorUtil.getColumnIndexOrThrow(_cursor, "eventClass");
         final int _cursorIndexOfEventExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "eventExtra");
         // Pre-sized to the cursor's row count; an empty table gives an empty list, never null.
         final List<RuleConfig> _result = new ArrayList<RuleConfig>(_cursor.getCount());
         // Rows are appended in cursor order, so the list keeps the highest-id-first order from
         // the SQL.
         while(_cursor.moveToNext()) {
            final RuleConfig _item;
            _item = new RuleConfig();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPhoneName;
            _tmpPhoneName = _cursor.getString(_cursorIndexOfPhoneName);
            _item.setPhoneName(_tmpPhoneName);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            // Any non-zero stored value reads as true, not only 1.
            _tmpIsActive = _tmp != 0;
            _item.setActive(_tmpIsActive);
            final boolean _tmpIsAllContain;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsAllContain);
            _tmpIsAllContain = _tmp_1 != 0;
            _item.setAllContain(_tmpIsAllContain);
            final boolean _tmpAppFrom;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAppFrom);
            _tmpAppFrom = _tmp_2 != 0;
            _item.setAppFrom(_tmpAppFrom);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfContains);
            // Turns the stored JSON text, or NULL, back into the list that containBeanListToJson
            // wrote.
            _item.setContains(ListConverters.fromContainBeanJson(_tmp_3));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfApps);
            _item.setApps(ListConverters.fromAppInfoJson(_tmp_4));
            final int _tmpAction;
            _tmpAction = _cursor.getInt(_cursorIndexOfAction);
            _item.setAction(_tmpAction);
            final String _tmpExtra;
            _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
            _item.setExtra(_tmpExtra);
            final Integer _tmpEventType;
            // isNull is checked first because these fields are Integer objects, and getInt returns
            // a primitive that can never be null.
            if (_cursor.isNull(_cursorIndexOfEventType)) {
               _tmpEventType = null;
            } else {
               _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
            }
            _item.setEventType(_tmpEventType);
            final Integer _tmpDelay;
            if (_cursor.isNull(_cursorIndexOfDelay)) {
               _tmpDelay = null;
            } else {
               _tmpDelay = _cursor.getInt(_cursorIndexOfDelay);
            }
            _item.setDelay(_tmpDelay);
            final Integer _tmpRuleType;
            if (_cursor.isNull(_cursorIndexOfRuleType)) {
               _tmpRuleType = null;
            } else {
               _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            }
            _item.setRuleType(_tmpRuleType);
            final String _tmpEventClass;
            _tmpEventClass = _cursor.getString(_cursorIndexOfEventClass);
            _item.setEventClass(_tmpEventClass);
            final String _tmpEventExtra;
            _tmpEventExtra = _cursor.getString(_cursorIndexOfEventExtra);
            _item.setEventExtra(_tmpEventExtra);
            _result.add(_item);
         }
         return _result;
      } finally {
         // The cursor is closed and the pooled query released even when mapping a row throws.
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public List<RuleConfig> getRulesByAction(int action) {
      // Only active rules (isActive stored as 1) with the given action are returned, highest id
      // first; an inactive rule is skipped even when its action matches.
      final String _sql = "SELECT * FROM RuleConfig where isActive == 1 and `action`  = ? order by id desc";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      // The action fills position 1, matching the single ? in the SQL and the argument count of 1
      // passed to acquire.
      _statement.bindLong(_argIndex, action);
      this.database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
         // Row mapping below is the same as in getAllRules; any change to a column must be
         // repeated in all four list queries and in getTopRuleForAction.
         final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         final int _cursorIndexOfPhoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneName");
         final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
         final int _cursorIndexOfIsAllContain = CursorUtil.getColumnIndexOrThrow(_cursor, "isAllContain");
         final int _cursorIndexOfAppFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "appFrom");
         final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
         final int _cursorIndexOfContains = CursorUtil.getColumnIndexOrThrow(_cursor, "contains");
         final int _cursorIndexOfApps = CursorUtil.getColumnIndexOrThrow(_cursor, "apps");
         final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
         final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
         final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
         final int _cursorIndexOfDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "delay");
         final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleType");
         final int _cursorIndexOfEventClass = CursorUtil.getColumnIndexOrThrow(_cursor, "eventClass");
         final int _cursorIndexOfEventExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "eventExtra");
         final List<RuleConfig> _result = new ArrayList<RuleConfig>(_cursor.getCount());
         while(_cursor.moveToNext()) {
            final RuleConfig _item;
            _item = new RuleConfig();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPhoneName;
            _tmpPhoneName = _cursor.getString(_cursorIndexOfPhoneName);
            _item.setPhoneName(_tmpPhoneName);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            _item.setActive(_tmpIsActive);
            final boolean _tmpIsAllContain;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsAllContain);
            _tmpIsAllContain = _tmp_1 != 0;
            _item.setAllContain(_tmpIsAllContain);
            final boolean _tmpAppFrom;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAppFrom);
            _tmpAppFrom = _tmp_2 != 0;
            _item.setAppFrom(_tmpAppFrom);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfContains);
            _item.setContains(ListConverters.fromContainBeanJson(_tmp_3));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfApps);
            _item.setApps(ListConverters.fromAppInfoJson(_tmp_4));
            final int _tmpAction;
            _tmpAction = _cursor.getInt(_cursorIndexOfAction);
            _item.setAction(_tmpAction);
            final String _tmpExtra;
            _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
            _item.setExtra(_tmpExtra);
            final Integer _tmpEventType;
            if (_cursor.isNull(_cursorIndexOfEventType)) {
               _tmpEventType = null;
            } else {
               _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
            }
            _item.setEventType(_tmpEventType);
            final Integer _tmpDelay;
            if (_cursor.isNull(_cursorIndexOfDelay)) {
               _tmpDelay = null;
            } else {
               _tmpDelay = _cursor.getInt(_cursorIndexOfDelay);
            }
            _item.setDelay(_tmpDelay);
            final Integer _tmpRuleType;
            if (_cursor.isNull(_cursorIndexOfRuleType)) {
               _tmpRuleType = null;
            } else {
               _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            }
            _item.setRuleType(_tmpRuleType);
            final String _tmpEventClass;
            _tmpEventClass = _cursor.getString(_cursorIndexOfEventClass);
            _item.setEventClass(_tmpEventClass);
            final String _tmpEventExtra;
            _tmpEventExtra = _cursor.getString(_cursorIndexOfEventExtra);
            _item.setEventExtra(_tmpEventExtra);
            _result.add(_item);
         }
         return _result;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public List<RuleConfig> getRulesByType(int ruleType) {
      // ruleType = ? never matches a NULL ruleType. For example, getRulesByType(0) returns active
      // rows whose ruleType is 0 but leaves out active rows with ruleType NULL, while
      // getActiveRules returns both.
      final String _sql = "SELECT * FROM RuleConfig where isActive == 1 and ruleType = ? order by id desc";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      // ruleType is bound as a long at the only placeholder, position 1.
      _statement.bindLong(_argIndex, ruleType);
      this.database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
         // Same by-name column lookup as the other queries, so this method fails on a missing
         // column just as they do.
         final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         final int _cursorIndexOfPhoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneName");
         final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
         final int _cursorIndexOfIsAllContain = CursorUtil.getColumnIndexOrThrow(_cursor, "isAllContain");
         final int _cursorIndexOfAppFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "appFrom");
         final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
         final int _cursorIndexOfContains = CursorUtil.getColumnIndexOrThrow(_cursor, "contains");
         final int _cursorIndexOfApps = CursorUtil.getColumnIndexOrThrow(_cursor, "apps");
         final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
         final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
         final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
         final int _cursorIndexOfDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "delay");
         final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleType");
         final int _cursorIndexOfEventClass = CursorUtil.getColumnIndexOrThrow(_cursor, "eventClass");
         final int _cursorIndexOfEventExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "eventExtra");
         final List<RuleConfig> _result = new ArrayList<RuleConfig>(_cursor.getCount());
         while(_cursor.moveToNext()) {
            final RuleConfig _item;
            _item = new RuleConfig();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPhoneName;
            _tmpPhoneName = _cursor.getString(_cursorIndexOfPhoneName);
            _item.setPhoneName(_tmpPhoneName);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            _item.setActive(_tmpIsActive);
            final boolean _tmpIsAllContain;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsAllContain);
            _tmpIsAllContain = _tmp_1 != 0;
            _item.setAllContain(_tmpIsAllContain);
            final boolean _tmpAppFrom;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAppFrom);
            _tmpAppFrom = _tmp_2 != 0;
            _item.setAppFrom(_tmpAppFrom);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfContains);
            _item.setContains(ListConverters.fromContainBeanJson(_tmp_3));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfApps);
            _item.setApps(ListConverters.fromAppInfoJson(_tmp_4));
            final int _tmpAction;
            _tmpAction = _cursor.getInt(_cursorIndexOfAction);
            _item.setAction(_tmpAction);
            final String _tmpExtra;
            _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
            _item.setExtra(_tmpExtra);
            final Integer _tmpEventType;
            if (_cursor.isNull(_cursorIndexOfEventType)) {
               _tmpEventType = null;
            } else {
               _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
            }
            _item.setEventType(_tmpEventType);
            final Integer _tmpDelay;
            if (_cursor.isNull(_cursorIndexOfDelay)) {
               _tmpDelay = null;
            } else {
               _tmpDelay = _cursor.getInt(_cursorIndexOfDelay);
            }
            _item.setDelay(_tmpDelay);
            final Integer _tmpRuleType;
            if (_cursor.isNull(_cursorIndexOfRuleType)) {
               _tmpRuleType = null;
            } else {
               _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            }
            _item.setRuleType(_tmpRuleType);
            final String _tmpEventClass;
            _tmpEventClass = _cursor.getString(_cursorIndexOfEventClass);
            _item.setEventClass(_tmpEventClass);
            final String _tmpEventExtra;
            _tmpEventExtra = _cursor.getString(_cursorIndexOfEventExtra);
            _item.setEventExtra(_tmpEventExtra);
            _result.add(_item);
         }
         return _result;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public List<RuleConfig> getActiveRules() {
      // Treats a NULL ruleType the same as 0. An active rule inserted with ruleType null appears
      // here but not in getRulesByType(0).
      final String _sql = "SELECT * FROM RuleConfig where isActive == 1 and ( ruleType ==0 or ruleType is null )  order by id desc";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
         // Mapping matches the other list queries, so ruleType comes back as 0 or null exactly as
         // stored, without folding null into 0.
         final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         final int _cursorIndexOfPhoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneName");
         final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
         final int _cursorIndexOfIsAllContain = CursorUtil.getColumnIndexOrThrow(_cursor, "isAllContain");
         final int _cursorIndexOfAppFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "appFrom");
         final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
         final int _cursorIndexOfContains = CursorUtil.getColumnIndexOrThrow(_cursor, "contains");
         final int _cursorIndexOfApps = CursorUtil.getColumnIndexOrThrow(_cursor, "apps");
         final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
         final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
         final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
         final int _cursorIndexOfDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "delay");
         final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleType");
         final int _cursorIndexOfEventClass = CursorUtil.getColumnIndexOrThrow(_cursor, "eventClass");
         final int _cursorIndexOfEventExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "eventExtra");
         final List<RuleConfig> _result = new ArrayList<RuleConfig>(_cursor.getCount());
         while(_cursor.moveToNext()) {
            final RuleConfig _item;
            _item = new RuleConfig();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPhoneName;
            _tmpPhoneName = _cursor.getString(_cursorIndexOfPhoneName);
            _item.setPhoneName(_tmpPhoneName);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            _item.setActive(_tmpIsActive);
            final boolean _tmpIsAllContain;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsAllContain);
            _tmpIsAllContain = _tmp_1 != 0;
            _item.setAllContain(_tmpIsAllContain);
            final boolean _tmpAppFrom;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAppFrom);
            _tmpAppFrom = _tmp_2 != 0;
            _item.setAppFrom(_tmpAppFrom);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfContains);
            _item.setContains(ListConverters.fromContainBeanJson(_tmp_3));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfApps);
            _item.setApps(ListConverters.fromAppInfoJson(_tmp_4));
            final int _tmpAction;
            _tmpAction = _cursor.getInt(_cursorIndexOfAction);
            _item.setAction(_tmpAction);
            final String _tmpExtra;
            _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
            _item.setExtra(_tmpExtra);
            final Integer _tmpEventType;
            if (_cursor.isNull(_cursorIndexOfEventType)) {
               _tmpEventType = null;
            } else {
               _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
            }
            _item.setEventType(_tmpEventType);
            final Integer _tmpDelay;
            if (_cursor.isNull(_cursorIndexOfDelay)) {
               _tmpDelay = null;
            } else {
               _tmpDelay = _cursor.getInt(_cursorIndexOfDelay);
            }
            _item.setDelay(_tmpDelay);
            final Integer _tmpRuleType;
            if (_cursor.isNull(_cursorIndexOfRuleType)) {
               _tmpRuleType = null;
            } else {
               _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            }
            _item.setRuleType(_tmpRuleType);
            final String _tmpEventClass;
            _tmpEventClass = _cursor.getString(_cursorIndexOfEventClass);
            _item.setEventClass(_tmpEventClass);
            final String _tmpEventExtra;
            _tmpEventExtra = _cursor.getString(_cursorIndexOfEventExtra);
            _item.setEventExtra(_tmpEventExtra);
            _result.add(_item);
         }
         return _result;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   /**
    * Inserts the whole list in one transaction. If any row fails, for example on an existing id
    * under OR ABORT, the exception skips setTransactionSuccessful, so the rows already inserted by
    * this call are rolled back. An empty list commits a transaction that changes nothing.
    */
   @Override
   public void insertRules(List<RuleConfig> entities) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();
      try {
         this.insertAdapter.insert(entities);
         // Reached only when insert returns normally; it marks the transaction for commit.
         this.database.setTransactionSuccessful();
      } finally {
         // endTransaction runs in finally, so the transaction is always closed, committing if it
         // was marked successful and rolling back otherwise.
         this.database.endTransaction();
      }
   }

   /**
    * Single-row form of insertRules; a duplicate id throws out of insert and nothing from this
    * call is committed.
    */
   @Override
   public void insertRule(RuleConfig rule) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();
      try {
         this.insertAdapter.insert(rule);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }
   }

   /**
    * Deletes each listed rule by id in one transaction. The count returned by handleMultiple is
    * dropped, so ids that match no row go unnoticed.
    */
   @Override
   public void deleteRules(List<RuleConfig> list) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();
      try {
         this.deleteAdapter.handleMultiple(list);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }
   }

   /**
    * Varargs form of deleteRules; called with no arguments it opens and commits an empty
    * transaction.
    */
   @Override
   public void deleteRule(RuleConfig... rule) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();
      try {
         this.deleteAdapter.handleMultiple(rule);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }
   }

   @Override
   public RuleConfig getTopRuleForAction() {
      // Looks only at action 10, does not check isActive, and keeps the highest id. For example,
      // rows with ids 3 and 7 both at action 10 return the row with id 7, even if it is inactive.
      final String _sql = "SELECT * FROM RuleConfig where `action` == 10  order by id desc limit 1";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
         final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         final int _cursorIndexOfPhoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneName");
         final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
         final int _cursorIndexOfIsAllContain = CursorUtil.getColumnIndexOrThrow(_cursor, "isAllContain");
         final int _cursorIndexOfAppFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "appFrom");
         final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
         final int _cursorIndexOfContains = CursorUtil.getColumnIndexOrThrow(_cursor, "contains");
         final int _cursorIndexOfApps = CursorUtil.getColumnIndexOrThrow(_cursor, "apps");
         final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
         final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "extra");
         final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
         final int _cursorIndexOfDelay = CursorUtil.getColumnIndexOrThrow(_cursor, "delay");
         final int _cursorIndexOfRuleType = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleType");
         final int _cursorIndexOfEventClass = CursorUtil.getColumnIndexOrThrow(_cursor, "eventClass");
         final int _cursorIndexOfEventExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "eventExtra");
         final RuleConfig _result;
         // An empty result fails moveToFirst and the method returns null, so callers must handle a
         // missing rule.
         if(_cursor.moveToFirst()) {
            _result = new RuleConfig();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpPhoneName;
            _tmpPhoneName = _cursor.getString(_cursorIndexOfPhoneName);
            _result.setPhoneName(_tmpPhoneName);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            _result.setActive(_tmpIsActive);
            final boolean _tmpIsAllContain;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsAllContain);
            _tmpIsAllContain = _tmp_1 != 0;
            _result.setAllContain(_tmpIsAllContain);
            final boolean _tmpAppFrom;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfAppFrom);
            _tmpAppFrom = _tmp_2 != 0;
            _result.setAppFrom(_tmpAppFrom);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _result.setContent(_tmpContent);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfContains);
            _result.setContains(ListConverters.fromContainBeanJson(_tmp_3));
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfApps);
            _result.setApps(ListConverters.fromAppInfoJson(_tmp_4));
            final int _tmpAction;
            _tmpAction = _cursor.getInt(_cursorIndexOfAction);
            _result.setAction(_tmpAction);
            final String _tmpExtra;
            _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
            _result.setExtra(_tmpExtra);
            final Integer _tmpEventType;
            if (_cursor.isNull(_cursorIndexOfEventType)) {
               _tmpEventType = null;
            } else {
               _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
            }
            _result.setEventType(_tmpEventType);
            final Integer _tmpDelay;
            if (_cursor.isNull(_cursorIndexOfDelay)) {
               _tmpDelay = null;
            } else {
               _tmpDelay = _cursor.getInt(_cursorIndexOfDelay);
            }
            _result.setDelay(_tmpDelay);
            final Integer _tmpRuleType;
            if (_cursor.isNull(_cursorIndexOfRuleType)) {
               _tmpRuleType = null;
            } else {
               _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            }
            _result.setRuleType(_tmpRuleType);
            final String _tmpEventClass;
            _tmpEventClass = _cursor.getString(_cursorIndexOfEventClass);
            _result.setEventClass(_tmpEventClass);
            final String _tmpEventExtra;
            _tmpEventExtra = _cursor.getString(_cursorIndexOfEventExtra);
            _result.setEventExtra(_tmpEventExtra);
         } else {
            _result = null;
         }
         return _result;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   @Override
   public int countRules() {
      // count(1) gives one row even on an empty table, where its value is 0.
      final String _sql = "SELECT count(1) FROM RuleConfig";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.database.assertNotSuspendingTransaction();
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
         final int _result;
         if(_cursor.moveToFirst()) {
            // Column 0 is the only column, the count itself.
            _result = _cursor.getInt(0);
         } else {
            // Only reached if the cursor has no row at all; the method then reports 0 rather than
            // throwing.
            _result = 0;
         }
         return _result;
      } finally {
         _cursor.close();
         _statement.release();
      }
   }

   /**
    * Updates the row matching the entity's id inside a transaction. The affected-row count from
    * handle is dropped, so an entity whose id is not in the table changes nothing and reports
    * nothing.
    */
   @Override
   public void updateRule(RuleConfig entity) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();
      try {
         this.updateAdapter.handle(entity);
         this.database.setTransactionSuccessful();
      } finally {
         // Closes the transaction in every case, committing only when handle returned normally.
         this.database.endTransaction();
      }
   }
}
