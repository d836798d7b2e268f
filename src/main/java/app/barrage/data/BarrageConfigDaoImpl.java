/*
 * Stores and loads BarrageConfig rows in a Room database through hand-written SQL and column
 * binding. The constructor builds three statement adapters over one shared RoomDatabase: insert,
 * delete by id, and full-row update. insertConfig, deleteConfigs and updateConfig each run one
 * adapter call inside its own transaction, while countConfigs and getAllConfigs run pooled read
 * queries and turn cursor rows back into objects. The 23 columns appear in the same order in the
 * INSERT and UPDATE SQL, in the bind indexes of both adapters, and by name in getAllConfigs, so
 * adding or renaming a field means changing all of these together.
 */
package app.barrage.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velrimex.barrage.bean.BarrageConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods block the calling thread until the database work finishes, and each one first
 * asserts that it is not running inside a suspending Room transaction.
 */
public final class BarrageConfigDaoImpl implements BarrageConfigDao {
    /**
     * Deletes by primary key alone; every other field of the passed object is ignored.
     */
    private final EntityDeletionOrUpdateAdapter<BarrageConfig> __deletionAdapterOfBarrageConfig;
    /**
     * Writes one new row per call; see the SQL below for how an id of 0 is handled.
     */
    private final EntityInsertionAdapter<BarrageConfig> __insertionAdapterOfBarrageConfig;
    /**
     * Overwrites all 23 columns of the row whose id matches the object's id.
     */
    private final EntityDeletionOrUpdateAdapter<BarrageConfig> __updateAdapterOfBarrageConfig;
    /**
     * Database that the adapters compile their statements against and that opens the transactions
     * below.
     */
    private final RoomDatabase __db;

