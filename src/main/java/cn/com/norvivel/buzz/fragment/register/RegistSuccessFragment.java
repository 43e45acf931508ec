/*
 * onCreateView inflates the layout and writes the "username" argument into its text view.
 * onViewCreated then sets the screen title through BaseFragment.
 */
package cn.com.norvivel.buzz.fragment.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;

/**
 * Shown after a registration has logged in: the initial nickname given in the argument "username".
 */
public class RegistSuccessFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.regist_success, null);
        TextView mInitialUserNameTv = (TextView) view.findViewById(R.id.mInitialUserNameTv);
        // Arguments must be set; if the "username" key is missing, getString returns null and that
        // null is passed to the text view.
        mInitialUserNameTv.setText(getArguments().getString("username"));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.regist_success);
    }
}
