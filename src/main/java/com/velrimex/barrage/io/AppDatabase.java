/*
 * Declares the Room database over the BarrageConfig and RuleConfig tables at schema version 5,
 * with one DAO accessor per table. ListConverters is registered so that the List fields of
 * RuleConfig can be stored as text.
 */
package com.velrimex.barrage.io;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.RuleConfig;

import app.barrage.data.BarrageConfigDao;
import app.barrage.data.RuleConfigDao;

@Database(entities = {BarrageConfig.class, RuleConfig.class}, version = 5, exportSchema = true)
@TypeConverters(ListConverters.class)
public abstract class AppDatabase extends RoomDatabase {
    public abstract BarrageConfigDao barrageDao();

    public abstract RuleConfigDao ruleDao();
}
