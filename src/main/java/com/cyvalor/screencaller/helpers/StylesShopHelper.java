/*
 * Downloads the changes to the style catalogue since the last saved update time and stores them
 * through the ORMLite DAOs. The saved styles_last_update value is sent as the date query
 * parameter, empty when none is saved. Each item of the JSON array reply becomes a Style row
 * through createOrUpdate, and the stored row's featured list is rebuilt from the item's Featured
 * array. The new timestamp is saved only after every item is handled. A null stream changes
 * nothing, and malformed JSON throws JSONException to the caller.
 */
package com.cyvalor.screencaller.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.data.Style;
import com.cyvalor.screencaller.data.StyleFeatures;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StylesShopHelper {
    public static void UpdateStyleList(Context context,
                                       RuntimeExceptionDao<Style, Integer> styleDao,
                                       RuntimeExceptionDao<StyleFeatures, Integer> styleFeaturesDao) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        InputStream is = ConnectionHelper.fetchSecure("https://styles.example/site/ver/styles.php?date=" + prefs.getString("styles_last_update", ""));
        if (is != null) {
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formatted in UTC, so the saved value does not depend on the device's time zone.
            dateFormatLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Taken before the reply is parsed, but saved only once the loop has finished.
            String lastUpdate = dateFormatLocal.format(Calendar.getInstance().getTime());
            String result = ConnectionHelper.ResponseToString(is).trim();

            //parse result here
            JSONArray array = new JSONArray(result);
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);

                Style newStyle = new Style();
                newStyle.setAuthor(item.getString("Author"));
                newStyle.setId(item.getInt("Id"));
                newStyle.setImageURL(item.getString("ImageURL"));
                newStyle.setURL(item.getString("URL"));
                newStyle.setName(item.getString("Name"));
                newStyle.setPackageName(item.getString("PackageName"));
                // Stores the comparison exactly as written: an IsPaid value of 0 gives true.
                newStyle.setIsPaid(item.getInt("IsPaid") == 0);
                // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss layout; any other text throws
                // IllegalArgumentException, which is not a JSONException and escapes the method.
                newStyle.setLastUpdate(Timestamp.valueOf(item.getString("LastUpdate")));

                // createOrUpdate matches on the Id, so a style already stored is overwritten
                // rather than duplicated.
                styleDao.createOrUpdate(newStyle);
                // The row is read back, so the features are attached to the stored object's own
                // collection.
                Style storedStyle = styleDao.queryForId(newStyle.getId());

                // The list is cleared before the loop, so it holds only the periods in this reply.
                storedStyle.getFeaturedList().clear();
                JSONArray featuredList = item.getJSONArray("Featured");
                for(int l = 0; l < featuredList.length(); l++)
                {
                    JSONObject featureItem = featuredList.getJSONObject(l);
                    StyleFeatures newStyleFeature = new StyleFeatures();
                    newStyleFeature.setStartDate(Timestamp.valueOf(featureItem.getString("StartDate")));
                    newStyleFeature.setStopDate(Timestamp.valueOf(featureItem.getString("StopDate")));
                    // Each period is linked back to the stored style before being added to its
                    // list.
                    newStyleFeature.setStyle(storedStyle);
                    storedStyle.getFeaturedList().add(newStyleFeature);
                }
            }
            // The date advances only once the whole list is stored, so a failed read asks again.
            prefs.edit().putString("styles_last_update", lastUpdate).commit();
        }
    }
}
