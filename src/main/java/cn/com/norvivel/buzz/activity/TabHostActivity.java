/*
 * Main tab screen: it hosts a swipeable pager of feature icons with page dots, a top-news banner,
 * and a bottom bar whose look and visibility follow login state and the fragment currently shown.
 * On a fresh start it shows a launch or first-run splash, checks for an app update, and loads
 * banner items, each through an AsyncTask that does the network call in the background and updates
 * the UI in onPostExecute. Icon taps go through checkLocalLoginStatus, which either lets the
 * action run or diverts to a LoginFragment. Fragment changes pass through the BaseActivity
 * overrides here, so the bottom bar is resynced after each add, replace or single pop. Back pops
 * one fragment at a time, and a double press within two seconds exits.
 */
package cn.com.norvivel.buzz.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.CouponAdapter;
import cn.com.norvivel.buzz.cinema.activity.CameraActivity;
import cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.cinema.utils.PixelUtil;
import cn.com.norvivel.buzz.entity.TopNewsBean;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.fragment.myspace.MyCouponFragment;
import cn.com.norvivel.buzz.fragment.myspace.MyPageFragment;
import cn.com.norvivel.buzz.fragment.register.LoginFragment;
import cn.com.norvivel.buzz.fragment.settings.SettingFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.photos.activity.PhotosAllActivity;
import cn.com.norvivel.buzz.photos.collage.CollageTemplateSelectActivity;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.utils.ViewInjector;
import cn.com.norvivel.buzz.widgets.BannerPager;
import cn.com.norvivel.buzz.widgets.SplashScreenView;
import cn.com.norvivel.buzz.widgets.UpdateDialog;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the fragment stack for the main screens and receives MyPageFragment callbacks
 * and coupon event clicks from CouponAdapter.
 */
public class TabHostActivity extends BaseActivity implements OnClickListener, MyPageFragment.MypageListener, APIValue, CouponAdapter.EventClick, CommonConst {

    private static final String TAG = "TabHostActivity";

    /**
     * Bottom-bar states passed to setTabSelected; IS_NOT_LOGIN (1) is also compared with the
     * result code in onActivityResult.
     */
    private static final int IS_LOGIN = 0;
    private static final int IS_NOT_LOGIN = 1;
    /**
     * 页面是否是第一次初始化
     */
    private boolean isFirstInit = true;

    /**
     * Bottom tab bar, shown or hidden by setTabSelected and setTabVisible.
     */
    private LinearLayout tabhostBottomLayout;
    /**
     * These three buttons only get their backgrounds swapped in setTabSelected; clicks come
     * through mypageBtn, settingBtn and the rl* layouts instead.
     */
    private Button mySpaceBtn, createBtn, settingsBtn;
    private Button mypageBtn;
    private Button settingBtn;

    private RelativeLayout rlMySpaceBtn;
    private RelativeLayout rlCreate;
    private RelativeLayout rlSettings;
    private RelativeLayout parentLayout;
    private ViewPager iconsPager;
    private List<View> iconLayouts;

    private LinearLayout mWhiteDotLayout;
    /**
     * Last page index reported by onPageSelected; setCurDot reads it as the dot that is currently
     * highlighted, so it must be updated only after setCurDot runs.
     */
    private int curPosition;

    private BannerPager bannersPager;
    /**
     * Banner items from the last successful top-news load; replaced whole on each parse.
     */
    private TopNewsBean[] topDatas;
    /**
     * First-run guide view; it is non-null only while it is attached to parentLayout.
     */
    private SplashScreenView splashScreenView;

    /**
     * click back botton continuously for exit
     */
    private long clickTime = 0L;
    /**
     * Installed version code, read in onCreate and sent as versionNum; stays 0 if the package
     * lookup fails.
     */
    int versionCode;

