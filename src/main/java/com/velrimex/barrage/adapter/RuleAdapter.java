/*
 * Binds stored RuleConfig rows as colored cards with an on/off switch. convert picks the card
 * color from the action code and captures it as the row's active color. It then wires the switch
 * and shows the name struck through and the card grey when the rule is inactive. Toggling the
 * switch updates the item, saves it through the rule DAO and restyles the row. It animates the
 * card between the active color and the inactive grey, then calls BarrageHelper.restoreServices.
 * All rows share one inactive grey read once from the app context.
 */
package com.velrimex.barrage.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SpanUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.RuleConfig;

import accessibility.BarrageHelper;

/**
 * 规则adapter
 */
public class RuleAdapter extends BaseQuickAdapter<RuleConfig, BaseViewHolder> implements LoadMoreModule {
    /**
     * This is resolved once per adapter instance from the application context, so it needs MyApp
     * to be created before any RuleAdapter.
     */
    private final int inactiveColor = ContextCompat.getColor(MyApp.getInstance(), R.color.gray_input);

    public RuleAdapter() {
        super(R.layout.item_rule_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, RuleConfig item) {
        // The row's root view must be a MaterialCardView for this cast to succeed.
        MaterialCardView cardView = (MaterialCardView) holder.itemView;
        new StringBuilder().append("rule ").append(JSON.toJSONString(item));

        // Actions 1 to 3 use literal ARGB colors and the rest use color resources. Actions 10, 14
        // and 15 share one color, and so do 13 and 16. Any code with no case, such as 6, 7 or 11,
        // gets rule_setting_default.
        switch (item.getAction()) {
            case 1:
                cardView.setCardBackgroundColor(0xFFFF9801);
                break;
            case 2:
                cardView.setCardBackgroundColor(0xFF09BB07);
                break;
            case 3:
                cardView.setCardBackgroundColor(0xFFFF5722);
                break;
            case 4:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_1));
                break;
            case 5:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_3));
                break;
            case 8:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_4));
                break;
            case 9:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_5));
                break;
            case 10:
            case 14:
            case 15:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_2));
                break;
            case 12:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_6));
                break;
            case 13:
            case 16:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_7));
                break;
            case 17:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_9));
                break;
            case 18:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_10));
                break;
            default:
                cardView.setCardBackgroundColor(ContextCompat.getColor(MyApp.getInstance(), R.color.rule_setting_default));
                break;
        }
        // 获取初始背景色
        int color = cardView.getCardBackgroundColor().getDefaultColor();
        // The old listener is removed before setChecked. Without that, binding a recycled holder
        // would fire the previous item's callback, which writes to the database and calls
        // restoreServices as if the user had toggled it.
        SwitchMaterial switchView = holder.getView(R.id.switch_view);
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(item.isActive());
        // The lambda captures this binding's item, holder and the active color read just before
        // the inactive grey is applied. A later toggle therefore animates to or from the action's
        // own color.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) ->
                onRuleToggled(item, holder, color, cardView, buttonView, isChecked));

        // The active branch uses plain setText, which replaces any strikethrough span left by a
        // recycled inactive row.
        if (item.isActive()) {
            holder.setText(R.id.rule_name_view, item.getContent());
            holder.setText(R.id.rule_state_view, "已激活");
        } else {
            SpanUtils.with(holder.getView(R.id.rule_name_view))
                    .append(item.getContent())
                    .setStrikethrough()
                    .create();
            holder.setText(R.id.rule_state_view, "已禁用");
            // This runs after the active color was captured. The card starts grey while `color`
            // still holds the action color to restore on re-activation.
            cardView.setCardBackgroundColor(inactiveColor);
        }
        // Action 10 rows hide both the switch and the state label, so they cannot be toggled from
        // the list.
        if (item.getAction() == 10) {
            holder.setVisible(R.id.switch_view, false);
            holder.setVisible(R.id.rule_state_view, false);
        } else {
            holder.setVisible(R.id.rule_state_view, true);
            holder.setVisible(R.id.switch_view, true);
        }
    }

    /**
     * The change is written to the item and saved before the UI updates, so the database already
     * holds the new state when restoreServices runs at the end. The row is restyled in place
     * without notifying the adapter.
     */
    private void onRuleToggled(RuleConfig item, BaseViewHolder holder, int color, MaterialCardView cardView, CompoundButton buttonView, boolean isChecked) {
        new StringBuilder().append("动作 ").append(item.getAction()).append(" isChecked ").append(isChecked);
        item.setActive(isChecked);
        MyApp.getDatabase().ruleDao().updateRule(item);
        if (isChecked) {
            holder.setText(R.id.rule_name_view, item.getContent());
            holder.setText(R.id.rule_state_view, "已激活");
            // Turning a rule on fades the card from grey to its action color. Turning it off fades
            // the other way.
            animateCardColor(inactiveColor, color, cardView);
        } else {
            SpanUtils.with(holder.getView(R.id.rule_name_view))
                    .append(item.getContent())
                    .setStrikethrough()
                    .create();
            holder.setText(R.id.rule_state_view, "已禁用");
            animateCardColor(color, inactiveColor, cardView);
        }
        BarrageHelper.restoreServices();
    }

    /**
     * ArgbEvaluator interpolates each of the alpha, red, green and blue channels separately
     * between the two colors, giving a smooth fade over 300 ms.
     */
    private void animateCardColor(int from, int to, MaterialCardView cardView) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.addUpdateListener(animation -> applyAnimatedColor(cardView, animation));
        animator.setDuration(300); // 动画时长
        animator.start();
    }

    private static void applyAnimatedColor(MaterialCardView cardView, ValueAnimator animation) {
        // ofObject with ArgbEvaluator yields boxed Integer values, which the cast unboxes to a
        // packed ARGB int.
        int animatedColor = (int) animation.getAnimatedValue();
        cardView.setCardBackgroundColor(animatedColor);
    }

}
