/*
 * Declares the Room queries for the RuleConfig table: entity-based inserts, updates and deletes,
 * plus list reads that all return the highest id first.
 */
package app.barrage.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.velrimex.barrage.bean.RuleConfig;

import java.util.List;

@Dao
public interface RuleConfigDao {
    /**
     * Room's default conflict strategy is ABORT, so inserting an id that already exists throws.
     */
    @Insert
    void insertRule(RuleConfig rule);

    @Insert
    void insertRules(List<RuleConfig> rules);

    @Update
    void updateRule(RuleConfig rule);

    @Delete
    void deleteRule(RuleConfig... rules);

    @Delete
    void deleteRules(List<RuleConfig> rules);

    /**
     * A rule counts as default-typed when ruleType is 0 or NULL, and only active rules (isActive
     * 1) are returned.
     */
    @Query("SELECT * FROM RuleConfig where isActive == 1 and ( ruleType ==0 or ruleType is null )  order by id desc")
    List<RuleConfig> getActiveRules();

    @Query("SELECT * FROM RuleConfig where isActive == 1 and `action`  = :action order by id desc")
    List<RuleConfig> getRulesByAction(int action);

    /**
     * Ignores isActive and returns at most one rule, the one with the highest id whose action is
     * 10, or null when none exists.
     */
    @Query("SELECT * FROM RuleConfig where `action` == 10  order by id desc limit 1")
    RuleConfig getTopRuleForAction();

    @Query("SELECT * FROM RuleConfig where isActive == 1 and ruleType = :ruleType order by id desc")
    List<RuleConfig> getRulesByType(int ruleType);

    @Query("SELECT * FROM RuleConfig  order by id desc")
    List<RuleConfig> getAllRules();

    @Query("SELECT count(1) FROM RuleConfig")
    int countRules();
}
