/*
 * Lets the user build a vibration pattern as a list of timed steps, play it on the device, and
 * hand it back as JSON. setupList fills the adapter from a JSON string in the launching intent.
 * The add, preset, reset and preview handlers all read and replace the adapter's data, which is
 * the only shared state. Saving turns the list back into timing and amplitude arrays, posts them
 * on the default EventBus and closes the screen. In the list, amplitude 256 marks the platform
 * default, and it becomes -1 whenever arrays are built.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gyf.immersionbar.ImmersionBar;
import com.velrimex.barrage.R;
import com.velrimex.barrage.adapter.VibrateAdapter;
import com.velrimex.barrage.bean.MsgEvent;
import com.velrimex.barrage.bean.VibrateBean;

import accessibility.ToastUtil;

import com.lxj.xpopup.XPopup;

import com.lxj.xpopup.interfaces.OnSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VibrateActivity extends AppCompatActivity {

    @BindView(R.id.rv_vibrate)
    RecyclerView rv_vibrate;
    @BindView(R.id.ll_preset)
    LinearLayoutCompat ll_preset;

    private VibrateAdapter adapter;
    /**
     * Built in setupList, so clickPreset relies on setupList having run first. It anchors the
     * preset menu at ll_preset and shows no dimmed background.
     */
    private XPopup.Builder presetPicker;

    private View createEmptyView() {
        // Inflated with no parent and given to the adapter in setupList as the view it shows while
        // the list is empty.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_empty_vb, null);
        ((AppCompatTextView) view.findViewById(R.id.tv_desc)).setText("请先添加一个震动事件");
        return view;
    }

    /**
     * Steps alternate off and on, and the first timing is the delay before the first buzz. Each
     * preset starts with a 0 ms silent step so it vibrates at once; here that is followed by one
     * 150 ms buzz at the default amplitude.
     */
    private List<VibrateBean> createShortPreset() {
        List<VibrateBean> list = new ArrayList<>();
        VibrateBean vb1 = new VibrateBean();
        vb1.setTime(0L);
        vb1.setAmplitudes(0);
        list.add(vb1);
        VibrateBean vb2 = new VibrateBean();
        vb2.setTime(150L);
        vb2.setAmplitudes(256);
        list.add(vb2);
        return list;
    }

    /**
     * Off 0, on 150, off 150, on 150: two 150 ms buzzes with a 150 ms gap, 450 ms in all.
     */
    private List<VibrateBean> createMediumPreset() {
        List<VibrateBean> list = new ArrayList<>();
        VibrateBean vb1 = new VibrateBean();
        vb1.setTime(0L);
        vb1.setAmplitudes(0);
        list.add(vb1);
        VibrateBean vb2 = new VibrateBean();
        vb2.setTime(150L);
        vb2.setAmplitudes(256);
        list.add(vb2);
        VibrateBean vb3 = new VibrateBean();
        vb3.setTime(150L);
        vb3.setAmplitudes(0);
        list.add(vb3);
        VibrateBean vb4 = new VibrateBean();
        vb4.setTime(150L);
        vb4.setAmplitudes(256);
        list.add(vb4);
        return list;
    }

    /**
     * Off 0, on 400, off 150, on 700: a 400 ms buzz, a pause, then a 700 ms buzz, 1250 ms in all.
     */
    private List<VibrateBean> createLongPreset() {
        List<VibrateBean> list = new ArrayList<>();
        VibrateBean vb1 = new VibrateBean();
        vb1.setTime(0L);
        vb1.setAmplitudes(0);
        list.add(vb1);
        VibrateBean vb2 = new VibrateBean();
        vb2.setTime(400L);
        vb2.setAmplitudes(256);
        list.add(vb2);
        VibrateBean vb3 = new VibrateBean();
        vb3.setTime(150L);
        vb3.setAmplitudes(0);
        list.add(vb3);
        VibrateBean vb4 = new VibrateBean();
        vb4.setTime(700L);
        vb4.setAmplitudes(256);
        list.add(vb4);
        return list;
    }

    /**
     * One 1000 ms buzz at amplitude 240, the only preset that sets an explicit level instead of
     * the default marker 256.
     */
    private List<VibrateBean> createSlowPreset() {
        List<VibrateBean> list = new ArrayList<>();
        VibrateBean vb1 = new VibrateBean();
        vb1.setTime(0L);
        vb1.setAmplitudes(0);
        list.add(vb1);
        VibrateBean vb2 = new VibrateBean();
        vb2.setTime(1000L);
        vb2.setAmplitudes(240);
        list.add(vb2);
        return list;
    }

    private void setupList() {
        presetPicker = new XPopup.Builder(this).atView(ll_preset).hasShadowBg(false);
        List<VibrateBean> list = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // Expects a JSON object holding timings and amplitudes arrays of equal, non-zero
                // length, the same shape onClickSave posts. Any other shape leaves the list empty.
                String vibrate = intent.getStringExtra("vibrate");
                if (!TextUtils.isEmpty(vibrate)) {
                    JSONObject jsonObject = JSON.parseObject(vibrate);
                    long[] timings = jsonObject.getObject("timings", long[].class);
                    int[] amplitudes = jsonObject.getObject("amplitudes", int[].class);
                    if (timings != null && amplitudes != null && timings.length > 0 && timings.length == amplitudes.length) {
                        for (int i = 0; i < amplitudes.length; i++) {
                            int vibrateValue = amplitudes[i];
                            VibrateBean vibrateBean = new VibrateBean();
                            vibrateBean.setTime(timings[i]);
                            // the list shows the system default amplitude (-1) as 256
                            vibrateBean.setAmplitudes(vibrateValue == -1 ? 256 : vibrateValue);
                            list.add(vibrateBean);
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed string is only logged, so the screen still opens, normally showing
                // the empty view.
                e.printStackTrace();
            }
        }
        adapter = new VibrateAdapter();
        adapter.setNewInstance(list);
        adapter.setEmptyView(createEmptyView());
        rv_vibrate.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_vibrate.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).flymeOSStatusBarFontColor(R.color.black).statusBarColor(R.color.white).statusBarDarkFont(true, 0.5f).navigationBarColor("#ffffffff").init();
        setContentView(R.layout.activity_vibrate);
        ButterKnife.bind(this);
        setupList();
    }

    public void clickAdd(View view) {
        // The adapter's own list is extended in place, and a copy is then handed back with
        // setNewInstance so the adapter receives a new list object.
        List<VibrateBean> list = adapter.getData();
        if (list == null) {
            list = new ArrayList<>();
        }
        // An empty list first gets a leading 200 ms silent step. The first tap therefore yields
        // [off 200, on 200] rather than a lone silent step.
        if (list.size() == 0) {
            VibrateBean vibrateBean = new VibrateBean();
            vibrateBean.setTime(200L);
            vibrateBean.setAmplitudes(list.size() % 2 == 0 ? 0 : 256);
            list.add(vibrateBean);
        }
        VibrateBean vibrateBean = new VibrateBean();
        vibrateBean.setTime(200L);
        // Even positions are silences (0) and odd positions are buzzes (256), matching the off/on
        // order of a waveform. For example, with 3 steps the new step lands at index 3 and
        // vibrates.
        vibrateBean.setAmplitudes(list.size() % 2 == 0 ? 0 : 256);
        list.add(vibrateBean);
        adapter.setNewInstance(new ArrayList<>(list));
    }

    public void clickPreset(View view) {
        String[] strings = {"预设一", "预设二", "预设三", "预设四"};
        presetPicker.asAttachList(strings, null, new OnSelectListener() {

            @Override
            public void onSelect(int index, String value) {
                // The index follows the order of the strings array. Each choice replaces the whole
                // list and plays it at once through clickPreview, called with no view.
                switch (index) {
                    case 0:
                        adapter.setList(createShortPreset());
                        clickPreview(null);
                        break;
                    case 1:
                        adapter.setList(createMediumPreset());
                        clickPreview(null);
                        break;
                    case 2:
                        adapter.setList(createLongPreset());
                        clickPreview(null);
                        break;
                    case 3:
                        adapter.setList(createSlowPreset());
                        clickPreview(null);
                        break;
                }
            }
        }).show();
    }

    public void clickPreview(View view) {
        List<VibrateBean> list = adapter.getData();
        if (list != null && list.size() > 0) {
            long[] timings = new long[list.size()];
            int[] amplitudes = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                VibrateBean vibrateBean = list.get(i);
                timings[i] = vibrateBean.getTime();
                int amplitude = vibrateBean.getAmplitudes();
                // Reverses the mapping in setupList: 256 becomes -1, the default amplitude
                // VibrationEffect accepts alongside levels 0 to 255.
                amplitudes[i] = amplitude == 256 ? -1 : amplitude;
            }
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
            } else {
                // Older APIs take only timings, read as alternating off and on durations starting
                // with off. Step amplitudes are ignored here, and a step's position alone decides
                // whether it vibrates.
                vibrator.vibrate(timings, -1);
            }
        } else {
            ToastUtil.showShort("请先添加震动！");
        }
    }

    public void clickReset(View view) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Stops a preview that is still playing before the pattern is cleared.
            vibrator.cancel();
        }
        if (adapter.getData() != null) {
            adapter.getData().clear();
        }
        adapter.setList(null);
    }

    @OnClick(R.id.bt_select)
    public void onClickSave() {
        List<VibrateBean> list = adapter.getData();
        if (list != null && list.size() > 0) {
            long[] timings = new long[list.size()];
            int[] amplitudes = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                VibrateBean vibrateBean = list.get(i);
                timings[i] = vibrateBean.getTime();
                int amplitude = vibrateBean.getAmplitudes();
                amplitudes[i] = amplitude == 256 ? -1 : amplitude;
            }
            // Builds the same JSON shape that setupList parses from the vibrate extra.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("timings", timings);
            jsonObject.put("amplitudes", amplitudes);
            // Posted with code 151 before finish, so subscribers get the pattern string as the
            // screen closes.
            EventBus.getDefault().post(new MsgEvent(151, jsonObject.toJSONString()));
            ToastUtil.showShort("保存成功！");
            finish();
        } else {
            ToastUtil.showShort("请先添加震动！");
        }
    }
}
