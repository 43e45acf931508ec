/*
 * Shows the user's personal space: a header of three tabs (photo, MV, coupon) with counts and
 * underlines, over a ViewPager of photo and MV pages. When the view is built, a saved login flag
 * decides whether initDatas fills the pager or the host activity is asked through MypageListener
 * to start login. Tab taps and page swipes both go through clickTab, so the header highlight
 * follows the pager; the tab number is the page index plus one. Counts come in from outside
 * through the three setters.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabVisible;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的空间
 */
public class MyPageFragment extends BaseFragment implements ViewPager.OnPageChangeListener, TabVisible {
    private ViewPager mViewPager;
    /**
     * Pages in pager order: index 0 photo, index 1 MV. setTabContents fills it once, and both the
     * adapter and onPageSelected read it.
     */
    private List<Fragment> mTabContents = new ArrayList<>();
    private FragmentPagerAdapter mAdapter;
    private TextView tvMV, tvPhoto, tvCoupon;
    private Resources resources;
    private View lineLeft, lineCenter, lineRight;//tab下划线
    private TextView tvMVNum, tvPhotoNum, tvCouponNum;//tab下数字
    /**
     * These are colour resource ids, not colours; clickTab resolves them through resources on each
     * call.
     */
    private static final int TEXT_NORMAL_COLOR = R.color.mypage_text_normal;
    private static final int TEXT_SELECT_COLOR = R.color.mypage_mv_text_select;
    private RelativeLayout mvRl, photoRl, couponRl, backLayout;
    /**
     * Host activity, set in onAttach; its toLogin is called when the user is not logged in.
     */
    MypageListener mListener;

    private static final String TAG = "MyPageFragment";

    /**
     * Implemented by the host activity, which must handle the request to show the login flow.
     */
    public interface MypageListener {
        void toLogin();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement MypageListener, so
        // attaching fails at once rather than at the first login request.
        mListener = (MypageListener) activity;
        // Cached here because clickTab and getLoginStatus need it, and both run only after
        // attachment.
        resources = activity.getResources();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With a null root, the layout's root layout params are dropped and the container attaches
        // the returned view itself; the lint warning is suppressed above.
        View view = inflater.inflate(R.layout.my_page, null);

        initView(view);

        // Only the stored flag is checked here. When it is false the pager gets no adapter and the
        // host is told to log in.
        boolean isLogin = PreferencesUtils.getBooleanFromSP(getActivity());
        if (isLogin) {
            initDatas();
        } else {
            mListener.toLogin();
        }

        return view;
    }

    // 初始化视图
    private void initView(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.id_vp_mypage);//ViewPager
        tvMV = (TextView) view.findViewById(R.id.tv_mv);//mv文字
        tvPhoto = (TextView) view.findViewById(R.id.tv_photo);//照片文字
        tvCoupon = (TextView) view.findViewById(R.id.tv_coupon);//优惠券文字
        lineLeft = view.findViewById(R.id.v_line_left);//左下划线
        lineRight = view.findViewById(R.id.v_line_right);//右下划线
        lineCenter = view.findViewById(R.id.v_line_center);//中下划线
        tvMVNum = (TextView) view.findViewById(R.id.tv_mv_num);//mv的下方数字
        tvPhotoNum = (TextView) view.findViewById(R.id.tv_photo_num);//照片的下方数字
        tvCouponNum = (TextView) view.findViewById(R.id.tv_coupon_num);//优惠券的下方数字
        mvRl = (RelativeLayout) view.findViewById(R.id.my_page_mv_rl);//mv栏
        photoRl = (RelativeLayout) view.findViewById(R.id.my_page_photo_rl);//photo栏
        couponRl = (RelativeLayout) view.findViewById(R.id.my_page_coupon_rl);//coupon栏
        backLayout = (RelativeLayout) view.findViewById(R.id.title_left_layout);//返回栏


