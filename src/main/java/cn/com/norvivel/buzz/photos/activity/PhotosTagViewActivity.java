/*
 * Lets the user attach a text tag and a date to a photo before sharing it. onCreate reads the
 * photo and thumbnail paths from the intent, wires the views and starts a background fetch of
 * online labels. When that fetch succeeds, the labels are merged with tags already stored in the
 * local photo database and shown in the TagView. A year/month/day wheel picker writes the chosen
 * date into birthday. The save button inserts a not-yet-uploaded record into PhotosDB, then
 * forwards the paths, tag and date to PhotosShareActivity. The wheels, the day-range scroll
 * listener and the confirm button all share the year, month and day fields.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.entity.PhotosDBEntity;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.tagview.OnTagClickListener;
import cn.com.norvivel.buzz.tagview.Tag;
import cn.com.norvivel.buzz.tagview.TagView;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.widgets.datepicker.NumericWheelAdapter;
import cn.com.norvivel.buzz.widgets.datepicker.OnWheelScrollListener;
import cn.com.norvivel.buzz.widgets.datepicker.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosTagViewActivity extends Activity {
	private static final String TAG = "PhotosTagViewActivity";

    private RelativeLayout photoBack,rtSaveShare;
    private LinearLayout rlSearch,llDatepicker,llDatewindow;   
    private TagView tagView;
    private EditText tvTag;
    private TextView tvTagDate;
    private String path,thumbnaiPath;
	private WheelView year,month,day;
	private String birthday;
	private LayoutInflater inflater;
	private JSONArray labels;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_tagview);
        path = getIntent().getStringExtra("path");
        thumbnaiPath = getIntent().getStringExtra("thumbnaiPath");
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        initView();  
        // Must follow initView, which assigns llDatepicker; getDataPick also needs the inflater
        // assigned a few lines above.
        llDatepicker.addView(getDataPick());
    }

    private void initView(){
    	((TextView)findViewById(R.id.title_text)).setText("标签&日期");
    	photoBack = (RelativeLayout)findViewById(R.id.photo_back);  
    	rtSaveShare = (RelativeLayout)findViewById(R.id.rt_saveShare);
    	tagView = (TagView) findViewById(R.id.tagview);
    	tvTag = (EditText)findViewById(R.id.ed_tag);
    	tvTagDate = (TextView)findViewById(R.id.tv_tagDate);
    	rlSearch = (LinearLayout)findViewById(R.id.rlSearch);
    	llDatepicker = (LinearLayout)findViewById(R.id.ll_datepicker);
    	llDatewindow = (LinearLayout)findViewById(R.id.ll_datewindow);
        // Defaults to today in the same yyyy/MM/dd shape the picker's confirm button builds, so
        // the shown text and the forwarded value match until the user picks another date.
        birthday = CommonUtils.getCurrentTime("yyyy/MM/dd");
        tvTagDate.setText(birthday);

        // Asynchronous: it returns at once, and the tag chips appear later, when onPostExecute
        // runs on the UI thread.
        getTagList();
        
        rlSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tagView.setVisibility(View.VISIBLE);
			}
		});
    	
    	tagView.setOnTagClickListener(new OnTagClickListener() {
			@Override
			public void onTagClick(Tag tag, int position) {
				String stTag = tvTag.getText().toString();
                // A tap fills the tag field only when it is empty, so text the user already typed
                // or picked is never overwritten.
                if(TextUtils.isEmpty(stTag)){
                	tvTag.setText(tag.text);
                }
			}
		});

    	llDatewindow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llDatepicker.setVisibility(View.VISIBLE);				
			}
		});
    	
    	rtSaveShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                String currentTime = CommonUtils.getPhotosNameTime();
                //存数据到数据库 
                PhotosDBEntity mDbEntity = new PhotosDBEntity();
                mDbEntity.setUserId(PreferencesUtils.getUserID(getApplication()));
                mDbEntity.setName(currentTime);
                mDbEntity.setTitle(getString(R.string.photo_share_default_description));
                mDbEntity.setUploaddate(System.currentTimeMillis());
                mDbEntity.setPhoto(path);
                mDbEntity.setPhotoThumbnail(thumbnaiPath);
                // 0 marks the record as not yet uploaded.
                mDbEntity.setIsUploadSuccess(0);
                String tag = tvTag.getText().toString().trim();
                // trim() never returns null, so a blank or whitespace-only entry is stored as a
                // null tag rather than an empty string.
                if(tag !=null && !"".equals(tag)){
                	mDbEntity.setTag(tag);
                } else{
                	mDbEntity.setTag(null);
                }
                PhotosDB.getInstance(PhotosTagViewActivity.this).insertPhotosInfo(mDbEntity);                
				Intent mIntent = new Intent(PhotosTagViewActivity.this,PhotosShareActivity.class);
				mIntent.putExtra("mark", "PhotosTagViewActivity");
				mIntent.putExtra("path", path);
				mIntent.putExtra("currentTime", currentTime);
	            mIntent.putExtra("thumbnaiPath", thumbnaiPath);
	            mIntent.putExtra("photoTag", tvTag.getText().toString());
	            // The picked date travels only in the intent; the database record above does not
	            // receive it.
	            mIntent.putExtra("photoTagDate", birthday);
				startActivity(mIntent);
				// Finishing removes this screen, so pressing back on the share screen does not
				// return here.
				finish();
			}
		});
 
		photoBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
	    });

    }    

    /**
     * Builds the tag chips from two sources, local tags first and then online label names from
     * labels. Each text is kept once, in first-seen order, and null or empty text is skipped. For
     * example, local [a, b] and online [b, c] give chips a, b, c. It is called only after a
     * successful label fetch, so the local tags also appear only then.
     */
    private void setTagData() {
    	List<String> list = new ArrayList<String>();
		List<String> tagNoRepeatList = new ArrayList<String>();
		List<String> localTagList = PhotosDB.getInstance(this).getLocalPhotoTags();
		for (String local : localTagList) {
			if (!tagNoRepeatList.contains(local) && local != null && !"".equals(local)) {
				tagNoRepeatList.add(local);
			}
		}

		if (labels != null) {
			for (int i = 0; i < labels.length(); i++) {
				try {
					// A label without a name field throws JSONException, which skips just that
					// entry and keeps the loop going.
					String onLine = labels.getJSONObject(i).getString("name");
					if (!tagNoRepeatList.contains(onLine) && onLine != null && !"".equals(onLine)) {
						tagNoRepeatList.add(onLine);
					}
				} catch (JSONException e) {
					Log.e("PhotosTagViewActivity","setTagData", e);
				}
			}
		}
		
		for (String tagText : tagNoRepeatList) {
			Tag tag = new Tag(tagText, "#00FFFFFF");
			tag.tagTextColor = Color.parseColor("#747474");
			tag.tagTextSize = 14.0f;
			tag.strokeWidth = 1;
			tag.radius = 100f;
			tagView.add(tag);
		}
    }
    
	/**
	 * Registered on the year and month wheels only; the day wheel has no scroll listener.
	 */
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
			// The day range follows the year and month; a day past the month's end becomes its last.
			int days = getDay(year.getCurrentItem() + 1950, month.getCurrentItem() + 1);
			// Wheel items are zero-based, so days - 1 is the month's last day. Example: day item
			// 30 (the 31st) with the month moved to 4 gives days 30 and curDay = min(30, 29) = 29,
			// which is the 30th.
			int curDay = Math.min(day.getCurrentItem(), days - 1);
			// Replacing the adapter changes the day range, so the current day is set again right
			// after.
			initDay(year.getCurrentItem() + 1950, month.getCurrentItem() + 1);
			day.setCurrentItem(curDay);
		}
	};
	
	/**
	 * @Description: 得到dataPick
	 */
	private View getDataPick() {
		// Item index equals value minus the wheel's first value, so year item 0 is 1950 and month
		// item 0 is month 1; every wheel starts on today.
		Calendar c = Calendar.getInstance();
		int norYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH) + 1;// 通过Calendar算出的月数要+1
		int curDate = c.get(Calendar.DATE);
		View view = inflater.inflate(R.layout.wheel_date_picker, null);
		year = (WheelView) view.findViewById(R.id.year);
		// The year range ends at the current year, so later years cannot be picked.
		year.setAdapter(new NumericWheelAdapter(1950, norYear));// 设置"年"的显示数据
		year.setLabel("年");// 添加文字
		year.setCyclic(true);// 可循环滚动
		year.addScrollingListener(scrollListener);

		month = (WheelView) view.findViewById(R.id.month);
		month.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));// 设置"月"的显示数据
		month.setLabel("月");
		month.setCyclic(true);
		month.addScrollingListener(scrollListener);

		day = (WheelView) view.findViewById(R.id.day);
		// The day range is set here from the current year and month. The scroll listener rebuilds
		// it when the year or month wheel is moved.
		initDay(norYear, curMonth);
		day.setLabel("日");
		day.setCyclic(true);
		// 设置当前时间
		year.setCurrentItem(norYear - 1950);
		month.setCurrentItem(curMonth - 1);
		day.setCurrentItem(curDate - 1);
		
		Button bt = (Button) view.findViewById(R.id.bt_sure);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds yyyy/MM/dd from the item indexes and zero-pads month and day: month
				// item 2 and day item 8 give .../03/09.
				birthday = (year.getCurrentItem() + 1950) + "/"
						+ ((month.getCurrentItem() + 1) < 10 ? "0"
								+ (month.getCurrentItem() + 1) : (month
								.getCurrentItem() + 1))
						+ "/"
						+ ((day.getCurrentItem() + 1) < 10 ? "0"
								+ (day.getCurrentItem() + 1) : (day
								.getCurrentItem() + 1));
				tvTagDate.setText(birthday);
				llDatepicker.setVisibility(View.GONE);
			}
		});
		Button cancel = (Button) view.findViewById(R.id.bt_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llDatepicker.setVisibility(View.GONE);				
			}
		});
		return view;
	}
	
	/**
	 * @Description: 根据年 月 获取对应的日
	 * @param year
	 * @param month
	 * @return int
	 */
	private int getDay(int year, int month) {
		// February gets 29 days when year % 4 is 0 and 28 otherwise; months 4, 6, 9 and 11 fall to
		// the default of 30.
		boolean flag = false;
		switch (year % 4) {
		case 0:
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		int day = -1;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			day = flag ? 29 : 28;
			break;
		default:
			day = 30;
			break;
		}
		return day;
	}
	
	private void initDay(int year, int month) {
		// Swaps in a new day adapter running from 1 to the month's length, formatted with two
		// digits.
		day.setAdapter(new NumericWheelAdapter(1, getDay(year, month), "%02d"));
	}

	private void getTagList() {
		// The network call runs in doInBackground, while labels and the TagView are touched only
		// in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				try {
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					Map<String, String> params = new HashMap<String, String>();
					// Only the first page, of at most 30 labels, is requested.
					params.put("page", "1");
					params.put("limit", "30");

					String json = httpUtils.doGet("https://apiclub.example/v1/label/list", params, "UTF-8",
							PhotosTagViewActivity.this);
					Log.d(TAG, "tag_api return:" + json);
					return json;

				} catch (Exception e) {
					Log.e(TAG, "getTagList", e);
				}
				// null signals a failed request, and onPostExecute then adds no tags at all.
				return null;
			}

			@Override
			protected void onPostExecute(String json) {
				if (json != null) {
					try {
						JSONObject j = new JSONObject(json);
						// Any other code leaves labels unset and adds no tags. A missing field
						// throws, is logged, and has the same effect.
						if (j.getString("code").equals("J000000")) {
							JSONObject content = j.getJSONObject("result");
							labels = content.getJSONArray("labels");
							setTagData();
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception when getTagList()", e);
					}
				}
			}
		}.execute();
	}
	
	
}
