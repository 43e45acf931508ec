/*
 * Shows three creation pages in a horizontally paged view, with two tab icons below it and a title
 * above it. onCreate first measures the screen width and the intrinsic width of a background
 * drawable. initView uses both to centre the pager and to space its pages, then initDatas builds
 * the adapter and wires up the indicator. The start page comes from the "currentViewPager" intent
 * extra and sets the title, the lit tab and the first item shown. Swiping cross-fades the two tab
 * icons and updates the title, and tapping a tab jumps straight to its page.
 */
package cn.com.norvivel.buzz.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.create.CameraViewpagerFragment;
import cn.com.norvivel.buzz.fragment.create.CinemaOneViewpagerFragment;
import cn.com.norvivel.buzz.fragment.create.CinemaTwoViewpagerFragment;
import cn.com.norvivel.buzz.utils.ChangeColorIconWithTextView;
import cn.com.norvivel.buzz.utils.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class CreateActivity extends BaseActivity implements ViewPagerIndicator.PageChangeListener, View.OnClickListener {
    private RelativeLayout imgBack;
    private ImageView ivTitleBack;
    private ImageView titleBarShare;
    private TextView title;

    private RelativeLayout viewPagerParent;
    private RelativeLayout titleRightLayout;

    private RelativeLayout titleBar;
    private LinearLayout tab;
    private ViewPager mViewPager;
    private Resources resources;
    private FragmentPagerAdapter mAdapter;
    private List<Fragment> mTabContents = new ArrayList<Fragment>();
    private List<ChangeColorIconWithTextView> mTabIndicator = new ArrayList<ChangeColorIconWithTextView>();
    /**
     * Title string ids, indexed by the start page in initView and by the selected page folded to 0
     * or 1 in onPageSelected.
     */
    private static int[] titleInt = new int[] {R.string.create_camera_title, R.string.create_cinema_title };
    private ViewPagerIndicator mIndicator;
    /**
     * Start page read from the intent, default 0. It indexes titleInt in initView, so it must be 0
     * or 1 at that point.
     */
    private int currentViewPager;
    private int screenWidth;
    /**
     * Pager width in pixels, taken from the camera background drawable's intrinsic width rather
     * than from the layout.
     */
    private int viewPagerWidth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vp_indicator);
        DisplayMetrics dm = new DisplayMetrics();
        // Both widths are measured before initView runs, because initView builds the pager's
        // layout params from them.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        Drawable bg = getResources().getDrawable(R.drawable.create_camera_bg);
        viewPagerWidth = bg.getIntrinsicWidth();
        AppManager.getAppManager().addActivity(this);
        resources = this.getResources();
        // Read before initView and initDatas, since the title, the lit tab icon and the initial
        // pager item all depend on it.
        currentViewPager = getIntent().getIntExtra("currentViewPager", 0);
        initView();
        initDatas();

    }

    private void initDatas() {
        mTabContents.add(new CameraViewpagerFragment());
        mTabContents.add(new CinemaOneViewpagerFragment());
        mTabContents.add(new CinemaTwoViewpagerFragment());
        // The adapter serves the three prebuilt fragment instances from mTabContents; getItem
        // never creates new ones.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mTabContents.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mTabContents.get(position);
            }


        };

        // Fills mTabIndicator before the pager and indicator are wired, so onPageScrolled always
        // finds both tab views in the list.
        initTabIndicator();

        mViewPager.setAdapter(mAdapter);
        // With three pages, a limit of 3 keeps every fragment attached while the user swipes, so
        // none of their views are rebuilt.
        mViewPager.setOffscreenPageLimit(3);
        // The indicator is given the start page before the pager is moved to it.
        mIndicator.setViewPager(mViewPager, currentViewPager);
        mIndicator.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(currentViewPager);
    }

    private void initTabIndicator() {
        ChangeColorIconWithTextView one = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_one);
        ChangeColorIconWithTextView three = (ChangeColorIconWithTextView) findViewById(R.id.id_indicator_three);
        mTabIndicator.add(one);
        mTabIndicator.add(three);
        one.setOnClickListener(this);
        three.setOnClickListener(this);
        // Only the tab for the start page is lit: 0 lights the first tab, and any other value
        // lights the second.
        if (currentViewPager == 0) {
            one.setIconAlpha(1.0f);
        } else {
            three.setIconAlpha(1.0f);
        }
    }

    private void initView() {
        viewPagerParent = (RelativeLayout) findViewById(R.id.rl_viewpager_parent);
        ivTitleBack = (ImageView) findViewById(R.id.iv_title_left);
        titleRightLayout = (RelativeLayout) findViewById(R.id.title_right_layout);
        titleBarShare = (ImageView) findViewById(R.id.title_right_share);
        imgBack = (RelativeLayout) findViewById(R.id.title_left_back);
        title = (TextView) findViewById(R.id.title_text);
        titleBar = (RelativeLayout) findViewById(R.id.title_include);
        mViewPager = (ViewPager) findViewById(R.id.id_vp);
        mIndicator = (ViewPagerIndicator) findViewById(R.id.id_indicator);
        tab = (LinearLayout) findViewById(R.id.buttom_icon_ll);
        title.setText(titleInt[currentViewPager]);
        titleRightLayout.setVisibility(View.GONE);
        titleBarShare.setVisibility(View.GONE);
        titleRightLayout.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        // Example: with a 1080 px screen and a 720 px drawable, the pager is 720 px wide, has a
        // 180 px left margin and a 90 px page margin, so it is centred with gaps on both sides.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewPagerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (screenWidth - viewPagerWidth) / 2;
        mViewPager.setLayoutParams(params);
        mViewPager.setPageMargin((screenWidth - viewPagerWidth) / 4);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraws the parent on each scroll step, so parts of neighbouring pages that show in the
        // side margins stay in sync.
        if (viewPagerParent != null) {
            viewPagerParent.invalidate();
        }
        // The cross-fade only happens between pages 0 and 1. For example, at position 0 with
        // offset 0.3 the first icon gets alpha 0.7 and the second gets 0.3. Scrolls from page 1
        // toward page 2 leave both icons unchanged.
        if (positionOffset > 0 && position < 1) {
            ChangeColorIconWithTextView left = mTabIndicator.get(position);
            ChangeColorIconWithTextView right = mTabIndicator.get(position + 1);
            left.setIconAlpha(1.0f - positionOffset);
            right.setIconAlpha(positionOffset);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

        // There are three pages but only two titles, so page 2 reuses title index 1: position 2
        // gives newPos 1.
        int newPos = position;
        if (position == 2) {
            newPos = 1;
        }
        title.setText(titleInt[newPos]);
    }

    /**
     * Sets the alpha of every tab icon to 0. onClick calls this first and then lights only the
     * tapped tab.
     */
    private void resetOtherTabs() {
        for (int i = 0; i < mTabIndicator.size(); i++) {
            mTabIndicator.get(i).setIconAlpha(0);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(CreateActivity.this, TabHostActivity.class);
        intent.putExtra("is_login", 0);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
        );
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, including the back button, so all tab icons are dimmed before the
        // switch decides which one to relight.
        resetOtherTabs();
        switch (v.getId()) {
            case R.id.title_left_back:
                onBackPressed();
                break;
            case R.id.id_indicator_one:
                titleRightLayout.setVisibility(View.GONE);
                titleBarShare.setVisibility(View.GONE);
                mTabIndicator.get(0).setIconAlpha(1.0f);
                // false switches pages without smooth scrolling. The second tab maps to page 1, so
                // page 2 is reached only by swiping.
                mViewPager.setCurrentItem(0, false);
                break;
            case R.id.id_indicator_three:
                titleRightLayout.setVisibility(View.GONE);
                titleBarShare.setVisibility(View.GONE);
                mTabIndicator.get(1).setIconAlpha(1.0f);
                mViewPager.setCurrentItem(1, false);
                break;
        }
    }
}
