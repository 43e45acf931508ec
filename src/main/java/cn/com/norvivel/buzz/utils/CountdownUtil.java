/*
 * Shows a countdown while keeping a button unclickable. Each tick disables the button and writes
 * the whole seconds left, followed by a string resource, into a text view. Finishing re-enables
 * the button and clears the text.
 */
package cn.com.norvivel.buzz.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;

public class CountdownUtil extends CountDownTimer {

	private Button mButtonGetauthcode;
	private TextView mTextAuthcodeTime;
	private Context mContext;
	private String captcha;

	public CountdownUtil(long millisInFuture, long countDownInterval, Context context, Button buttonGetauthcode, TextView textAuthcodeTime, String captcha) {
		super(millisInFuture, countDownInterval);
		mButtonGetauthcode = buttonGetauthcode;
		mTextAuthcodeTime = textAuthcodeTime;
		this.captcha = captcha;
		mContext = context;
	}

	@Override
	public void onFinish() {
		captcha = null;
		mButtonGetauthcode.setClickable(true);

		mTextAuthcodeTime.setText("");
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mTextAuthcodeTime.setTextColor(mContext.getResources().getColor(R.color.authcod_color));
		mButtonGetauthcode.setClickable(false);
		// Integer division truncates, so 59,999 ms left shows as 59.
		mTextAuthcodeTime.setText(millisUntilFinished / 1000 + mContext.getString(R.string.authcod_send_time));
	}

}
