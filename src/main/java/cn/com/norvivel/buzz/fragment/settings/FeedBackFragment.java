/*
 * Collects a feedback text and contact information, checks that both are filled in and that the
 * network is up, then posts them to the feedback endpoint in the background and shows the server's
 * reply. The Resources object is taken in onCreateView and used later for the dialog and progress
 * strings. On a success code the server's message is toasted and the fragment is removed through
 * mActivity. Any other outcome leaves the screen open and shows a dialog.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackFragment extends BaseFragment {

    private static final String TAG = "FeedBackFragment";

    private Resources resources;
    
    private Button btnSend;
    private EditText editContent,editTel;
    
    String mCookie = "";

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.feedback, null);

        initView(view);
        // Set before any click can happen, since onClick and send both read strings through it.
        resources = getResources();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.feedback);
    }

    private void initView(View view) {
        editContent = (EditText) view.findViewById(R.id.edit_feedback);
        editTel = (EditText) view.findViewById(R.id.edit_feedback_tel);
        btnSend = (Button) view.findViewById(R.id.btn_feedback_send);
    	btnSend.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
    	// The trimmed copies are used only for the emptiness checks, so a field holding just
    	// spaces counts as empty.
    	String content = editContent.getText().toString().trim();
    	String tel = editTel.getText().toString().trim();
        super.onClick(v);
        
        
        switch (v.getId()) {
        case R.id.btn_feedback_send:
        	if(!content.equals("")&&content!=null){
        		if(!tel.equals("")&&tel!=null){
              	  	if(CommonUtils.isNetworkAvailable(getActivity())){
        			   // The raw field text, not the trimmed copies, is what gets posted.
        			   send(editContent.getText().toString(), editTel.getText().toString());
                	} else {
                		 CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
                	}
        		}else{
        			// Contact info is checked only when content is present. If both fields are
        			// empty, only the content error is shown.
        			CommonUtils.showDialogMessage(getActivity(), resources.getString(R.string.feed_back_tel_error ));
        		}
        	}else{
        		CommonUtils.showDialogMessage(getActivity(), resources.getString(R.string.feed_back_error));
        	}
        	
            break;
        default:
            break;
        }
    }
    
    /** 信息发送**/
    
    private void send(final String content,final String contactInfo) {
    	// The two strings travel through execute as varargs and arrive in doInBackground as
    	// datas[0] (content) and datas[1] (contact info).
    	new AsyncTask<String, Void, Boolean>()
    	{
    		private String json;

    		@Override
    		protected void onPreExecute()
    		{
    			ProgressHelper.getInstance().show(getActivity(), resources.getString(R.string.feed_back_load));
    		}
    		
			@Override
			protected Boolean doInBackground(String... datas) {
				
				Boolean flg = false;
				try
				{
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("content", datas[0]);
					maps.put("contactInfo", datas[1]);
					String urlString = "https://api.example/v1/feedback";
					json = httpUtils.doPost(urlString, maps, "utf-8", mActivity);
					Log.d(TAG,"API:" + urlString);
					Log.d(TAG,"return_json:" + json);
					// Any non-null body counts as true here, whatever its code. The server's
					// verdict is read only in onPostExecute.
					if (json != null)
					{
						flg = true;
					}
					else
					{
						flg = false;
					}
				}
				catch (Exception e)
				{
					 Log.e(TAG, " AsyncTask doInBackground error in function send()",e);
					 flg = false;
				}
				
				return flg;
			}
			
			 @Override
		        protected void onPostExecute(Boolean result) {
		            try
		            {
		                ProgressHelper.getInstance().cancel(getActivity());
		                // false covers both a null body and an exception during the request, and
		                // it shows the generic submit error.
		                if (result) {
		                    try{
		                    JSONObject jsonObject = new JSONObject(json);
		                    String statusCodes = jsonObject.getString("code");
		                    String message = jsonObject.getString("message");
		                    // Both "code" and "message" must be present. If either is missing, the
		                    // JSONException is only logged and the user sees no message, although
		                    // the progress dialog has already closed.
		                    if (statusCodes.equals("J000000")) {
		                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		                        mActivity.removeSingleFragment();
		                    } else {
		                    	
		                        CommonUtils.showDialogMessage(getActivity(), message);
		                    }
		                    }catch(JSONException e){
		                    	Log.e(TAG, "json error" ,e);
		                    }
		                } else {
		                    CommonUtils.showDialogMessage(getActivity(), resources.getString(R.string.feed_back_submit_error));
		                }
		            } catch (Exception e){
		                Log.e(TAG, " AsyncTask onPostExecute error in function send()",e);
		            } 
		        }
		}.execute(content,contactInfo);
    }
}
