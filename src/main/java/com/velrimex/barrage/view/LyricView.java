/*
 * A text view that shows timed lyric lines one at a time on the main-thread handler. setLyrics
 * picks the line matching the time elapsed since a given start and posts the next one. showLine
 * then chains itself, each line posting the next after the gap between their start times, and it
 * clears the text 500 ms after the last line. pause and resume cancel and re-post that chain,
 * shifting startTime by the paused span. With the "lyricType" flag, lines go to a notification
 * instead of the view text, and onDraw picks plain, shadowed or outlined rendering from
 * "lyricStyle".
 */
package com.velrimex.barrage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.LyricInfo;
import com.velrimex.barrage.utils.ActionDispatcher;

import java.util.ArrayList;
import java.util.List;

import accessibility.MmkvStore;
import accessibility.NotificationHelper;

public class LyricView extends AppCompatTextView {

    private Handler handler = new Handler(Looper.getMainLooper());
    // 所有歌词
    private List<LyricInfo> lyrics = new ArrayList<>();
    /**
     * System time in ms at which playback began. Line start times are offsets from it.
     */
    private long startTime = 0;
    /**
     * Index of the line last shown or scheduled. resume searches from the line after it.
     */
    private int currentIndex;
    private long pauseTime;
    private boolean paused;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Orientation seen at the last showLine, so that a change triggers one layout refresh.
     */
    private boolean portrait;

    public LyricView(Context context) {
        this(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LyricView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPaint();
        portrait = ScreenUtils.isPortrait();
    }

    /**
     * Reports focus at all times, so TextView logic that checks isFocused() treats this view as
     * focused.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Strokes the outline of each laid-out line. Each line's text becomes a Path built with the
     * view's own TextPaint at the line's left edge and baseline, then it is drawn with the stroke
     * paint. onDraw calls this before super.onDraw, so the normal fill covers the inner half of
     * the stroke.
     */
    private void drawOutlineText(Canvas canvas) {
        if (paint == null)
            return;
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        String text = getText().toString();
        int linCount = getLineCount();
        int topPadding = getTotalPaddingTop();
        for (int i = 0; i < linCount; ++i) {
            String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
            float left = layout.getLineLeft(i) + this.getPaddingLeft();
            int top = topPadding + getLineBaseline(i);
            Path path = new Path();
            TextPaint textPaint = getPaint();  // 获取 TextPaint 对象
            textPaint.getTextPath(line, 0, line.length(), left, top, path);
            canvas.drawPath(path, paint);  // 将路径绘制到画布上
        }
    }

    /**
     * The baseline in layout coordinates is the top of the next line minus this line's descent. If
     * the next line starts at 60 and the descent is 12, the baseline is 48.
     */
    private int getLineBaseline(int line) {
        return getLayout().getLineTop(line + 1) - getLayout().getLineDescent(line);
    }

    /**
     * Sets the outline paint from stored settings: stroke width "borderLrcWidth" in dp (1 by
     * default) and color "lyricBgColor" (black by default). It runs in the constructor, so later
     * setting changes apply only after another call.
     */
    public void setupPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(SizeUtils.dp2px(MmkvStore.getInt("borderLrcWidth", 1)));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(MmkvStore.getInt("lyricBgColor", Color.BLACK));
    }