        // The fragment serves as the listener, and onClick dispatches on view id. The views must
        // be found first, or these calls throw NullPointerException.
        mvRl.setOnClickListener(this);
        photoRl.setOnClickListener(this);
        couponRl.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }


    // 初始化数据源
    private void setTabContents() {
        // Made once. A view made again (back from the back stack) keeps the pages the pager's
        // fragment manager still holds.
        if (!mTabContents.isEmpty()) {
            return;
        }
        MyPhotoFragment photoFragment = new MyPhotoFragment();
        MyMVFragment mvFragment = new MyMVFragment();

        mTabContents.add(photoFragment);
        mTabContents.add(mvFragment);
    }

    private void initDatas() {
        setTabContents();
        // getItem returns the existing instances from mTabContents, not new ones, so
        // onPageSelected can reach the MV page by index.
        mAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public int getCount() {
                return mTabContents.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mTabContents.get(position);
            }
        };
        // With only two pages, a limit of 3 keeps every page alive, so the MV fragment is not
        // destroyed while the photo page is shown.
        mViewPager.setOffscreenPageLimit(3);//缓存页面数量
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Lets BaseFragment handle its own clicks first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_left_layout:
                this.getActivity().onBackPressed();
                break;
            case R.id.my_page_photo_rl:
                // The tab number is the page index plus one, the same mapping onPageSelected uses;
                // for example, MV is tab 2 and page 1.
                clickTab(1);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.my_page_mv_rl:
                clickTab(2);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.my_page_coupon_rl:
                clickTab(3);
                mViewPager.setCurrentItem(2);
                break;

            default:
                break;
        }
    }

    /**
     * Highlights one tab: 1 photo, 2 MV, 3 coupon. The chosen tab's title and count get the select
     * colour and the selected count background, and its underline (left, centre, right) is shown;
     * the other two revert to normal. Any other number leaves the header unchanged. Needs
     * resources and the views from initView.
     */
    public void clickTab(int tab) {
        switch (tab) {
            case 1:
                tvMV.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvPhoto.setTextColor(resources.getColor(TEXT_SELECT_COLOR));
                tvCoupon.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvMVNum.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvPhotoNum.setTextColor(resources.getColor(TEXT_SELECT_COLOR));
                tvCouponNum.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                lineLeft.setVisibility(View.VISIBLE);
                lineCenter.setVisibility(View.INVISIBLE);
                lineRight.setVisibility(View.INVISIBLE);
                tvMVNum.setBackgroundResource(R.drawable.num_normal_bg);
                tvPhotoNum.setBackgroundResource(R.drawable.mv_num_select_bg);
                tvCouponNum.setBackgroundResource(R.drawable.num_normal_bg);
                break;

            case 2:
                tvMV.setTextColor(resources.getColor(TEXT_SELECT_COLOR));
                tvPhoto.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvCoupon.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvMVNum.setTextColor(resources.getColor(TEXT_SELECT_COLOR));
                tvPhotoNum.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvCouponNum.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                lineLeft.setVisibility(View.INVISIBLE);
                lineCenter.setVisibility(View.VISIBLE);
                lineRight.setVisibility(View.INVISIBLE);
                tvMVNum.setBackgroundResource(R.drawable.mv_num_select_bg);
                tvPhotoNum.setBackgroundResource(R.drawable.num_normal_bg);
                tvCouponNum.setBackgroundResource(R.drawable.num_normal_bg);
                break;

            case 3:
                tvMV.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvPhoto.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvCoupon.setTextColor(resources.getColor(TEXT_SELECT_COLOR));
                tvMVNum.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvPhotoNum.setTextColor(resources.getColor(TEXT_NORMAL_COLOR));
                tvCouponNum.setTextColor(resources.getColor(TEXT_SELECT_COLOR));
                lineLeft.setVisibility(View.INVISIBLE);
                lineCenter.setVisibility(View.INVISIBLE);
                lineRight.setVisibility(View.VISIBLE);
                tvMVNum.setBackgroundResource(R.drawable.num_normal_bg);
                tvPhotoNum.setBackgroundResource(R.drawable.num_normal_bg);
                tvCouponNum.setBackgroundResource(R.drawable.mv_num_select_bg);
                break;

            default:
                break;
        }

    }

    /**
     * Required by OnPageChangeListener; only page selection matters here.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Example: swiping to page 0 gives clickTab(1), which highlights photo and shows the left
        // underline.
        clickTab(position + 1);
        //停止mv播放
        MyMVFragment myMVFragment = (MyMVFragment) mTabContents.get(1);
        myMVFragment.stopVideoPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //获取登录状态
    private void getLoginStatus() {
        // Result 0 means a response body arrived; 1 means no body or an exception. onPostExecute
        // runs on the UI thread and branches on this value.
        new AsyncTask<Void, Void, Integer>() {
            private String json;

            @Override
            protected void onPreExecute() {
                // The progress dialog opens before the request; the failure branches below cancel
                // it.
                ProgressHelper.getInstance().show(getActivity(), resources.getString(R.string.myspace_loading_dote));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    CookieHttpUtils httpUtils = new CookieHttpUtils();
                    json = httpUtils.doGet("https://login.service.example/v1/user/login/status", null, "utf-8", getActivity());
                    System.out.println("json"+json);
                    if (json != null) {
                        return 0;
                    } else {
                        return 1;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getLoginStatus", e);
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    switch (result) {
                        case 0:
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                String messageCode = jsonObject.getString("code");
                                // Only this code counts as logged in. Any other code closes the
                                // dialog and sends the user to log in.
                                if (messageCode.equals("J000000")) {
                                    initDatas();
                                } else {
                                    ProgressHelper.getInstance().cancel(getActivity());
                                    mListener.toLogin();
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged; the user sees nothing.
                                Log.e("MyPage-Error", e.getMessage());
                            }
                            break;
                        case 1:
                            ProgressHelper.getInstance().cancel(getActivity());
                            // Covers both a null body and any exception in doInBackground.
                            CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
                            break;
                    }
                } catch (Exception e) {
                    // Catches failures such as getString throwing when the fragment is no longer
                    // attached by the time the request finishes.
                    Log.e(TAG, "getLoginStatus", e);
                }

            }
        }.execute();
    }

    /**
     * These count setters write straight to the header views, so they must be called after
     * onCreateView has run initView; before that, the fields are null.
     */
    public void setPhotoNum(String photoNum) {
        tvPhotoNum.setText(photoNum);
    }

    public void setMVNum(String mvNum) {
        tvMVNum.setText(mvNum);
    }

    /**
     * The event count is shown under the coupon tab.
     */
    public void setEventNum(String eventNum) {
        tvCouponNum.setText(eventNum);
    }
}
