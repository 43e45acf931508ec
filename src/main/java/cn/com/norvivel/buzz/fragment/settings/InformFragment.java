/*
 * Lets the user pick a province and a city from two linked spinners and saves the choice as the
 * user's city on the server. The starting positions come from the stored city id, looked up
 * through GetAddressUtil, or else from the positions stored by setInform. Picking a province
 * reloads the city list through updateSpinner. A city selection that counts as the user's stores
 * the positions and calls setCityId, which posts the city code and, on a success code, stores it
 * as the new city id. The status counter tells the user's selections apart from those made during
 * setup.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.GetAddressUtil;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InformFragment extends BaseFragment
{
    private static final String TAG = "InformFragment";
    private GetAddressUtil getAddressUtil;
    private ArrayAdapter provinceAdapter;
    private ArrayAdapter cityAdapter;
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private int province_position;
    private int city_position;
    /**
     * Counts city selections, plus province selections made after the first city one. The first
     * city selection only raises it to 1, and every city selection after that saves.
     */
    private int status = 0;
    private List<String> provinceList;
    private List<String> cityList;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_inform, null);
        initView(view);

        return view;
    }

    private void initView(View view)
    {
        int cityId;
        int position[];
        getAddressUtil = new GetAddressUtil(mActivity);
        cityId = PreferencesUtils.getCityId(getActivity());
        // -1 means no city id is stored, so the positions last saved by setInform are used
        // instead.
        if (cityId != -1)
        {
            position = getAddressUtil.getPositionByCode("" + cityId);
            province_position = position[0];
            city_position = position[1];
        }
        else
        {
            position = PreferencesUtils.getInform(getActivity());
            province_position = position[0];
            city_position = position[1];
        }
        Log.d(TAG, "cityId:" + cityId);
        Log.d("position", province_position+"--"+city_position);

        getAddressUtil = new GetAddressUtil(mActivity);
        provinceList = getAddressUtil.getProvinceList();
        provinceSpinner = (Spinner) view.findViewById(R.id.province);
        provinceSpinner.setDropDownHorizontalOffset(0);
        provinceSpinner.setDropDownVerticalOffset(0);
        citySpinner = (Spinner) view.findViewById(R.id.city);
        citySpinner.setDropDownHorizontalOffset(0);
        citySpinner.setDropDownVerticalOffset(0);
        /** Spinner Adapter*/
        provinceAdapter = new ArrayAdapter(mActivity, R.layout.my_spinner, provinceList);
        provinceSpinner.setAdapter(provinceAdapter);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d(TAG, "province item selected");

                // Until the first city selection, the province callback keeps the saved positions,
                // so the initial setSelection from onActivityCreated restores the stored city.
                // After that, a new province resets the city to index 0 and counts as one more
                // step.
                if (status >= 1)
                {
                    status++;
                    province_position = position;
                    city_position = 0;
                }
                // Runs for every province selection, so the city spinner always holds the cities
                // of the province shown.
                updateSpinner(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                Log.d(TAG, "province nothing selected");
                provinceSpinner.setSelection(province_position);
            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d(TAG, "city select");

                // Trace: setup selects the province, updateSpinner selects the saved city, and
                // this callback moves status from 0 to 1 without saving. A later pick by the user
                // moves it to 2 and saves. A new province then makes it 3, and the first city of
                // that province makes it 4, which saves that city.
                status++;
                if ((status > 1))
                {
                    if (CommonUtils.isNetworkAvailable(getActivity()))
                    {
                        city_position = position;
                        PreferencesUtils.setInform(mActivity, province_position, city_position);
                        // The spinner position is turned into a city code by way of the city name,
                        // and that code is what setCityId posts.
                        setCityId(getAddressUtil.getCode(cityList.get(position)));
                    }
                    else
                    {
                        // Without a network, neither the positions nor the city id are stored,
                        // though the spinner keeps showing the new pick.
                        CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                Log.d(TAG, "city nothint selected");
                citySpinner.setSelection(city_position);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setTitleText(R.string.inform_title);
        // Called here, after initView attached the listeners in onCreateView, so the province
        // callback runs and fills the city spinner.
        provinceSpinner.setSelection(province_position);
    }

    private void updateSpinner(int position)
    {
        cityList = getAddressUtil.getCityList(provinceList.get(position));
        cityAdapter = new ArrayAdapter(mActivity, R.layout.my_spinner, cityList);
        citySpinner.setAdapter(cityAdapter);
        // The stored city index is kept when the list has at least that many entries; otherwise
        // the first city is chosen. For example, a 3-city list with city_position 5 selects index
        // 0.
        if (cityList.size() >= city_position)
        {
            citySpinner.setSelection(city_position);
        }
        else
        {
            citySpinner.setSelection(0);
        }
    }

    public void setCityId(final String cityId)
    {
        new AsyncTask<String, Void, Boolean>()
        {
            String resultJson;
            @Override
            protected void onPreExecute()
            {
                ProgressHelper.getInstance().show(getActivity(),
                    getResources().getString(R.string.myspace_loading_dote));
            }

            @Override
            protected Boolean doInBackground(String... cityId)
            {
                Boolean bResult = false;

                try
                {
                    CookieHttpUtils httpUtils = new CookieHttpUtils();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cityId", "" + cityId[0]);
                    // A null result from doPost marks a failed request. Any non-null body goes on
                    // to onPostExecute for the code check.
                    resultJson = httpUtils
                        .doPost("https://api.example/v1/user/city/set", params, "UTF-8", mActivity);
                    Log.d(TAG, "update user city id, http result is" + resultJson);
                    if (null != resultJson)
                    {
                        bResult = true;
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "setCityId", e);
                }
                return bResult;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                try
                {
                    if (result)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(resultJson);
                            if (jsonObject.getString("code").equals("J000000"))
                            {
                                // The city id is stored only after the server returns "J000000",
                                // and it is parsed to an int for storage.
                                PreferencesUtils.setCityId(getActivity(),
                                    Integer.parseInt(cityId));
                                CommonUtils.showToastMessage(mActivity,
                                    getString(R.string.setting_inform_success));
                            }
                            else
                            {
                                CommonUtils.showToastMessage(mActivity,
                                    getString(R.string.setting_inform_error));
                                Log.d(TAG, "http request error:" + jsonObject.getString("message"));
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.e(TAG, "JSONException", e);
                        }
                    }
                    // Also reached when result is false. In that case no message is shown and only
                    // the progress dialog closes.
                    ProgressHelper.getInstance().cancel(getActivity());
                }
                catch (Exception e)
                {
                    Log.e(TAG, "setCityId", e);
                }
            }
        }.execute(cityId);
    }
}
