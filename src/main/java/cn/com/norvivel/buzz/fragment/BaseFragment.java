/*
 * Gives fragments a shared base. On attach it keeps the host as a BaseActivity and opens a Volley
 * request queue, which onDetach stops. Once the view exists, it binds optional title-bar views by
 * id and sends back and camera clicks to onClick. The title setters act only on views the layout
 * really contains. A back click hides the soft keyboard and asks the activity to remove the
 * fragment, and the root view consumes the touches that reach it.
 */
package cn.com.norvivel.buzz.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.BaseActivity;
import cn.com.norvivel.buzz.utils.APIValue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BaseFragment extends Fragment implements View.OnClickListener,APIValue,View.OnTouchListener {
	// Request queue for http accesses
	protected RequestQueue mQueue;
	protected BaseActivity mActivity;
	protected Button titleRightFlashBtn,titleRightPhotoBtn,titleRightChangeBtn;
	private RelativeLayout titleLeftBtn,titleRightLayout;
	private TextView title;
	protected TextView titleRightTv;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means every host must be a BaseActivity, or attaching throws
		// ClassCastException. onClick depends on this field for the window and for
		// removeSingleFragment.
		mActivity = (BaseActivity) activity;
		// Each attach creates its own Volley queue from the host activity; detach stops it.
		mQueue = Volley.newRequestQueue(getActivity());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Ends the dispatcher threads of the queue made in onAttach.
		mQueue.stop();
	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init the title bar views
		title      = (TextView) view.findViewById(R.id.title_text);		
		titleLeftBtn=(RelativeLayout) view.findViewById(R.id.title_left_back);
		titleRightLayout=(RelativeLayout) view.findViewById(R.id.title_right_layout);
		titleRightPhotoBtn=(Button) view.findViewById(R.id.title_right_cameraBtn);
		titleRightTv=(TextView) view.findViewById(R.id.title_right_textTv);
		titleRightFlashBtn=(Button) view.findViewById(R.id.title_right_flashBtn);
		titleRightChangeBtn=(Button) view.findViewById(R.id.title_right_changecameraBtn);
		if (titleLeftBtn != null) {
			titleLeftBtn.setOnClickListener(this);
		}
		if(titleRightPhotoBtn!=null){
			titleRightPhotoBtn.setOnClickListener(this);
		}
		
		// onTouch returns true, so touches that land on the root are consumed instead of passing
		// to views drawn behind this fragment.
		view.setOnTouchListener(this);
	}	

	/**
	 * Set the Title Text
	 * @param resid
	 */
	public void setTitleText(int resid) {
		if(title != null){
			title.setText(resid);
		}
	}
	
	/**
	 * Set the Title Text Color
	 * @param color
	 */
	public void setTitleColor(int color) {
		if(title != null){
			title.setTextColor(color);
		}
	}	

	/**
	 * Hide the left title button
	 */
	public void setTitleLeftButtonInvisible() {
		if(titleLeftBtn != null){
			titleLeftBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setTitleRightText(int resId){
		if(titleRightTv!=null){
			titleRightTv.setText(resId);
		}
	}

	/**
	 * Index 0 shows the camera button, 1 the right text, and 2 both the flash and camera-switch
	 * buttons. Any other value only reveals the surrounding layout. The chosen views are used
	 * without a null check, so the layout must contain them.
	 */
	public void setTitleRightButtonVisible(int index) {
		if(titleRightLayout!=null){
			titleRightLayout.setVisibility(View.VISIBLE);
		}
		if(index==0){
			titleRightPhotoBtn.setVisibility(View.VISIBLE);
		}else if(index==1){
			titleRightTv.setVisibility(View.VISIBLE);
		}else if(index==2){
			titleRightFlashBtn.setVisibility(View.VISIBLE);
			titleRightChangeBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a query suffix from the phone value, for example "123" gives
	 * "&mobile=123&reasonType=1". The value is appended as given, with no URL encoding.
	 */
	public String queryPrama(String mStPhone) {
		String stQuery = "&mobile="+mStPhone;
		stQuery +="&reasonType=1";
		return stQuery;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// click back
		case R.id.title_left_back:
			// hide the soft keyboard
			View view = mActivity.getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			// remove the current fragment
			mActivity.removeSingleFragment();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return true;
	}	
}
