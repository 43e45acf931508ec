/*
 * Shows a paged list of events from the event-list endpoint, six per page, with pull-to-refresh
 * and a self-loading footer. onCreateView binds the views, creates datas and its adapter, and
 * requests page 1. Reaching the list end or pulling down posts a message to the handler, which
 * either asks for the next page or clears everything and restarts at page 1. Each request runs in
 * an AsyncTask whose onPostExecute appends parsed events, updates allCount and resets the footer
 * and spinner.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.CouponAdapter;
import cn.com.norvivel.buzz.entity.Event;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "MyCouponFragment";
	private RelativeLayout backLayout;
	private SwipeRefreshLayout swipeLayout;
	CouponAdapter adapter;
	private List<Event> datas;
	private AutoLoadListView listView;
	private int allCount = 0;
	public static final int MSG_LOAD_MORE = 0;
	public static final int MSG_REFRESH = 1;
	private static final int LIMIT = 6;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_MORE:
				// allCount is the number of events loaded so far. Example: pages 1 and 2 bring 6
				// and 4 events, so allCount is 10 and ceil(10/6) is 2; page 2 <= 2 fetches page 3.
				// If page 3 is empty, the next check is 3 <= 2, which fails and shows TheEnd.
				if (page <= Math.ceil(allCount / Double.valueOf(LIMIT))) {
					getList(++page, LIMIT);
				} else {
					listView.setState(LoadingFooter.State.TheEnd);
				}
				break;
			case MSG_REFRESH:
				listView.smoothScrollToPosition(0);
				datas.clear();
				adapter.notifyDataSetChanged();
				// allCount keeps its old value until the page-1 response replaces it.
				page = 1;
				getList(page, LIMIT);
				break;
			}
		}
	};
	private int page = 1;
	public int mvAllCount = 0;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_page_coupon_fragment, null);
		initView(view);
		// initView must run first, because initDatas uses listView and the getList callback uses
		// swipeLayout.
		initDatas();
		return view;
	}

	private void initDatas() {
		datas = new ArrayList<Event>();
		adapter = new CouponAdapter(getActivity(), datas);
		listView.setAdapter(adapter);
		getList(page, LIMIT);
		listView.setOnLoadNextListener(new AutoLoadListView.OnLoadNextListener() {
			@Override
			public void onLoadNext() {
				listView.setState(LoadingFooter.State.Loading);
				handler.sendEmptyMessage(MSG_LOAD_MORE);
			}
		});

	}

	private void initView(View view) {
		((TextView) view.findViewById(R.id.title_text)).setText(R.string.activity_area);
		listView = (AutoLoadListView) view.findViewById(R.id.lv_my_page_coupon);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_green_light,
				android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
		swipeLayout.setOnRefreshListener(this);
		backLayout = (RelativeLayout) view.findViewById(R.id.photo_back);
		// The back area calls the activity's back handling directly. This is apart from
		// BaseFragment's title_left_back listener, which onViewCreated wires after this view is
		// returned.
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	public void onRefresh() {
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	/* load one page of events */
	public void getList(final int page, final int limit) {
		// Without a network, no request is made and the footer and the refresh spinner are reset
		// at once.
		if (CookieHttpUtils.isNetworkAvailable(getActivity())) {
			new AsyncTask<Integer, Void, String>() {

				@Override
				protected String doInBackground(Integer... params) {
					String stResult = null;
					try {
						CookieHttpUtils httpUtils = new CookieHttpUtils();
						Map<String, String> query = new HashMap<String, String>();
						// 把参数加到url里
						query.put("page", "" + params[0]);
						query.put("limit", "" + params[1]);
						// Any exception is logged and leaves stResult null, which onPostExecute
						// treats as no data.
						stResult = httpUtils.doGet("https://api.example/v1/event/list", query, "UTF-8", getActivity());
						Log.d(TAG, "http return json:" + stResult);
					} catch (Exception e) {
						Log.e(TAG, "getList", e);
					}
					return stResult;
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						JSONObject json = null;
						try {
							json = new JSONObject(result);
							String code = json.getString("code");
							// Only this code counts as success; any other code leaves datas
							// unchanged and just resets the footer and spinner below.
							if (code.equals("J000000")) {
								JSONObject results = json.getJSONObject("result");
								JSONArray events = results.getJSONArray("events");
								int eventsLength = events.length();
								if (eventsLength > 0) {
									for (int i = 0; i < eventsLength; i++) {
										JSONObject eventJson = events.getJSONObject(i);
										// Numeric fields become strings, and the three timestamps
										// are formatted as yyyy/MM/dd HH:mm:ss. A missing or
										// mistyped field throws JSONException, and events appended
										// earlier in the loop stay in datas.
										datas.add(new Event(eventJson.getInt("id") + "",
												eventJson.getInt("eventType") + "", eventJson.getString("title"),
												eventJson.getString("imagePath"), eventJson.getString("url"),
												CommonUtils.timeStampToDateStr(
														eventJson.getLong("publishDateFrom"),
														"yyyy/MM/dd HH:mm:ss"),
												eventJson.getInt("publishFlg") + "",
												eventJson.getInt("userType") + "",
												eventJson.getInt("publishType") + "",
												eventJson.getInt("pushFlg") + "",
												eventJson.getInt("pushType") + "",
												eventJson.getString("pushInfo"),
												eventJson.getInt("createId") + "", "",
												CommonUtils.timeStampToDateStr(
														eventJson.getLong("createdAt"),
														"yyyy/MM/dd HH:mm:ss"),
												CommonUtils.timeStampToDateStr(
														eventJson.getLong("updatedAt"),
														"yyyy/MM/dd HH:mm:ss"),
												eventJson.getString("content")));
									}
									listView.setState(LoadingFooter.State.Idle);
								} else {
									listView.setState(LoadingFooter.State.TheEnd);
								}
								allCount = datas.size();
								adapter.setData(datas);
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							Log.e(TAG, "json error", e);
						}
					}
					// Runs on every path, so the footer ends Idle even after TheEnd was set for an
					// empty page. The page bound in the handler then sets TheEnd on the next
					// load-more.
					listView.setState(LoadingFooter.State.Idle);
					swipeLayout.setRefreshing(false);
				}

			}.execute(page, limit);
		} else {
			listView.setState(LoadingFooter.State.Idle);
			swipeLayout.setRefreshing(false);
		}
	}
}
