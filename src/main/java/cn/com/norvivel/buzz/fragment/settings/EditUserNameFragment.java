/*
 * Lets the user enter a new nickname, checks it locally and posts it to the nickname change
 * endpoint in the background. On a success code it stores the name in preferences and marks the
 * one-time edit as used. onClick trims the input and validates it, and only then calls
 * saveUserName, which skips the request when the name matches the stored one. The AsyncTask's
 * fields carry the parsed response from doInBackground to onPostExecute. onPostExecute updates
 * preferences before it calls the registered OnUserNameUpdatedListener and then navigates back, so
 * the listener sees the new values.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserNameFragment extends BaseFragment
{
    private static final String TAG = "EditUserInfoFragment";

    private EditText mUserNameET;
    private Button mSaveBtn;
    /**
     * Set by the caller before the fragment is shown. It may be null, in which case a successful
     * change is only stored and toasted.
     */
    private OnUserNameUpdatedListener mOnUserNameUpdatedListener;

    public void setOnUserNameUpdatedListener(OnUserNameUpdatedListener listener)
    {
        mOnUserNameUpdatedListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.edit_user_name, null);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.edit_user_name);
    }

    private void initView(View view)
    {
        mUserNameET = (EditText) view.findViewById(R.id.mUserNameET);
        mSaveBtn = (Button) view.findViewById(R.id.mSaveBtn);
        mSaveBtn.setOnClickListener(this);

        // When PreferencesUtils.getBooleanFromSP returns true, the stored nickname is shown as a
        // hint rather than as text, so the field starts empty and saving it blank fails
        // validation.
        if(PreferencesUtils.getBooleanFromSP(getActivity()))
        {
            mUserNameET.setHint(PreferencesUtils.getNickName(getActivity()));
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.mSaveBtn:
            {
                // Trimming happens before validation, so surrounding spaces neither count toward
                // the length limit nor reach the server.
                String nickname = mUserNameET.getText().toString().trim();
                CommonUtils.exitKeyboard(getActivity());
                if (validateUsername(nickname))
                {
                    saveUserName(nickname);
                }
                break;
            }
        }
    }

    /**
     * Returns true only for a name of 5 to 25 characters inclusive. For example, "abcd" (4
     * characters) and a 26-character name both get the length dialog, while an empty string gets
     * the separate input prompt. Each rejection also moves focus back to the field.
     */
    private boolean validateUsername(String nickname)
    {
        boolean bValid = false;
        if (TextUtils.isEmpty(nickname))
        {
            mUserNameET.requestFocus();
            CommonUtils.showDialogMessage(getActivity(),
                    getString(R.string.please_input_username));
        }
        else if ((nickname.length() < 5) || (nickname.length() > 25))
        {
            mUserNameET.requestFocus();
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.username_length_error));
        }
        else
        {
            bValid = true;
        }
        return bValid;
    }


    private void saveUserName(final String nickname)
    {
        if (TextUtils.isEmpty(nickname))
        {
            mUserNameET.requestFocus();
            CommonUtils.showDialogMessage(getActivity(),
                    getString(R.string.please_input_username));
        }
        // Submitting the same name as the stored one just leaves the screen without a request, so
        // it does not use up the one allowed edit.
        if(nickname.equals(PreferencesUtils.getNickName(getActivity())))
        {
            getActivity().onBackPressed();
        }
        else
        {
            new AsyncTask<Void, Void, Integer>()
            {
                // Written in doInBackground and read in onPostExecute; AsyncTask runs those two in
                // order, so no extra locking is used.
                private JSONObject jsonObject;
                private String code;

                @Override
                protected void onPreExecute()
                {
                    ProgressHelper.getInstance().show(getActivity(), "Load...");
                }

                // 0: a response arrived, 1: network or request failure
                @Override
                protected Integer doInBackground(Void... voids)
                {
                    Integer result = 0;
                    try
                    {
                        CookieHttpUtils httpUtils = new CookieHttpUtils();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("nickname", nickname);
                        String urlString = "https://api.example/v1/member/nickname/change";
                        String resultJson = httpUtils.doPost(urlString, params, "utf-8", getActivity());
                        Log.d(TAG,"API:" + urlString);
                        Log.d(TAG,"return_json:" + resultJson);
                        try
                        {
                            // A null body counts as failure (result 1). A body that is not valid
                            // JSON, or that lacks "code", is logged and still returns 0 with code
                            // left null, which onPostExecute treats as a rejected change.
                            if (resultJson != null)
                            {
                                jsonObject = new JSONObject(resultJson);
                                code = jsonObject.getString("code");
                                result = 0;
                            }
                            else
                            {
                                result = 1;
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.e(TAG, "JSONException", e);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG,"AsyncTask doInBackground error in function saveUserName()", e);
                        result = 1;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Integer result)
                {
                    try
                    {
                        ProgressHelper.getInstance().cancel(getActivity());
                        // Result 0 means some body arrived, so the server's "code" decides
                        // success. Result 1 shows the network error dialog.
                        switch (result)
                        {
                            case 0:
                            {
                                // Only "J000000" counts as success. Any other code, including a
                                // null one, falls through to the error toasts below.
                                if ("J000000".equals(code))
                                {
                                    mUserNameET.setHint(nickname);
                                    // Preferences are written before the listener fires, so a
                                    // listener that re-reads them, such as the settings screen's
                                    // refresh, sees both the new nickname and the edited flag.
                                    PreferencesUtils.saveNickName(getActivity(), nickname);
                                    PreferencesUtils.setNickNameEditedAready(getActivity(), true);
                                    if (null != mOnUserNameUpdatedListener)
                                    {
                                        mOnUserNameUpdatedListener.onUserNameUpdated();
                                    }
                                    CommonUtils.showToastMessage(getActivity(), getActivity().
                                        getString(R.string.username_edit_success));
                                    getActivity().onBackPressed();
                                }
                                else
                                {
                                    // jsonObject is non-null when the body parsed, and then the
                                    // server's own "message" is shown. If the body did not parse,
                                    // the generic error string is used instead. A missing
                                    // "message" makes getString throw, and the outer catch only
                                    // logs it.
                                    if (jsonObject != null)
                                    {
                                        CommonUtils.showToastMessage(getActivity(), jsonObject.getString("message"));
                                    }
                                    else
                                    {
                                        CommonUtils.showToastMessage(getActivity(), getActivity().getString(R.string.username_edit_error));
                                    }
                                }
                                break;
                            }
                            case 1:
                            {
                                CommonUtils.showDialogMessage(getActivity(), getActivity().getString(R.string.setting_loginout_internet_error));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "AsyncTask onPostExecute error in function saveUserName()", e);
                    }
                }
            }.execute();
        }
    }

    /**
     * Callback fired from onPostExecute after a successful nickname change has been saved locally.
     */
    public interface OnUserNameUpdatedListener
    {
        void onUserNameUpdated();
    }
}
