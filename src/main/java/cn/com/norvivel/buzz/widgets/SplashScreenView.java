/*
 * Inflates the guide layout into a full-screen RelativeLayout, fills a ViewPager with one
 * stretched image per entry of CommonConst.SPLASH_PICS, and adds one dot per entry. Page changes
 * come back to onPageSelected, which selects the dot with the same index and shows the start
 * button only on the final page.
 */
package cn.com.norvivel.buzz.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.utils.CommonConst;

/**
 * The first-launch guide: the splash pictures in a pager with a dot for each; the start button on
 * the last picture hands over to the click listener given by the host.
 */
public class SplashScreenView extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private LinearLayout dotLayout;
    private View startBtn;

    public SplashScreenView(Context context, OnClickListener onStart) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.splash_screen, this);
        ViewPager pager = (ViewPager) findViewById(R.id.splashPager);
        dotLayout = (LinearLayout) findViewById(R.id.splashDotLayout);
        startBtn = findViewById(R.id.splashStartBtn);
        startBtn.setOnClickListener(onStart);
        // Dots and pages are both counted from SPLASH_PICS, so dot i always matches page i.
        for (int i = 0; i < CommonConst.SPLASH_PICS.length; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(R.drawable.splash_point);
            // The padding is in raw pixels, not dp.
            dot.setPadding(6, 0, 6, 0);
            dotLayout.addView(dot);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return CommonConst.SPLASH_PICS.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the ImageView itself, so identity is the match.
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageResource(CommonConst.SPLASH_PICS[position]);
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(this);
        // Called by hand because setting the listener reports no initial page; it selects the
        // first dot and hides the start button unless there is only one picture.
        onPageSelected(0);
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            dotLayout.getChildAt(i).setSelected(i == position);
        }
        startBtn.setVisibility(position == CommonConst.SPLASH_PICS.length - 1 ? VISIBLE : GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
