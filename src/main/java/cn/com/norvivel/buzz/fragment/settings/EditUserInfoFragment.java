/*
 * Shows the user's stored nickname with a tip saying whether the one allowed nickname change is
 * still available, and offers rows that open the nickname editor and the password reset screen.
 * The nickname and the edited flag both come from PreferencesUtils. updateUserName re-reads them
 * when the view is created and again whenever the nickname editor reports a successful change.
 * That report is also forwarded to a listener an outer owner can register here, so both this
 * screen and its owner refresh.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.fragment.register.ResetPasswordFragment;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

public class EditUserInfoFragment extends BaseFragment
{
    private static final String TAG = "EditUserInfoFragment";

    private RelativeLayout rlUserName;
    private RelativeLayout rlPassword;
    private TextView tvUserName;
    private TextView tvUserNameEditTip;

    /**
     * Optional outer listener. It is called only after this screen has refreshed itself from a
     * successful nickname change, and it may stay null.
     */
    private EditUserNameFragment.OnUserNameUpdatedListener mOnUserNameUpdatedListener;

    public void setOnUserNameUpdatedListener(EditUserNameFragment.OnUserNameUpdatedListener listener)
    {
        mOnUserNameUpdatedListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Passing a null root means the root layout parameters in the XML are not resolved against
        // a container, which the lint suppression above acknowledges.
        View view = inflater.inflate(R.layout.edit_user_info, null);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.edit_user_info);
        updateUserName();
    }

    private void initView(View view)
    {
        rlUserName = (RelativeLayout) view.findViewById(R.id.rl_user_info);
        rlPassword = (RelativeLayout) view.findViewById(R.id.rl_password);
        tvUserName = (TextView) view.findViewById(R.id.tv_username);
        tvUserNameEditTip = (TextView) view.findViewById(R.id.tv_username_edit_tip);
        rlUserName.setOnClickListener(this);
        rlPassword.setOnClickListener(this);
    }

    /**
     * An empty stored nickname leaves whatever text the layout already holds. Once the edited flag
     * is set, the row is made non-clickable, so onClick does not open the editor a second time;
     * nothing here makes the row clickable again.
     */
    private void updateUserName()
    {
        String userName = PreferencesUtils.getNickName(getActivity());
        if (!TextUtils.isEmpty(userName))
        {
            tvUserName.setText(userName);
        }
        if(!PreferencesUtils.istNickNameEditedAready(getActivity()))
        {
            tvUserNameEditTip.setText(getActivity().getString(R.string.username_can_edit_once));
        }
        else
        {
            tvUserNameEditTip.setText(R.string.username_aready_edited);
            rlUserName.setClickable(false);
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.rl_user_info:
            {
                EditUserNameFragment editUserNameFragment = new EditUserNameFragment();
                // The inner listener refreshes this screen first and then forwards to the outer
                // listener, so the owner sees the preferences already updated.
                editUserNameFragment.setOnUserNameUpdatedListener(new EditUserNameFragment.
                        OnUserNameUpdatedListener()
                {
                    @Override
                    public void onUserNameUpdated()
                    {
                        updateUserName();
                        if (null != mOnUserNameUpdatedListener)
                        {
                            mOnUserNameUpdatedListener.onUserNameUpdated();
                        }
                    }
                });
                mActivity.addFragment(editUserNameFragment);
                break;
            }
            case R.id.rl_password:
            {
                ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
                mActivity.addFragment(resetPasswordFragment);
                break;
            }
            default:
                break;
        }
    }
}
