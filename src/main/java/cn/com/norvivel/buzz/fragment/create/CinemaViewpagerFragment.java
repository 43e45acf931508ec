/*
 * Shows a page offering two cinema templates, each reachable from a start button or its center
 * image. Every tap goes to one helper together with the chosen template. That helper checks a
 * boolean read from preferences. If it is true, the helper clears earlier cinema resources,
 * records the template and opens the photo/video selection screen. Otherwise it finishes the host
 * activity with result code 1 and an intent naming the tab host.
 */
package cn.com.norvivel.buzz.fragment.create;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.cinema.activity.PhotosVideoSelectionActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

public class CinemaViewpagerFragment extends BaseFragment {
    /**
     * The second pair uses the ids imbtn_do and iv_center, the same ids that the template-two page
     * uses.
     */
    private ImageView iv_do_one, iv_do_two, iv_center_one, iv_center_two;
    /**
     * Result code returned to the host activity's caller when the preference check fails.
     */
    private final static int IS_NOT_LOGIN = 1;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager_cinema_fragment, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        iv_do_one = (ImageView) view.findViewById(R.id.imbtn_do_one);
        iv_do_two = (ImageView) view.findViewById(R.id.imbtn_do);
        iv_center_one = (ImageView) view.findViewById(R.id.iv_center_one);
        iv_center_two = (ImageView) view.findViewById(R.id.iv_center);
        iv_do_one.setOnClickListener(this);
        iv_do_two.setOnClickListener(this);
        iv_center_one.setOnClickListener(this);
        iv_center_two.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        PreferencesUtils.getBooleanFromSP(getActivity());
        super.onClick(v);
        // The ids pair up, so either view of a pair starts the same template.
        switch (v.getId()) {
            case R.id.imbtn_do_one:
            case R.id.iv_center_one:
                toMakeOneByMyself(Template.TEMPLATE1);
                break;
            case R.id.imbtn_do:
            case R.id.iv_center:
                toMakeOneByMyself(Template.TEMPLATE2);
                break;
        }
    }

    /**
     * Unlike the template-two page, no template extra is added to the intent here; the choice
     * reaches the selection screen only through CinemaResources.setCurTemplate.
     */
    private void toMakeOneByMyself(Template template) {
        boolean login = PreferencesUtils.getBooleanFromSP(getActivity());
        if (login) {
            // Resources are cleared before the new template is recorded, so the selection screen
            // does not start with files from an earlier session.
            FileUtil.clearCinemaResources(getActivity());
            CinemaResources.setCurTemplate(getActivity(), template, false, null);
            Intent i = new Intent(getActivity(), PhotosVideoSelectionActivity.class);
            startActivity(i);
        } else {
            // Returns result code 1 with an intent naming TabHostActivity, then closes the host
            // activity.
            Intent intent = new Intent(getActivity(), TabHostActivity.class);
            getActivity().setResult(IS_NOT_LOGIN, intent);
            getActivity().finish();
        }
    }
}
