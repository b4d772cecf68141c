package com.cydaren.digiclockyweatherwidget.parser;

import com.cydaren.digiclockyweatherwidget.model.LocationResult;
import com.cydaren.digiclockyweatherwidget.model.WeatherResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the weather service's answers. A body without the expected fields, such as the error
 * answer to a refused key, throws JSONException.
 */
public class WeatherParser {

    public static WeatherResult parseWeather(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        WeatherResult result = new WeatherResult();
        // A missing main or temp throws, so an error answer never produces a result.
        result.temperature = new WeatherResult.Temperature((float) json.getJSONObject("main").getDouble("temp"));
        // Only the first weather entry is used. An empty array throws.
        result.weather = new WeatherResult.Weather(json.getJSONArray("weather").getJSONObject(0).getString("icon"));
        // An absent name stays null, not an empty string.
        result.location = json.optString("name", null);
        return result;
    }

    /** Each place is named with its country, e.g. "Paris, FR", so places of one name differ. */
    public static LocationResult parseLocations(String data) throws JSONException {
        JSONArray list = new JSONObject(data).getJSONArray("list");
        LocationResult result = new LocationResult();
        // The array is sized from the list, so an empty list gives an empty array, never null.
        result.locations = new LocationResult.LocationEntry[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject place = list.getJSONObject(i);
            LocationResult.LocationEntry entry = result.new LocationEntry();
            entry.setId(place.getInt("id"));
            // sys.country is required. A single place without it throws and fails the whole
            // search.
            entry.setName(place.getString("name") + ", " + place.getJSONObject("sys").getString("country"));
            result.locations[i] = entry;
        }
        return result;
    }
}
