package app.danmu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One lane of danmu: its danmus cross it from right to left, one after another (a new one every
 * half crossing), and start over after the last. Its clock is a TimedAnimator, run on the main
 * thread whatever thread asks, and only once the lane is laid out; each tick redraws the view.
 */
public class DanmuLane implements TimedAnimator.AnimationCallback {
    public static final int TEXT_SIZE = 36;
    public final List<Danmu> danmus = new CopyOnWriteArrayList<>();
    public final TimedAnimator clock;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Handler main = new Handler(Looper.getMainLooper());
    public View view;
    /** One danmu's crossing at speed level 1 (ms). */
    public final long duration;
    public int speedLevel = 1;
    public long elapsed;
    /** The clock's time when the lane last began again from its first danmu. */
    public long shownFrom;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public DanmuLane(View view, long duration, long startDelay) {
        this.view = view;
        this.duration = duration;
        this.clock = new TimedAnimator(startDelay);
        paint.setTextSize(TEXT_SIZE);
    }

    public void setView(View view) {
        this.view = view;
    }

    public List<Danmu> getDanmus() {
        return danmus;
    }

    public void addDanmu(Danmu danmu) {
        danmus.add(danmu);
    }

    /** The reader's own danmu shows first, marked. */
    public void addSentDanmu(Danmu danmu) {
        danmu.mine = true;
        danmus.add(0, danmu);
        shownFrom = elapsed;
    }

    public void layout(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public void setSpeedLevel(int level) {
        speedLevel = Math.max(1, level);
    }

    private long crossing() {
        return duration / speedLevel;
    }

    public void draw(Canvas canvas) {
        int count = danmus.size();
        if (count == 0 || right <= left) {
            return;
        }
        long crossing = crossing();
        long spacing = crossing / 2;
        long time = (elapsed - shownFrom) % (spacing * count + crossing);
        for (int i = 0; i < count; i++) {
            Danmu danmu = danmus.get(i);
            float done = (time - i * spacing) / (float) crossing;
            if (done < 0 || done > 1) {
                continue;
            }
            float width = paint.measureText(danmu.content);
            float x = right - done * (right - left + width);
            paint.setColor(danmu.mine ? Color.YELLOW : Color.WHITE);
            canvas.drawText(danmu.content, x, bottom - (bottom - top - TEXT_SIZE) / 2f, paint);
        }
    }

    public void start() {
        if (right <= left) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                clock.start(DanmuLane.this);
            }
        });
    }

    public void pause() {
        main.post(new Runnable() {
            @Override
            public void run() {
                clock.pause();
            }
        });
    }

    public void resume() {
        if (right <= left) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                clock.resume(DanmuLane.this);
            }
        });
    }

    /** Back to the first danmu, running. */
    public void restart() {
        shownFrom = elapsed;
        if (right <= left) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                clock.reset();
                elapsed = 0;
                shownFrom = 0;
                clock.start(DanmuLane.this);
            }
        });
    }

    @Override
    public void onFrame(float per) {
    }

    @Override
    public void onTick(long tick) {
        elapsed = tick;
        if (view != null) {
            view.postInvalidate();
        }
    }

    @Override
    public void onProgress(float per) {
    }
}
