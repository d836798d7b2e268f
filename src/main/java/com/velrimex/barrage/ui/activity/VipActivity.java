/*
 * Shows membership plans with prices fetched from the server and opens the purchase link of the
 * chosen plan. onCreate loads the pay info, and on success it is cached in payInfo and written
 * into the price views. Tapping a card highlights it and records its plan in selectedPeriod. The
 * buy button uses both values: it reloads the info if it is still missing, otherwise it opens the
 * matching URL.
 */
package com.velrimex.barrage.ui.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.card.MaterialCardView;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.AppPayInfo;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.ObservableSubscribeProxy;

import accessibility.BarrageHelper;
import accessibility.ToastUtil;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;

import http.ApiClient;

import rx.RxTransformers;

import java.util.HashMap;
import java.util.Map;

public class VipActivity extends AppCompatActivity {

    private AppPayInfo payInfo;
    /**
     * 1 is month, 2 is year and 3 is the max price labelled permanent. It starts at 3, so buying
     * without tapping a card picks that plan.
     */
    private int selectedPeriod = 3;

    @BindView(R.id.cv_max)
    MaterialCardView cv_max;
    @BindView(R.id.cv_year)
    MaterialCardView cv_year;
    @BindView(R.id.cv_month)
    MaterialCardView cv_month;

    @BindView(R.id.tv_max)
    TextView tv_max;
    @BindView(R.id.tv_month)
    TextView tv_month;
    @BindView(R.id.tv_year)
    TextView tv_year;
    @BindView(R.id.tv_original)
    TextView tv_original;
    @BindView(R.id.tv_content)
    TextView tv_content;

    private void loadPayInfo() {
        Map map = new HashMap<>();
        // The app code, sent as the only request parameter.
        map.put("code", "barrage");
        ((ObservableSubscribeProxy) ApiClient.create(ApiService.class).getAppPayInfo(map)
                .compose(RxTransformers.applySchedulers(null))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))).subscribe(new BaseDataObserver<AppPayInfo>() {
            // Server or network errors are shown as a long toast. payInfo stays null, so the next
            // buy tap retries the request.
            @Override
            protected void onFailure(String errorMsg) {
                ToastUtil.showLongNoCheck(errorMsg);
            }

            @Override
            protected void onSuccess(AppPayInfo appPayInfo) {
                // A successful call with no body is treated like a failure and leaves payInfo
                // unset.
                if (appPayInfo != null) {
                    payInfo = appPayInfo;
                    showPrices();
                } else {
                    ToastUtil.showLongNoCheck("未查询到商品购买信息！");
                }
            }
        });
    }

    private void showPrices() {
        tv_max.setText("¥" + payInfo.getMaxPrice() + " / 永久");
        tv_year.setText("¥" + payInfo.getYearPrice() + " / 年");
        tv_month.setText("¥" + payInfo.getMonthPrice() + " / 月");
        // Shows a reference price equal to the max price divided by 0.3, cut down to an int. For
        // example, a max price of 50 gives 166.67, shown as 166.
        tv_original.setText("原价:" + (int) (payInfo.getMaxPrice() / 0.3));
        tv_content.setText(payInfo.getPayContent());
    }

    @OnClick(R.id.iv_close)
    public void clickClose() {
        finish();
    }

    @OnClick(R.id.btn_buy)
    public void clickBuy() {
        // Without loaded prices there is no URL to open, so the tap requests the info again. The
        // user must tap once more after it arrives.
        if (payInfo == null) {
            loadPayInfo();
        } else {
            switch (selectedPeriod) {
                case 1: {
                    BarrageHelper.openUrl(payInfo.getMonthUrl());
                    break;
                }
                case 2: {
                    BarrageHelper.openUrl(payInfo.getYearUrl());
                    break;
                }
                case 3: {
                    BarrageHelper.openUrl(payInfo.getMaxUrl());
                    break;
                }
                default: {
                    ToastUtil.showLongText("请选择您要购买的会员时长！");
                }
            }
        }
    }

    @OnClick({R.id.cv_max, R.id.cv_year, R.id.cv_month})
    public void clickCard(View view) {
        // Clears every card's stroke (colour 0 is fully transparent) before highlighting the
        // tapped card, so only one card looks selected.
        cv_max.setStrokeColor(0);
        cv_month.setStrokeColor(0);
        cv_year.setStrokeColor(0);
        cv_max.postInvalidate();
        cv_year.postInvalidate();
        cv_month.postInvalidate();
        switch (view.getId()) {
            case R.id.cv_max: {
                // All three cases use the same highlight colour. The period number set here is
                // what clickBuy reads.
                cv_max.setStrokeColor(0xFFF8E2B1);
                cv_max.postInvalidate();
                selectedPeriod = 3;
                break;
            }
            case R.id.cv_month: {
                cv_month.setStrokeColor(0xFFF8E2B1);
                selectedPeriod = 1;
                break;
            }
            case R.id.cv_year: {
                cv_year.setStrokeColor(0xFFF8E2B1);
                selectedPeriod = 2;
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black).statusBarColor(R.color.color_f6f6f6).navigationBarColor(R.color.color_f6f6f6).statusBarDarkFont(true, 0.5f).fitsSystemWindows(true).init();
        setContentView(R.layout.activity_vip);
        ButterKnife.bind(this);
        // Draws the original price with a line through it.
        tv_original.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // Runs every time the screen opens. If this call fails, clickBuy retries it.
        loadPayInfo();
    }
}