    /**
     * Builds the views, then chooses a start path from the launching intent: to_login forces the
     * login screen, is_login == 0 shows the logged-out bar and loads banners without a version
     * check, and otherwise the splash, version check and banner load run only on the first init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved flag is used, defaulting to false, so the splash and version
        // check are not repeated after a restore.
        if (savedInstanceState != null) {
            isFirstInit = savedInstanceState.getBoolean("isFirstInit", false);
        }
        setContentView(R.layout.tab_host);
        AppManager.getAppManager().addActivity(this);
        initViews();
        // Version code is read after initViews and before any path that may call checkVersion with
        // it.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }
        if (getIntent().getBooleanExtra("to_login", false)) {
            toLogin();
        } else {
            // getIntExtra returns -1 when the extra is absent, so only an explicit 0 takes this
            // branch.
            if (getIntent().getIntExtra("is_login", -1) == 0) {
                setTabSelected(IS_NOT_LOGIN);
                removeALlFragmentInBackStack();
                initTopNewsDate();
            } else if (isFirstInit) {
                isFirstInit = false;
                // When the first-launch flag is still set, initViews has already shown the guide
                // view, so the timed launch view is skipped and the checks run right away.
                if (!PreferencesUtils.getFirstLauncher(this)) {
                    // Stat label takes the form Splash_<yyyyMM>_v<versionName>.
                    String label = "Splash_" + CommonUtils.getCurrentTime("yyyyMM") + "_v" + CommonUtils.getVersionName(this);
                    StatService.onEvent(this, "Splash", label);
                    Log.d("baidu_stat", "StatService.onEvent: eventId = Splash,label = " + label);
                    final View splashView = getLaunchView(R.drawable.splash, CommonUtils.getVersionName(this));
                    parentLayout.addView(splashView);
                    // After 2000 ms the launch view is removed and only then do the version check
                    // and banner load start, so their progress dialog and results appear over the
                    // main screen.
                    parentLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            parentLayout.removeView(splashView);
                            checkVersion(versionCode, Integer.parseInt("1"));
                            initTopNewsDate();
                        }
                    }, 2 * 1000);
                } else {
                    checkVersion(versionCode, Integer.parseInt("1"));
                    initTopNewsDate();
                }
            }
        }
    }

    /**
     * Builds a full-screen overlay: the given drawable stretched with FIT_XY, plus a bold white
     * 12sp "Version <version>" label pinned to the bottom-right corner with 10dp margins.
     */
    private View getLaunchView(int imageId, String version) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(layoutParams);
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(layoutParams);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageResource(imageId);
        TextView tv = new TextView(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int m = PixelUtil.dip2px(this, 10);
        p.setMargins(0, 0, m, m);
        tv.setLayoutParams(p);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setText(Html.fromHtml("<b>Version " + version + "</b>"));
        layout.addView(iv);
        layout.addView(tv);
        return layout;
    }

