/*
 * Lets the user edit a text passed in as extra_text and hands it back to the caller. Tapping the
 * submit icon or the top area finishes with RESULT_FIRST_USER and puts the edited text under the
 * same extra key. The cancel icon finishes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package cn.com.norvivel.buzz.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.photos.activity.PhotosEditdActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ImageAddTextActivity extends Activity implements View.OnClickListener {

    private ImageView cancelImg;
    private ImageView submitImg;
    private EditText editText;
    private String text;
    private RelativeLayout rlTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_add_text);
        text = getIntent().getStringExtra("extra_text");
        editText = (EditText) findViewById(R.id.edt_text);
        cancelImg = (ImageView) findViewById(R.id.iv_cancel);
        submitImg = (ImageView) findViewById(R.id.iv_submit);
        rlTop = (RelativeLayout) findViewById(R.id.rl_top);

        rlTop.setOnClickListener(this);
        cancelImg.setOnClickListener(this);
        submitImg.setOnClickListener(this);
        editText.setText(text);
        editText.requestFocus();
        // The soft keyboard is requested 300 ms later on the timer's thread, after focus has been
        // set, rather than at once while the activity is still being created.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
                timer.cancel(); // its one task done, the Timer's thread ends
            }
        }, 300);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_top:
            case R.id.iv_submit:
                // The class named in this intent is not started; setResult only delivers the extra
                // to whichever activity started this one for a result.
                Intent i = new Intent(this, PhotosEditdActivity.class);
                i.putExtra("extra_text", editText.getText().toString());
                setResult(RESULT_FIRST_USER, i);
                finish();
                break;
            case R.id.iv_cancel:
                finish();
                break;
            default:
                break;
        }
    }

}
