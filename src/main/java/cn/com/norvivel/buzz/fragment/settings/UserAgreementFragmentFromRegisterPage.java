/*
 * Reuses the agreement page for the registration flow but changes its title bar. The back button
 * is hidden, and a right-side close label is shown that triggers the activity's back handling. The
 * title is re-anchored so it stays centred. All title views are looked up after the parent's
 * onViewCreated has set the title text.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;

/**
 * 注册界面阅读用户协议新建fragment类，修改了标题，使其只显示关闭按钮
 */

public class UserAgreementFragmentFromRegisterPage extends UserAgreementFragment {

    private RelativeLayout backLayout;
    private RelativeLayout shutdownLayout;
    private TextView shutdownTv;
    private TextView titleTv;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs first so the parent sets the title text before the title's layout rules are changed
        // below.
        super.onViewCreated(view, savedInstanceState);
        backLayout = (RelativeLayout) view.findViewById(R.id.title_left_back);
        //隐藏返回键
        backLayout.setVisibility(View.GONE);
        //设置关闭键显示
        shutdownLayout = (RelativeLayout) view.findViewById(R.id.title_right_layout);
        shutdownLayout.setVisibility(View.VISIBLE);
        //关闭按钮监听事件，返回上一层界面
        shutdownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through onBackPressed, so it leaves the page the same way the
                // system back key does.
                getActivity().onBackPressed();
            }
        });

        shutdownTv = (TextView) view.findViewById(R.id.title_right_textTv);
        shutdownTv.setText(R.string.shutdown);
        shutdownTv.setVisibility(View.VISIBLE);

        titleTv = (TextView) view.findViewById(R.id.title_text);
        //修改title跟关闭按钮界面布局，避免关闭按钮覆盖标题影响标题居中显示，使标题不在关闭按钮布局显示范围之内，保证标题居中显示的同时完整显示。
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleTv.getLayoutParams();
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // An anchor id of 0 clears the RIGHT_OF rule, leaving CENTER_IN_PARENT as the title's only
        // horizontal rule.
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        titleTv.setLayoutParams(titleLayoutParams);

    }
}
