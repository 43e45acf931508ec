/*
 * Camera page of the creation pager, with a single action button. When a boolean read from shared
 * preferences is true, the button opens PhotosAllActivity. Otherwise it sets the IS_NOT_LOGIN
 * result on the host activity and finishes it. getLoginStatus makes the same choice from a server
 * response instead: it fetches the response on a background thread, shows a progress dialog while
 * waiting, and decides on the UI thread in onPostExecute.
 */
package cn.com.norvivel.buzz.fragment.create;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.photos.activity.PhotosAllActivity;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraViewpagerFragment extends BaseFragment{

    private ImageView iv_do;
    /**
     * Result code handed to the host activity when the login check fails.
     */
    private static final int IS_NOT_LOGIN = 1;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CameraViewpagerFragment", "onCreateView------------");
        // Inflated with a null parent, which is why the InflateParams lint warning is suppressed.
        View view = inflater.inflate(R.layout.viewpager_camera_fragment, null);
        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d("CameraViewpagerFragment", "onActivityCreated------------");
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) {
        iv_do = (ImageView) view.findViewById(R.id.imbtn_do);
        // The fragment itself handles the click; onClick calls BaseFragment's handler before its
        // own switch.
        iv_do.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.imbtn_do:
                // The preference flag is the only check here; no network call is made on this
                // path.
                if (PreferencesUtils.getBooleanFromSP(getActivity())) {
                    Intent mIntent = new Intent(getActivity(), PhotosAllActivity.class);
                    startActivity(mIntent);
                } else {
                    Intent intent = new Intent(getActivity(), TabHostActivity.class);
                    // The result is set before finish(), so the activity that started the host for
                    // a result receives code 1 together with this intent.
                    getActivity().setResult(IS_NOT_LOGIN, intent);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    private void getLoginStatus(){
        new AsyncTask<Void,Void,Integer>() {
            private String json;
            @Override
            protected void onPreExecute() {
                ProgressHelper.getInstance().show(getActivity(),getString(R.string.myspace_loading_dote));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Returns 0 only when a response body arrived. A null body or any thrown exception
                // both give 1, so onPostExecute cannot tell them apart.
                try {
                    CookieHttpUtils httpUtils = new CookieHttpUtils();
                    json = httpUtils.doGet("https://api.example/v1/user/login/status", null, "utf-8", getActivity());
                    System.out.println("json" + json);
                    if (json != null){
                        return 0;
                    }
                } catch (Exception e) {
                    Log.e("CameraViewpagerFragment","Exception when getLoginStatus()",e);
                }

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The progress dialog is closed first, on both the success path and the failure
                // path.
                ProgressHelper.getInstance().cancel(getActivity());
                switch (result){
                    case 0:
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Only a "code" field equal to "J000000" opens the photo picker; any
                            // other code takes the same exit as the not-logged-in branch of
                            // onClick. A body that isn't JSON or has no "code" field throws
                            // JSONException, which is only logged, so the user stays on this page.
                            if (jsonObject.getString("code").equals("J000000")){
                                Intent mIntent = new Intent(getActivity(), PhotosAllActivity.class);
                                startActivity(mIntent);
                            } else { // not logged in: return to the tab host
                                Intent intent = new Intent(getActivity(), TabHostActivity.class);
                                getActivity().setResult(IS_NOT_LOGIN, intent);
                                getActivity().finish();
                            }
                        } catch (JSONException e) {
                            Log.e("CameraViewpagerFragment",e.getMessage());
                        }
                        break;
                    case 1:
                        // Result 1 covers both a null body and an exception, and shows the
                        // network_fail message in a dialog.
                        CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
                        break;
                }
            }
        }.execute();
    }
}
