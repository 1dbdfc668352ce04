/*
 * Loads a catalogue of languages, their cities and each city's info entries from the data.txt
 * asset into memory at construction, then answers lookups by language code. getInstance builds one
 * shared instance with the context of its first call and returns it afterwards, ignoring later
 * contexts; the public constructor parses again each time.
 */
package com.lorrodex.kgtalking.models;

import android.content.Context;

import com.lorrodex.kgtalking.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationData {
    private static ApplicationData instance = null;

    private Context context;
    private List<AppData> appDataList;

    public static ApplicationData getInstance(Context context) {
        if(instance == null)
            instance = new ApplicationData(context);
        return instance;
    }

    public ApplicationData(Context context) {
        this.context = context;
        parseJsonData();
    }

    private void parseJsonData() {
        // Set before parsing, so a failed parse leaves an empty or partial list rather than null.
        appDataList = new ArrayList<AppData>();

        JSONArray appDataArr = null;
        try {
            appDataArr = new JSONArray(StringHelper.loadJSONFromAsset(context, "data.txt"));
            for(int i = 0; i < appDataArr.length(); i++) {
                JSONObject appDataObject = appDataArr.getJSONObject(i);

                AppData appDataItem = new AppData(appDataObject.getString("lang"),
                        appDataObject.getString("name"));
                JSONArray citiesArr = appDataObject.getJSONArray("cities");
                List<City> cityList = new ArrayList<City>();
                for(int j = 0; j < citiesArr.length(); j++) {
                    City city = new City(citiesArr.getJSONObject(j).getString("name"),
                            citiesArr.getJSONObject(j).getString("short_name"),
                            citiesArr.getJSONObject(j).getString("url"),
                            citiesArr.getJSONObject(j).getString("version_url"),
                            citiesArr.getJSONObject(j).getString("size"));

                    JSONArray cityInfoArr = citiesArr.getJSONObject(j).getJSONArray("info");
                    List<CityInfo> cityInfoList = new ArrayList<CityInfo>();
                    for(int k = 0; k < cityInfoArr.length(); k++) {
                        cityInfoList.add(new CityInfo(cityInfoArr.getJSONObject(k).getString("title"),
                                                      cityInfoArr.getJSONObject(k).getString("description")));
                    }
                    city.setInfo(cityInfoList);

                    cityList.add(city);
                }
                appDataItem.setCities(cityList);

                appDataList.add(appDataItem);

            }
        } catch (JSONException e) {
            // Any missing key or malformed JSON ends the whole parse here: entries already added
            // stay, while the one in progress is lost since it is added only at the end of its
            // pass.
            e.printStackTrace();
        }
    }

    /**
     * Codes match case-insensitively and by list position, not by each entry's lang field: "en"
     * reads entry 0, "sr" entry 1, anything else gives null.
     */
    public List<City> getCityList(String lang) {
        if(lang.equalsIgnoreCase("en"))
            return appDataList.get(0).getCities();
        else if(lang.equalsIgnoreCase("sr"))
            return appDataList.get(1).getCities();

        return null;
    }

    /**
     * Uses the same mapping; position indexes that language's cities, and an out-of-range value
     * throws IndexOutOfBoundsException.
     */
    public List<CityInfo> getCityInfo(String lang, int position) {
        if(lang.equalsIgnoreCase("en"))
            return appDataList.get(0).getCities().get(position).getInfo();
        else if(lang.equalsIgnoreCase("sr"))
            return appDataList.get(1).getCities().get(position).getInfo();
        return null;
    }
}
