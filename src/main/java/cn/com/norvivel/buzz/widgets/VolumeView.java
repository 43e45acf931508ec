/*
 * A row of bars that shows and sets the music stream volume, one bar per volume step, with the
 * first current bars drawn orange and the rest in the base colour. Touches and the up and down
 * methods change current, write it to AudioManager without showing system UI, and redraw.
 */
package cn.com.norvivel.buzz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.norvivel.buzz.R;

public class VolumeView extends View {

    private Context mContext;

    private Paint paint = new Paint();

    /**
     * height equals rectH, so bars fill the whole view height and their top offset is 0.
     */
    private int height = 30;

    private int width = 430;

    private int MAX = 15;

    // 每条方格的间隔
    private int rectMargen = 15;

    // 条的高度
    private int rectH = 30;

    // 方块的宽
    private int recW = 10;

    // 当前值
    private int current = 0;

    AudioManager mAudioManager;

    public VolumeView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Maximum and current volume are read only here, so volume changes made outside this view
        // are not picked up.
        MAX = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Simplifies to (MAX + 4) * rectMargen; for example, MAX 15 gives 285 px.
        width = MAX * (recW + (rectMargen - recW)) + rectMargen * 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 画底条
        paint.setColor(getResources().getColor(R.color.whrite));
        for (int i = current; i < MAX; i++) {
            // Bar i spans x from (i + 2) * rectMargen to 10 px further, leaving a 5 px gap before
            // the next bar.
            canvas.drawRect((i + 2) * rectMargen, (height - rectH) / 2, (i + 2) * rectMargen + recW, (height - rectH) / 2 + rectH, paint);
        }
        // 画当前值
        paint.setColor(getResources().getColor(R.color.orange));
        for (int i = 0; i < current; i++) {
            canvas.drawRect((i + 2) * rectMargen, (height - rectH) / 2, (i + 2) * rectMargen + recW, (height - rectH) / 2 + rectH, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                // 确定x轴的范围
                // 确定y轴的范围
                if (event.getX() > rectMargen && event.getX() < (MAX + 1) * rectMargen + recW && event.getY() > (height - rectH) / 2 && event.getY() < (height - rectH) / 2 + rectH) {

                    // Example: x = 95 gives 95 / 15 = 6, minus 1 is 5, so bars 0 to 4 are lit,
                    // including the touched bar 4 at 90 to 100. The x bounds keep the result
                    // between 0 and MAX.
                    current = (int) (event.getX() / rectMargen) - 1;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
                }
                break;
            }
        }
        invalidate();
        // Returning true keeps move and up events arriving after the down.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the size is fixed by the values from init.
        setMeasuredDimension(width, height);
    }

    public void setVolumDown() {
        if (current > 0) {
            current--;
            // Flag 0 changes the volume without showing the system volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
            invalidate();
        }
    }

    public void setVolumUp() {
        if (current < MAX) {
            current++;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
            invalidate();
        }
    }
}