    public BarrageConfigDaoImpl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfBarrageConfig = new EntityInsertionAdapter<BarrageConfig>(roomDatabase) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite pick the key itself;
                // e.g. a fresh config whose id is 0 gets the next free id, while one with id 7 is
                // stored as 7, and under OR ABORT a second insert of id 7 fails with a constraint
                // error instead of replacing the row.
                return "INSERT OR ABORT INTO `BarrageConfig` (`id`,`name`,`bubblePath`,`isJump`,`alpha`,`color`,`textSize`,`composeType`,`leftPadding`,`rightPadding`,`topPadding`,`bottomPadding`,`styleType`,`bgColor`,`direction`,`iconScale`,`iconPadding`,`iconColor`,`duration`,`randomPos`,`strokeStyle`,`strokeWidth`,`textStyle`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, BarrageConfig barrageConfig) {
                // Index 1 feeds the nullif placeholder, so a zero id here is what asks for a
                // generated key; indexes 2–23 follow the column list order exactly.
                supportSQLiteStatement.bindLong(1, barrageConfig.getId());
                // A null name is stored as SQL NULL through bindNull instead of being passed to
                // bindString; bubblePath below is handled the same way.
                if (barrageConfig.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, barrageConfig.getName());
                }
                if (barrageConfig.getBubblePath() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, barrageConfig.getBubblePath());
                }
                // The boolean is stored as 1 or 0, and getAllConfigs reads any nonzero value back
                // as true.
                supportSQLiteStatement.bindLong(4, barrageConfig.isJump() ? 1L : 0L);
                // Indexes 5–12 come from non-nullable getters, so they are always bound as numbers
                // and never as NULL.
                supportSQLiteStatement.bindLong(5, barrageConfig.getAlpha());
                supportSQLiteStatement.bindLong(6, barrageConfig.getColor());
                supportSQLiteStatement.bindLong(7, barrageConfig.getTextSize());
                supportSQLiteStatement.bindLong(8, barrageConfig.getComposeType());
                supportSQLiteStatement.bindLong(9, barrageConfig.getLeftPadding());
                supportSQLiteStatement.bindLong(10, barrageConfig.getRightPadding());
                supportSQLiteStatement.bindLong(11, barrageConfig.getTopPadding());
                supportSQLiteStatement.bindLong(12, barrageConfig.getBottomPadding());
                // From index 13 to 23 the values are nullable Integer objects: null is written as
                // SQL NULL and any other value is unboxed, so a missing setting stays distinct
                // from 0 when read back.
                if (barrageConfig.getStyleType() == null) {
                    supportSQLiteStatement.bindNull(13);
                } else {
                    supportSQLiteStatement.bindLong(13, barrageConfig.getStyleType().intValue());
                }
                if (barrageConfig.getBgColor() == null) {
                    supportSQLiteStatement.bindNull(14);
                } else {
                    supportSQLiteStatement.bindLong(14, barrageConfig.getBgColor().intValue());
                }
                if (barrageConfig.getDirection() == null) {
                    supportSQLiteStatement.bindNull(15);
                } else {
                    supportSQLiteStatement.bindLong(15, barrageConfig.getDirection().intValue());
                }
                if (barrageConfig.getIconScale() == null) {
                    supportSQLiteStatement.bindNull(16);
                } else {
                    supportSQLiteStatement.bindLong(16, barrageConfig.getIconScale().intValue());
                }
                if (barrageConfig.getIconPadding() == null) {
                    supportSQLiteStatement.bindNull(17);
                } else {
                    supportSQLiteStatement.bindLong(17, barrageConfig.getIconPadding().intValue());
                }
                if (barrageConfig.getIconColor() == null) {
                    supportSQLiteStatement.bindNull(18);
                } else {
                    supportSQLiteStatement.bindLong(18, barrageConfig.getIconColor().intValue());
                }
                if (barrageConfig.getDuration() == null) {
                    supportSQLiteStatement.bindNull(19);
                } else {
                    supportSQLiteStatement.bindLong(19, barrageConfig.getDuration().intValue());
                }
                if (barrageConfig.getRandomPos() == null) {
                    supportSQLiteStatement.bindNull(20);
                } else {
                    supportSQLiteStatement.bindLong(20, barrageConfig.getRandomPos().intValue());
                }
                if (barrageConfig.getStrokeStyle() == null) {
                    supportSQLiteStatement.bindNull(21);
                } else {
                    supportSQLiteStatement.bindLong(21, barrageConfig.getStrokeStyle().intValue());
                }
                if (barrageConfig.getStrokeWidth() == null) {
                    supportSQLiteStatement.bindNull(22);
                } else {
                    supportSQLiteStatement.bindLong(22, barrageConfig.getStrokeWidth().intValue());
                }
                if (barrageConfig.getTextStyle() == null) {
                    supportSQLiteStatement.bindNull(23);
                } else {
                    supportSQLiteStatement.bindLong(23, barrageConfig.getTextStyle().intValue());
                }
            }
        };
        // Binding only the id means deleting a config with no matching row changes nothing and
        // raises no error.
        this.__deletionAdapterOfBarrageConfig = new EntityDeletionOrUpdateAdapter<BarrageConfig>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `BarrageConfig` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, BarrageConfig barrageConfig) {
                supportSQLiteStatement.bindLong(1, barrageConfig.getId());
            }
        };
        this.__updateAdapterOfBarrageConfig = new EntityDeletionOrUpdateAdapter<BarrageConfig>(roomDatabase) {
            @Override
            public String createQuery() {
                // id is set from the same getter it is matched against (index 1 and index 24), so
                // an update rewrites a row in place and never moves it to another key; if no row
                // has that id, nothing changes.
                return "UPDATE OR ABORT `BarrageConfig` SET `id` = ?,`name` = ?,`bubblePath` = ?,`isJump` = ?,`alpha` = ?,`color` = ?,`textSize` = ?,`composeType` = ?,`leftPadding` = ?,`rightPadding` = ?,`topPadding` = ?,`bottomPadding` = ?,`styleType` = ?,`bgColor` = ?,`direction` = ?,`iconScale` = ?,`iconPadding` = ?,`iconColor` = ?,`duration` = ?,`randomPos` = ?,`strokeStyle` = ?,`strokeWidth` = ?,`textStyle` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, BarrageConfig barrageConfig) {
                // Indexes 1–23 are bound exactly as in the insertion adapter, so any change to one
                // binding must be mirrored there.
                supportSQLiteStatement.bindLong(1, barrageConfig.getId());
                if (barrageConfig.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, barrageConfig.getName());
                }
                if (barrageConfig.getBubblePath() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, barrageConfig.getBubblePath());
                }
                supportSQLiteStatement.bindLong(4, barrageConfig.isJump() ? 1L : 0L);
                supportSQLiteStatement.bindLong(5, barrageConfig.getAlpha());
                supportSQLiteStatement.bindLong(6, barrageConfig.getColor());
                supportSQLiteStatement.bindLong(7, barrageConfig.getTextSize());
                supportSQLiteStatement.bindLong(8, barrageConfig.getComposeType());
                supportSQLiteStatement.bindLong(9, barrageConfig.getLeftPadding());
                supportSQLiteStatement.bindLong(10, barrageConfig.getRightPadding());
                supportSQLiteStatement.bindLong(11, barrageConfig.getTopPadding());
                supportSQLiteStatement.bindLong(12, barrageConfig.getBottomPadding());
                if (barrageConfig.getStyleType() == null) {
                    supportSQLiteStatement.bindNull(13);
                } else {
                    supportSQLiteStatement.bindLong(13, barrageConfig.getStyleType().intValue());
                }
                if (barrageConfig.getBgColor() == null) {
                    supportSQLiteStatement.bindNull(14);
                } else {
                    supportSQLiteStatement.bindLong(14, barrageConfig.getBgColor().intValue());
                }
                if (barrageConfig.getDirection() == null) {
                    supportSQLiteStatement.bindNull(15);
                } else {
                    supportSQLiteStatement.bindLong(15, barrageConfig.getDirection().intValue());
                }
                if (barrageConfig.getIconScale() == null) {
                    supportSQLiteStatement.bindNull(16);
                } else {
                    supportSQLiteStatement.bindLong(16, barrageConfig.getIconScale().intValue());
                }
                if (barrageConfig.getIconPadding() == null) {
                    supportSQLiteStatement.bindNull(17);
                } else {
                    supportSQLiteStatement.bindLong(17, barrageConfig.getIconPadding().intValue());
                }
                if (barrageConfig.getIconColor() == null) {
                    supportSQLiteStatement.bindNull(18);
                } else {
                    supportSQLiteStatement.bindLong(18, barrageConfig.getIconColor().intValue());
                }
                if (barrageConfig.getDuration() == null) {
                    supportSQLiteStatement.bindNull(19);
                } else {
                    supportSQLiteStatement.bindLong(19, barrageConfig.getDuration().intValue());
                }
                if (barrageConfig.getRandomPos() == null) {
                    supportSQLiteStatement.bindNull(20);
                } else {
                    supportSQLiteStatement.bindLong(20, barrageConfig.getRandomPos().intValue());
                }
                if (barrageConfig.getStrokeStyle() == null) {
                    supportSQLiteStatement.bindNull(21);
                } else {
                    supportSQLiteStatement.bindLong(21, barrageConfig.getStrokeStyle().intValue());
                }
                if (barrageConfig.getStrokeWidth() == null) {
                    supportSQLiteStatement.bindNull(22);
                } else {
                    supportSQLiteStatement.bindLong(22, barrageConfig.getStrokeWidth().intValue());
                }
                if (barrageConfig.getTextStyle() == null) {
                    supportSQLiteStatement.bindNull(23);
                } else {
                    supportSQLiteStatement.bindLong(23, barrageConfig.getTextStyle().intValue());
                }
                // Index 24 fills the WHERE clause, the one placeholder the insert statement does
                // not have.
                supportSQLiteStatement.bindLong(24, barrageConfig.getId());
            }
        };
    }

    @Override
    public void insertConfig(BarrageConfig barrageConfig) {
        // Throws if this blocking call is made from inside a suspending Room transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfBarrageConfig.insert(barrageConfig);
            // Marks the transaction to commit; if insert throws, this line is skipped and
            // endTransaction rolls the insert back.
            this.__db.setTransactionSuccessful();
        } finally {
            // Runs on both paths so the transaction is always closed, either committed or rolled
            // back.
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteConfigs(BarrageConfig... barrageConfigArr) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Each config is deleted by its id inside the one transaction, so a failure part-way
            // rolls back the deletes already done; an empty array deletes nothing and still
            // commits.
            this.__deletionAdapterOfBarrageConfig.handleMultiple(barrageConfigArr);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateConfig(BarrageConfig barrageConfig) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Rewrites at most the one row whose id matches, under the same commit and rollback
            // rules as insertConfig.
            this.__updateAdapterOfBarrageConfig.handle(barrageConfig);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int countConfigs() {
        // The pooled query has no arguments; it is released in finally so it returns to Room's
        // pool even if the read throws.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT count(1) FROM BarrageConfig", 0);
        this.__db.assertNotSuspendingTransaction();
        // false means the cursor is used as returned rather than copied, and null passes no
        // cancellation signal.
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // count(1) yields exactly one row, so the 0 fallback only covers a cursor with no row;
            // an empty table already returns 0 from getInt itself.
            return query.moveToFirst() ? query.getInt(0) : 0;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public List<BarrageConfig> getAllConfigs() {
        // Rows come back highest id first, so with generated ids the newest config leads the list.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM BarrageConfig order by id desc", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // Each column position is resolved by name once, before the loop; a missing column
            // throws here rather than mid-loop.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "name");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "bubblePath");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "isJump");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "alpha");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "color");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "textSize");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "composeType");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "leftPadding");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "rightPadding");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "topPadding");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "bottomPadding");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "styleType");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "bgColor");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "direction");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "iconScale");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "iconPadding");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "iconColor");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "duration");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "randomPos");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "strokeStyle");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "strokeWidth");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "textStyle");
            // Presized to the row count so the list does not grow while rows are added.
            List<BarrageConfig> arrayList = new ArrayList<>(query.getCount());
            // moveToNext starts from before the first row, so the loop visits every row once and
            // an empty table yields an empty list, never null.
            while (query.moveToNext()) {
                BarrageConfig barrageConfig = new BarrageConfig();
                barrageConfig.setId(query.getInt(columnIndexOrThrow));
                // Strings are passed straight through, without the isNull check used for the
                // Integer columns below.
                barrageConfig.setName(query.getString(columnIndexOrThrow2));
                barrageConfig.setBubblePath(query.getString(columnIndexOrThrow3));
                barrageConfig.setJump(query.getInt(columnIndexOrThrow4) != 0);
                // These eight int fields are read with getInt and no isNull check, mirroring their
                // non-nullable binding at indexes 5–12.
                barrageConfig.setAlpha(query.getInt(columnIndexOrThrow5));
                barrageConfig.setColor(query.getInt(columnIndexOrThrow6));
                barrageConfig.setTextSize(query.getInt(columnIndexOrThrow7));
                barrageConfig.setComposeType(query.getInt(columnIndexOrThrow8));
                barrageConfig.setLeftPadding(query.getInt(columnIndexOrThrow9));
                barrageConfig.setRightPadding(query.getInt(columnIndexOrThrow10));
                barrageConfig.setTopPadding(query.getInt(columnIndexOrThrow11));
                barrageConfig.setBottomPadding(query.getInt(columnIndexOrThrow12));
                // isNull is checked before getInt so a NULL column is restored as null rather than
                // a number; e.g. a config saved with no styleType reads back with styleType null,
                // just as the adapters wrote it.
                barrageConfig.setStyleType(query.isNull(columnIndexOrThrow13) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow13)));
                barrageConfig.setBgColor(query.isNull(columnIndexOrThrow14) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow14)));
                barrageConfig.setDirection(query.isNull(columnIndexOrThrow15) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow15)));
                barrageConfig.setIconScale(query.isNull(columnIndexOrThrow16) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow16)));
                barrageConfig.setIconPadding(query.isNull(columnIndexOrThrow17) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow17)));
                barrageConfig.setIconColor(query.isNull(columnIndexOrThrow18) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow18)));
                barrageConfig.setDuration(query.isNull(columnIndexOrThrow19) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow19)));
                barrageConfig.setRandomPos(query.isNull(columnIndexOrThrow20) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow20)));
                barrageConfig.setStrokeStyle(query.isNull(columnIndexOrThrow21) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow21)));
                barrageConfig.setStrokeWidth(query.isNull(columnIndexOrThrow22) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow22)));
                barrageConfig.setTextStyle(query.isNull(columnIndexOrThrow23) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow23)));
                arrayList.add(barrageConfig);
            }
            return arrayList;
        } finally {
            // The cursor is closed and the query released even when mapping a row throws.
            query.close();
            acquire.release();
        }
    }
}
