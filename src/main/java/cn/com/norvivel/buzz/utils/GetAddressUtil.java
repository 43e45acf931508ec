package cn.com.norvivel.buzz.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Provinces and their cities with each city's code, read from the asset address.txt: a province line,
 * then one line "code city" for each of its cities.
 */
public class GetAddressUtil {
    private static final String TAG = "GetAddressUtil";
    private final List<String> provinces = new ArrayList<String>();
    private final List<List<String>> cities = new ArrayList<List<String>>();
    private final List<List<String>> codes = new ArrayList<List<String>>();

    public GetAddressUtil(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("address.txt"), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                if (space > 0 && Character.isDigit(line.charAt(0))) {
                    codes.get(codes.size() - 1).add(line.substring(0, space));
                    cities.get(cities.size() - 1).add(line.substring(space + 1));
                } else {
                    provinces.add(line);
                    cities.add(new ArrayList<String>());
                    codes.add(new ArrayList<String>());
                }
            }
            reader.close();
        } catch (IOException e) {
            LogUtil.logE(TAG, "address.txt: " + e);
        }
    }

    public List<String> getProvinceList() {
        return provinces;
    }

    public List<String> getCityList(String province) {
        int i = provinces.indexOf(province);
        return i < 0 ? new ArrayList<String>() : cities.get(i);
    }

    /** The code of the city, or null for a name not in the data. */
    public String getCode(String cityName) {
        for (int i = 0; i < cities.size(); i++) {
            int j = cities.get(i).indexOf(cityName);
            if (j >= 0) {
                return codes.get(i).get(j);
            }
        }
        return null;
    }

    /** {provinceIndex, cityIndex} of the city with the code; {0, 0} for an unknown code. */
    public int[] getPositionByCode(String code) {
        for (int i = 0; i < codes.size(); i++) {
            int j = codes.get(i).indexOf(code);
            if (j >= 0) {
                return new int[]{i, j};
            }
        }
        return new int[]{0, 0};
    }
}