    /**
     * The banner resize is posted with a 100 ms delay on the pager's own queue, so it runs after
     * onCreate and onPostCreate have returned.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bannersPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                bannersPager.resize(BANNER_RATIO);
            }
        }, 100);
    }

    /**
     * ViewInjector must fill the view fields first, since every later line here uses them.
     */
    private void initViews() {
        ViewInjector.injectViews(this);
        // First launch: the guide overlay stays until tapped; the tap clears the first-launch
        // flag, so later launches take the timed launch view path in onCreate.
        if (PreferencesUtils.getFirstLauncher(this)) {
            splashScreenView = new SplashScreenView(this, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferencesUtils.setFirstLauncher(TabHostActivity.this, false);
                    parentLayout.removeView(splashScreenView);
                    splashScreenView = null;
                }
            });
            parentLayout.addView(splashScreenView);
        }
        initIcons();
        iconsPager.setAdapter(new IconsPagerAdapter());
        // The listener keeps the dots and curPosition in step with swipes.
        iconsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Must run before curPosition changes, because setCurDot un-highlights the dot at
                // the old curPosition.
                setCurDot(position);
                curPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mypageBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
        rlCreate.setOnClickListener(this);
        rlMySpaceBtn.setOnClickListener(this);
        rlSettings.setOnClickListener(this);
        // The container's id matches no case in onClick, so a click on it runs no action.
        findViewById(R.id.container).setOnClickListener(this);
    }

    /**
     * Inflates the two icon pages and wires their buttons to onClick: page 0 has take photo,
     * beautify, collage and activities, and page 1 has the growth movie button. The dot row is
     * then built with one dot per page, here 2.
     */
    private void initIcons() {
        if (iconLayouts == null) {
            iconLayouts = new ArrayList<>();
        }
        View view = getLayoutInflater().inflate(R.layout.tab_host_icons_page0, null);
        view.findViewById(R.id.takePhotoBtn).setOnClickListener(this);
        view.findViewById(R.id.beautifyBtn).setOnClickListener(this);
        view.findViewById(R.id.mPhotoCollageBtn).setOnClickListener(this);
        view.findViewById(R.id.activitiesBtn).setOnClickListener(this);
        iconLayouts.add(view);
        view = getLayoutInflater().inflate(R.layout.tab_host_icons_page1, null);
        view.findViewById(R.id.growthMvBtn).setOnClickListener(this);
        iconLayouts.add(view);
        initDotLayout(iconLayouts.size());
    }

    /**
     * Clamps the target into [0, dot count - 1] before scrolling; with 2 dots, 5 becomes 1 and -3
     * becomes 0. The upper clamp is skipped when there is no dot layout.
     */
    public void scrollToPager(int position) {
        if (position < 0) {
            position = 0;
        }
        if (mWhiteDotLayout != null && position >= mWhiteDotLayout.getChildCount()) {
            position = mWhiteDotLayout.getChildCount() - 1;
        }
        // Setting the current item triggers onPageSelected, which moves the dot and updates
        // curPosition.
        if (position != curPosition) {
            iconsPager.setCurrentItem(position);
        }
    }

    /**
     * Rebuilds the dot row with count 15dp-square dots and 3dp side padding, highlighting the
     * first one. When the dot layout was not injected, no dots are made and the clamps in
     * scrollToPager and setCurDot are skipped.
     */
    private void initDotLayout(final int count) {
        if (mWhiteDotLayout != null) {
            mWhiteDotLayout.removeAllViews();
            int width = PixelUtil.dip2px(this, 15);
            int padding = PixelUtil.dip2px(this, 3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            for (int i = 0; i < count; i++) {
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(params);
                iv.setPadding(padding, 0, padding, 0);
                if (i == 0) {
                    iv.setImageResource(R.drawable.ic_tiny_dot_selected);
                } else {
                    iv.setImageResource(R.drawable.ic_tiny_dot_normal);
                }
                // Tapping a dot moves to the matching page. Example with 2 pages on page 1:
                // tapping dot 0 gives curIndex 1 and desIndex 0, so the dot changes and the pager
                // scrolls to 0 + 1 - 1 = 0.
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int curIndex = curPosition % count;
                        int desIndex = mWhiteDotLayout.indexOfChild(v);
                        if (curIndex != desIndex) {
                            setCurDot(desIndex);
                            // onPageSelected then calls setCurDot(0) again while curPosition is
                            // still 1, which repeats the same image swap before curPosition
                            // becomes 0.
                            scrollToPager(desIndex + curPosition - curIndex);
                        }
                    }
                });
                mWhiteDotLayout.addView(iv);
            }
        }
    }

    /**
     * Moves the highlight from the dot at curPosition % count to index, after clamping index into
     * range. Nothing changes when they match.
     */
    private void setCurDot(int index) {
        if (mWhiteDotLayout != null) {
            int count = mWhiteDotLayout.getChildCount();
            if (index < 0) {
                index = 0;
            }
            if (index >= count) {
                index = count - 1;
            }
            // Each page has one dot, so the modulo leaves curPosition unchanged; it assumes at
            // least one dot, since a count of 0 would divide by zero.
            int currentIndex = curPosition % count;
            if (index != currentIndex) {
                ImageView childView = (ImageView) mWhiteDotLayout.getChildAt(currentIndex);
                childView.setImageResource(R.drawable.ic_tiny_dot_normal);
                childView = (ImageView) mWhiteDotLayout.getChildAt(index);
                childView.setImageResource(R.drawable.ic_tiny_dot_selected);
            }
        }
    }

    /**
     * Coupon event tap: asks the server for login status in the background, then opens the event's
     * url in an external viewer, or CouponDetailActivity when the url is empty; any other status
     * code sends the user to the login screen.
     */
    @Override
    public void eventOnClick(final String id, final String title, final String url, final String content) {
        new AsyncTask<Void, Void, Integer>() {
            private String json;

            @Override
            protected void onPreExecute() {
                ProgressHelper.getInstance().show(TabHostActivity.this, getResources().getString(R.string.myspace_loading_dote));
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    CookieHttpUtils httpUtils = new CookieHttpUtils();
                    json = httpUtils.doGet("https://api.club.example/v1/user/login/status", null, "utf-8", TabHostActivity.this);
                    System.out.println("json" + json);
                } catch (Exception e) {
                    Log.e(TAG, "eventOnClick-AsyncTask-doInBackground", e);
                }
                // An exception leaves json null, so both a failed request and an empty response
                // give result 1, which shows the network-failure dialog.
                return json != null ? 0 : 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    // The progress dialog is cancelled in both cases before any navigation or
                    // message.
                    switch (result) {
                        case 0:
                            ProgressHelper.getInstance().cancel(TabHostActivity.this);
                            String code = "";
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                code = jsonObject.getString("code");
                                // Only this exact code opens the event; a body that is not JSON or
                                // lacks "code" is logged and nothing happens.
                                if (code.equals("J000000")) {
                                    if (!TextUtils.isEmpty(url)) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri content_url = Uri.parse(url);
                                        intent.setData(content_url);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(TabHostActivity.this, CouponDetailActivity.class);
                                        intent.putExtra("title", title);
                                        intent.putExtra("id", id);
                                        intent.putExtra("content", content);
                                        startActivity(intent);
                                    }
                                } else {
                                    // toLogin also clears the stored login flag and cookie.
                                    toLogin();
                                }
                            } catch (JSONException e) {
                                Log.e("MyCouponFragment-Error", e.getMessage());
                            }
                            break;
                        case 1:
                            ProgressHelper.getInstance().cancel(TabHostActivity.this);
                            CommonUtils.showDialogMessage(TabHostActivity.this, getString(R.string.network_fail));
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "eventOnClick-AsyncTask-onPostExecute", e);
                }
            }
        }.execute();
    }

    /**
     * Runs the update check only when the network is available; otherwise it shows the
     * network-failure dialog at once. The version and device type go to the background task as
     * values[0] and values[1].
     */
    private void checkVersion(final int versionNum, final int deviceType) {
        if (CommonUtils.isNetworkAvailable(this) == true) {
            new AsyncTask<Integer, Void, Boolean>() {
                private String json;

                @Override
                protected void onPreExecute() {
                    ProgressHelper.getInstance().show(TabHostActivity.this, getString(R.string.check_update_load));
                }

                @Override
                protected Boolean doInBackground(Integer... values) {
                    try {
                        CookieHttpUtils httpUtils = new CookieHttpUtils();
                        Map<String, String> params = new HashMap<>();
                        // Numbers are sent as decimal strings, e.g. version code 12 becomes "12";
                        // marketId is always "4".
                        params.put("versionNum", values[0] + "");
                        params.put("deviceType", values[1] + "");
                        params.put("marketId", "4");
                        json = httpUtils.doGet("https://api.club.example/v1/version/check", params, "UTF-8", TabHostActivity.this);
                        Log.d(TAG, "API:https://api.club.example/v1/version/check");
                        Log.d(TAG, "return_json:" + json);
                        return json != null ? true : false;
                    } catch (Exception e) {
                        Log.e(TAG, "checkVersion", e);
                        return false;
                    }
                }

                // J000012 closes the check silently, J000013 shows a toast and the update dialog
                // built from versionLabel and updateUrl, and any other code shows the server's
                // message. Both code and message must be present, since a missing key throws
                // JSONException, which is only logged.
                @Override
                protected void onPostExecute(Boolean result) {
                    try {
                        // Cancelled before any branch, including the early return, so the progress
                        // dialog never stays up.
                        ProgressHelper.getInstance().cancel(TabHostActivity.this);
                        if (result) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                String statusCodes = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (statusCodes.equals("J000012"))
                                    return;
                                if (statusCodes.equals("J000013")) {
                                    JSONObject resultJson = jsonObject.getJSONObject("result");

                                    CommonUtils.showToastMessage(TabHostActivity.this, getString(R.string.check_update_yes));

                                    //update
                                    String content = resultJson.getString("versionLabel");
                                    String apkUrl = resultJson.getString("updateUrl");
                                    showDialog(content, apkUrl);
                                } else {
                                    CommonUtils.showDialogMessage(TabHostActivity.this, message);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "checkupdate_json error", e);
                            }
                        } else {
                            // Reached when the request threw or returned null.
                            CommonUtils.showDialogMessage(TabHostActivity.this, getString(R.string.check_update_error));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "checkVersion", e);
                    }
                }
            }.execute(new Integer[]{versionNum, deviceType});
        } else {
            CommonUtils.showDialogMessage(TabHostActivity.this, getString(R.string.network_fail));
        }
    }

    /**
     * Shows an UpdateDialog whose arguments carry the text under "message" and the download
     * address under "updateUrl".
     */
    public void showDialog(String content, String url) {
        UpdateDialog d = new UpdateDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", content);
        bundle.putString("updateUrl", url);
        d.setArguments(bundle);
        d.show(getSupportFragmentManager(), null);
    }

    /**
     * Saves the flag that onCreate reads back to skip the start sequence after a restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstInit", isFirstInit);
    }

    /**
     * These overrides call the base change first, so setTabVisiable sees the fragment that ends up
     * on top.
     */
    @Override
    public void addFragment(BaseFragment newFragment) {
        super.addFragment(newFragment);
        setTabVisiable();
    }

    @Override
    public void replaceFragment(BaseFragment newFragment) {
        super.replaceFragment(newFragment);
        setTabVisiable();
    }

    @Override
    public void removeSingleFragment() {
        super.removeSingleFragment();
        setTabVisiable();
    }

    /**
     * Unlike the overrides above, it does not resync the bottom bar; each caller here sets the bar
     * with setTabSelected or follows up with a replaceFragment.
     */
    @Override
    public void removeALlFragmentInBackStack() {
        super.removeALlFragmentInBackStack();
    }

    /**
     * Bar is shown only when the fragment returned by getFragment implements TabVisible; with no
     * fragment it is hidden.
     */
    private void setTabVisiable() {
        if (getFragment() != null) {
            setTabVisible(getFragment() instanceof TabVisible);
        } else {
            setTabVisible(false);
        }
    }

    private void setTabVisible(boolean visible) {
        if (tabhostBottomLayout != null) {
            if (visible) {
                tabhostBottomLayout.setVisibility(View.VISIBLE);
            } else {
                tabhostBottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * local cookie destroy and startLogin Fragment
     */
    @Override
    public void toLogin() {
        // The bar is hidden here, but the replaceFragment below resyncs it, so its final
        // visibility follows whether LoginFragment implements TabVisible.
        setTabSelected(IS_NOT_LOGIN);
        PreferencesUtils.saveBooleanToSP(this, false);
        PreferencesUtils.setRequestCookie(this, null);
        CommonUtils.showToastMessage(this, getResources().getString(R.string.tab_host_login_back));
        removeALlFragmentInBackStack();
        LoginFragment loginFragment = new LoginFragment();
        // The stack is cleared first, so the login fragment is the only one left and Back from it
        // reaches the exit check.
        replaceFragment(loginFragment);
    }

    /**
     * Sets the bottom bar for one of three states: IS_LOGIN shows it with my page highlighted,
     * IS_NOT_LOGIN hides it with welcome backgrounds, and 2 shows it with settings highlighted.
     * Any other value changes nothing.
     */
    public void setTabSelected(int position) {
        switch (position) {
            case IS_LOGIN:
                tabhostBottomLayout.setVisibility(View.VISIBLE);
                mySpaceBtn.setBackgroundResource(R.drawable.my_page_bottom_select_btn);
                createBtn.setBackgroundResource(R.drawable.create_bottom_normal_btn);
                settingsBtn.setBackgroundResource(R.drawable.setting_bottom_normal_btn);
                break;
            case IS_NOT_LOGIN:
                mySpaceBtn.setBackgroundResource(R.drawable.welcome_btn_user);
                createBtn.setBackgroundResource(R.drawable.welcome_btn_do);
                settingsBtn.setBackgroundResource(R.drawable.setting_bottom_normal_btn);
                tabhostBottomLayout.setVisibility(View.GONE);
                break;
            case 2:
                tabhostBottomLayout.setVisibility(View.VISIBLE);
                mySpaceBtn.setBackgroundResource(R.drawable.welcome_btn_user);
                createBtn.setBackgroundResource(R.drawable.create_bottom_normal_btn);
                settingsBtn.setBackgroundResource(R.drawable.welcom_btn_setting);
                break;
        }
    }

    /**
     * Login-gated entries run only when checkLocalLoginStatus passes; settings and create are open
     * to everyone.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mypageBtn:
            case R.id.rlMySpaceBtn:
                // My page replaces the whole stack, so Back from it goes to the exit check instead
                // of earlier screens.
                if (checkLocalLoginStatus()) {
                    setTabSelected(IS_LOGIN);
                    removeALlFragmentInBackStack();
                    MyPageFragment myPageFragment = new MyPageFragment();
                    replaceFragment(myPageFragment);
                }
                break;
            case R.id.settingBtn:
            case R.id.rlSettings:
                setTabSelected(2);
                removeALlFragmentInBackStack();
                SettingFragment settingFragment = new SettingFragment();
                replaceFragment(settingFragment);
                break;
            case R.id.takePhotoBtn:
                if (checkLocalLoginStatus()) {
                    // The images folder under the app's external files directory is handed to
                    // FileUtil.deleteFile before the editor starts; beautify does the same and
                    // collage uses collage_images.
                    FileUtil.deleteFile(getExternalFilesDir(null) + "/images/");
                    Intent mIntent = new Intent(this, CameraActivity.class);
                    mIntent.putExtra("component_name", getClass().getSimpleName());
                    startActivity(mIntent);
                }
                break;
            case R.id.beautifyBtn:
                if (checkLocalLoginStatus()) {
                    FileUtil.deleteFile(getExternalFilesDir(null) + "/images/");
                    Intent mIntent = new Intent(this, PhotosAllActivity.class);
                    startActivity(mIntent);
                }
                break;
            case R.id.mPhotoCollageBtn:
                if (checkLocalLoginStatus()) {
                    FileUtil.deleteFile(getExternalFilesDir(null) + "/collage_images/");
                    Intent mIntent = new Intent(this, CollageTemplateSelectActivity.class);
                    startActivity(mIntent);
                }
                break;
            case R.id.activitiesBtn:
                if (checkLocalLoginStatus()) {
                    removeALlFragmentInBackStack();
                    MyCouponFragment myCouponFragment = new MyCouponFragment();
                    replaceFragment(myCouponFragment);
                }
                break;
            case R.id.growthMvBtn:
                if (checkLocalLoginStatus()) {
                    FileUtil.clearCinemaResources(this);
                    Intent i = new Intent(this, MicrofilmMakingActivity.class);
                    startActivity(i);
                }
                break;
            // Request code 0 is not checked on return, since onActivityResult reacts only to the
            // result code.
            case R.id.rlCreate:
                // The create pages answer IS_NOT_LOGIN through onActivityResult.
                startActivityForResult(new Intent(this, CreateActivity.class), 0);
                break;
        }
    }

    /**
     * Returns the stored login flag. When it is false it also shows a prompt and pushes the login
     * fragment, so callers only need to skip their action.
     */
    private boolean checkLocalLoginStatus() {
        boolean isLogin;
        if (PreferencesUtils.getBooleanFromSP(this)) {
            isLogin = true;
        } else {
            CommonUtils.showToastMessage(this, getResources().getString(R.string.tab_host_please_login));
            startLogin();
            isLogin = false;
        }
        return isLogin;
    }

    /**
     * Lighter than toLogin: it keeps the cookie and the fragment stack, so Back from login returns
     * to the previous fragment.
     */
    private void startLogin() {
        PreferencesUtils.saveBooleanToSP(this, false);
        LoginFragment loginFragment = new LoginFragment();
        replaceFragment(loginFragment);
    }

    /**
     * Back is always consumed: it pops one fragment when one is shown, otherwise it goes to the
     * exit check. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseFragment fragment = getFragment();
            if (fragment != null) {
                removeSingleFragment();
            } else {
                exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The fragments' own back buttons call this; it goes the way of the Back key, so the fragment
     * list and the bottom bar follow the pop.
     */
    @Override
    public void onBackPressed() {
        // Only the key code is read by onKeyDown, so the synthesized event needs no real timing
        // data.
        onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Double-press exit: a press more than 2000 ms after the last recorded press shows a toast and
     * records the time. Example: presses at t and t+1500 exit, but a press at t+2500 only shows
     * the toast again. With clickTime starting at 0, the first press always shows the toast.
     */
    private void exit() {
        if (System.currentTimeMillis() - clickTime > 2000) {
            CommonUtils.showToastMessage(this, getResources().getString(R.string.tab_host_login_out_toast));
            clickTime = System.currentTimeMillis();
        } else {
            AppManager.getAppManager().AppExit(this);
            finish();
        }
    }

    /**
     * Every result, whatever the request code, first resets the bar to the logged-out state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setTabSelected(IS_NOT_LOGIN);
        switch (resultCode) {
            // 0 is Activity.RESULT_CANCELED, which is what arrives when the started activity
            // finishes without setting a result; the stack is cleared.
            case 0:
                removeALlFragmentInBackStack();
                break;
            // 1 matches Activity.RESULT_FIRST_USER; the login fragment is pushed after a prompt.
            case IS_NOT_LOGIN:
                CommonUtils.showToastMessage(this, getResources().getString(R.string.tab_host_please_login));
                startLogin();
                break;
        }
    }

    /**
     * Loads banner items in the background and fills the banner pager; only a J000000 response
     * changes anything, so a failed request leaves the current banners as they are.
     */
    private void initTopNewsDate() {
        new AsyncTask<Void, Void, Integer>() {
            private String code;
            private String message;
            private JSONObject jsonObject;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    CookieHttpUtils httpUtils = new CookieHttpUtils();
                    String json = httpUtils.doGet("https://api.club.example/v2/top/news", null, "utf-8", TabHostActivity.this);
                    Log.d(TAG, "json:" + json);
                    // Any non-null body returns 0 even when JSON parsing failed; then code stays
                    // null and code.equals throws in onPostExecute, which is caught and logged by
                    // the outer catch.
                    if (json != null) {
                        try {
                            jsonObject = new JSONObject(json);
                            code = jsonObject.getString("code");
                            message = jsonObject.getString("message");
                        } catch (JSONException e) {
                            Log.e(TAG, "initTopNewsDate", e);
                        }
                        return 0;
                    }
                    return 1;
                } catch (Exception e) {
                    Log.e(TAG, "initTopNewsDate", e);
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    switch (result) {
                        case 0:
                            // Only J000000 builds banners; other codes and result 1 do nothing.
                            if (code.equals("J000000")) {
                                try {
                                    JSONObject reJsonObject = jsonObject
                                            .getJSONObject("result");
                                    reJsonObject.getInt("count");
                                    JSONArray events = reJsonObject.getJSONArray("events");
                                    // An empty or missing events array keeps the previous banners
                                    // and topDatas.
                                    if (events == null || events.length() == 0) {
                                        return;
                                    }
                                    // topDatas is replaced before the loop, and every event needs
                                    // all six string keys. A missing key throws mid-loop, leaving
                                    // topDatas partly filled while setBanners is skipped.
                                    topDatas = new TopNewsBean[events.length()];
                                    for (int index = 0; index < events.length(); index++) {
                                        JSONObject evJsonObject = events.getJSONObject(index);
                                        String id = evJsonObject.getString("id");
                                        String eventType = evJsonObject.getString("eventType");
                                        String title = evJsonObject.getString("title");
                                        String imagePath = evJsonObject.getString("imagePath");
                                        String url = evJsonObject.getString("url");
                                        String content = evJsonObject.getString("content");
                                        topDatas[index] = new TopNewsBean(id, eventType, title, imagePath, url, content);
                                    }
                                    bannersPager.setBanners(topDatas);
                                } catch (JSONException e) {
                                    Log.e(TAG, "json error", e);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "initTopNewsDate", e);
                }
            }
        }.execute();
    }

    /**
     * Serves the prebuilt views in iconLayouts as pages; the page view itself is the key, so
     * isViewFromObject compares identity.
     */
    private class IconsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return iconLayouts != null ? iconLayouts.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * The same view instance is added each time its page is created; destroyItem detaches it
         * but the list keeps it for reuse.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(iconLayouts.get(position));
            return iconLayouts.get(position);
        }

        /**
         * Removes by position from the list, which works because each position always maps to the
         * same view.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(iconLayouts.get(position));
        }
    }
}
