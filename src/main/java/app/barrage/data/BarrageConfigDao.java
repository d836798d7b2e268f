/*
 * A Room data-access interface for the BarrageConfig table. Room generates the implementation, and
 * these blocking calls must run off the main thread unless the database allows main-thread
 * queries.
 */
package app.barrage.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.velrimex.barrage.bean.BarrageConfig;

import java.util.List;

@Dao
public interface BarrageConfigDao {
    @Insert
    void insertConfig(BarrageConfig config);

    /**
     * Room matches each given config to a row by primary key, and configs with no matching row are
     * skipped.
     */
    @Delete
    void deleteConfigs(BarrageConfig... configs);

    @Update
    void updateConfig(BarrageConfig config);

    @Query("SELECT count(1) FROM BarrageConfig")
    int countConfigs();

    /**
     * Rows come back with the highest id first.
     */
    @Query("SELECT * FROM BarrageConfig order by id desc")
    List<BarrageConfig> getAllConfigs();
}