    /**
     * Cancels every pending line and records when the pause began. A second call while already
     * paused is ignored, so the first pause time is kept.
     */
    public void pause() {
        if (paused) return;
        handler.removeCallbacksAndMessages(null);
        pauseTime = System.currentTimeMillis();
        paused = true;
    }

    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (lyrics != null) {
            lyrics.clear();
            lyrics = null;
        }
    }

    /**
     * Schedules the first line after currentIndex whose start is still ahead of the paused
     * position, then shifts startTime by the pause length. With startTime 0, a pause at 10000 ms
     * and the next line at 12000 ms, the delay is 2000 ms. A 4000 ms pause then moves startTime to
     * 4000.
     */
    public void resume() {
        if (!paused || pauseTime <= 0) return;
        for (int i = currentIndex + 1; i < lyrics.size(); i++) {
            if (i > lyrics.size() - 1)
                continue;
            long delay = lyrics.get(i).getStartTime() - (pauseTime - startTime);
            if (delay > 0) {
                currentIndex = i;
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showLine(currentIndex);
                    }
                }, delay);
                break;
            }
        }
        startTime += System.currentTimeMillis() - pauseTime;
        paused = false;
    }


    /**
     * 设置歌词
     *
     * @param start 开始播放的系统时间
     * @param lines 歌词
     */
    public void setLyrics(long start, List<LyricInfo> lines) {
        // Null or empty input keeps the current lyrics and schedule.
        if (lines == null || lines.isEmpty()) {
            return;
        }
        if (handler != null) {
            // Drops any chain from earlier lyrics before starting a new one.
            handler.removeCallbacksAndMessages(null);
        }
        startTime = start;
        currentIndex = 0;
        paused = false;
        lyrics = lines;
        for (int i = 0; i < lines.size(); i++) {
            try {
                // Lines with empty text are passed over. For the last element, lines.get(i + 1)
                // throws IndexOutOfBoundsException, which the catch absorbs, so nothing is shown
                // for it.
                LyricInfo l = lines.get(i);
                long now = System.currentTimeMillis();
                // Shows the line being sung (the first whose next line's start is still ahead),
                // then schedules the next line at its start. "lyricShift" seconds make it come
                // earlier: 3000 ms minus a 0.5 shift gives 2500 ms. A negative result falls back
                // to the unshifted delay.
                if (now - start < lines.get(i + 1).getStartTime() && !TextUtils.isEmpty(l.getText())) {
                    if (MmkvStore.getBoolean("lyricType", false))
                        NotificationHelper.showNotification(MyApp.getInstance(), "♫", l.getText());
                    else
                        setText(l.getText());
                    long untilNext = lines.get(i + 1).getStartTime() - (now - start);
                    long nextLineTime = (long) (untilNext - (MmkvStore.getFloat("lyricShift", 0) * 1000));
                    final int index = i;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLine(index + 1);
                        }
                    }, nextLineTime < 0 ? untilNext : nextLineTime);
                    break;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示一行歌词
     *
     * @param l 指定显示第几句歌词(数组索引值)
     */
    public void showLine(final int l) {
        //屏幕方向变化时执行一次刷新
        if (ScreenUtils.isPortrait() != portrait) {
            ActionDispatcher.getInstance().updateLyricLayout();
            portrait = ScreenUtils.isPortrait();
        }
        // 歌词显示完了
        if (null == lyrics || lyrics.size() <= l)
            return;

        if (l == lyrics.size() - 1) { // 最后一句：显示后延时0.5s清空文本框
            LyricInfo lyric = lyrics.get(l);
            if (MmkvStore.getBoolean("lyricType", false))
                NotificationHelper.showNotification(MyApp.getInstance(), "♫", lyric.getText());
            else
                setText(lyric.getText());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setText("");
                }
            }, 500);
            return;
        }

        // Only non-final lines are recorded here, so resume continues after this one.
        currentIndex = l;
        LyricInfo lyric = lyrics.get(l);
        if (MmkvStore.getBoolean("lyricType", false))
            NotificationHelper.showNotification(MyApp.getInstance(), "♫", lyric.getText());
        else
            setText(lyric.getText());
        // 下一行将要显示的时间 - 当前行的时间 = 当前停留的时间
        long duration = lyrics.get(l + 1).getStartTime()
                - lyric.getStartTime();

        // A line starting at 5000 ms with the next at 8200 ms stays 3200 ms. "lyricShift" is
        // applied only to the first posting, in setLyrics, not here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showLine(l + 1);
            }
        }, duration);
    }

    /**
     * Applies the stored lyricStyle before TextView draws. Style 0 removes any shadow. Style 1
     * adds an unoffset shadow sized by the border width in the outline color. Style 2 strokes
     * outlines beneath the text. Any other value leaves the previous shadow in place.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int lyricStyle = MmkvStore.getInt("lyricStyle", 0);
        switch (lyricStyle) {
            case 0:
                setShadowLayer(0f, 0f, 0f, 0);
                break;
            case 1:
                setShadowLayer(SizeUtils.dp2px(MmkvStore.getInt("borderLrcWidth", 1)), 0f, 0f, MmkvStore.getInt("lyricBgColor", Color.BLACK));
                break;
            case 2:
                setShadowLayer(0f, 0f, 0f, 0);
                drawOutlineText(canvas);
                break;
        }
        super.onDraw(canvas);
    }
}
