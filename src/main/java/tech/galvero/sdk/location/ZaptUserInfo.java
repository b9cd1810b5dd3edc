/*
 * Holds the user's identity and free-form data for the SDK, and persists them as one JSON string
 * in private SharedPreferences. getInstance first tries to restore a saved record through recover,
 * which parses it with fromJSON. If nothing is restored, it builds a new instance whose user id is
 * the Android ID and whose device id is composed from build fields; commit writes the current
 * state back. The static log manager is shared by recover, commit and fromJSON, and must be set
 * through setLogManager before any of them run.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZaptUserInfo {

    private static final String ANDROID_PLATFORM = "Android";

    /**
     * The single preferences key under which the whole record is stored as JSON.
     */
    private static final String ZAPT_USER_INFO_KEY = "ZAPT_USER_INFO_KEY";

    private static ZaptUserInfo INSTANCE;

    private String userId;
    private String deviceId;

    private String userName;

    private String visitableId;

    private Context context;

    /**
     * Returned live by getCategories and getData, so callers edit it in place. setCategories may
     * replace it with null, which toJSON then omits.
     */
    private Map<String, String> categories;

    private static LogManager logManager;

    /**
     * Calling the getters here fills both ids at once; fromJSON overwrites them with the saved
     * values afterwards.
     */
    protected ZaptUserInfo(Context context) {
        this.context = context;
        this.userId = this.getUserId();
        this.deviceId = this.getDeviceId();
        this.categories = new HashMap<>();
    }

    /**
     * Lazy: the Android ID is read once and cached. fromJSON sets the field directly, bypassing
     * this method.
     */
    public String getUserId() {
        if (this.userId == null) {
            this.userId = this.getUuid(this.context);
        }
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Built once as manufacturer_model_Android_release; for example, M, X and 13 give
     * M_X_Android_13.
     */
    public String getDeviceId() {
        if (this.deviceId == null) {
            this.deviceId = this.getManufacturer() + "_" + this.getModel() + "_" + ANDROID_PLATFORM + "_" + this.getOSVersion();
        }
        return this.deviceId;
    }

    public String getUuid(Context context) {
        String deviceuuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceuuid;
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private String getModel() {
        return Build.MODEL;
    }

    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Deprecated
    public Map<String, String> getCategories() {
        return categories;
    }

    public Map<String, String> getData() {
        return categories;
    }

    public void setCategories(Map<String, String> categories) {
        this.categories = categories;
    }


    /**
     * apply writes to disk asynchronously, unlike clear, which uses a blocking commit.
     */
    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences("ZAPT_SDK_PREFERENCES", context.MODE_PRIVATE).edit();
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saving user locally");
        editor.putString(ZAPT_USER_INFO_KEY, this.toJSON());
        editor.apply();
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saved user locally");
    }

    /**
     * Returns null when no record was saved or when fromJSON cannot parse the stored one;
     * getInstance then falls back to a new instance.
     */
    public static ZaptUserInfo recover(Context context, LogManager logManager) {
        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovering user locally");
        SharedPreferences sharedPreferences = context.
                getSharedPreferences("ZAPT_SDK_PREFERENCES", context.MODE_PRIVATE);
        String userInfo = sharedPreferences.getString(ZAPT_USER_INFO_KEY, null);
        if (userInfo != null) {
            ZaptUserInfo userInfoRecovered = fromJSON(userInfo, context);
            logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovered user locally");
            return userInfoRecovered;
        }
        return null;
    }

    /**
     * org.json removes a key put with a null value, so null fields are left out. If writing fails,
     * the literal string null is returned; that stored value is not a JSON object, so fromJSON
     * later yields null.
     */
    public String toJSON() {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("userId", this.userId);
            userInfo.put("deviceId", this.deviceId);
            userInfo.put("visitableId", this.visitableId);
            // A separate catch keeps a failure on userName from losing the fields already written.
            try {
                userInfo.put("userName", this.userName);
            } catch (JSONException e) {
            }
            if (this.categories != null) {
                JSONObject userCategories = new JSONObject(this.categories);
                userInfo.put("categories", userCategories);
            }
        } catch (JSONException e) {
            return "null";
        }
        return userInfo.toString();
    }

    /**
     * userId, deviceId and visitableId are required. If any is missing, for example because
     * visitableId was never set before commit, the JSON error makes this return null. userName and
     * categories are optional; a bad or missing categories object only logs, keeping the ids
     * already read.
     */
    protected static ZaptUserInfo fromJSON(String jsonStr, Context context) {
        try {
            JSONObject json = new JSONObject(new JSONTokener(jsonStr));
            ZaptUserInfo userInfo = new ZaptUserInfo(context);
            userInfo.userId = json.getString("userId");
            userInfo.deviceId = json.getString("deviceId");
            userInfo.visitableId = json.getString("visitableId");
            try {
                userInfo.userName = json.getString("userName");
            } catch (JSONException e) {
            }
            try {
                JSONObject userCategories = json.getJSONObject("categories");
                if (userCategories != null) {
                    Iterator<String> it = userCategories.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String key = it.next();
                            // getString converts non-string values, so a number stored as a
                            // category comes back as its text.
                            String category = userCategories.getString(key);
                            userInfo.categories.put(key, category);
                        }
                    }
                }
            } catch (JSONException e) {
                logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Could not get user categories");
            }
            return userInfo;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Only the first call reads preferences; its context is stored in the instance, and contexts
     * passed to later calls are ignored.
     */
    public static ZaptUserInfo getInstance(Context context) {

        if (INSTANCE == null) {
            ZaptUserInfo info = ZaptUserInfo.recover(context, logManager);
            if (info == null) {
                INSTANCE = new ZaptUserInfo(context);
            } else {
                INSTANCE = info;
            }
        }
        return INSTANCE;
    }

    public static void setLogManager(LogManager logManager) {
        ZaptUserInfo.logManager = logManager;
    }

    /**
     * Clears every entry in the SDK preferences file, not only this record, and does so
     * synchronously. The in-memory ids and visitable id are kept, so a later commit writes them
     * back.
     */
    public void clear() {
        SharedPreferences.Editor editor = context.getSharedPreferences("ZAPT_SDK_PREFERENCES", context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        this.setCategories(new HashMap<>());
        this.setUserName(null);
    }


    public String getVisitableId() {
        return visitableId;
    }

    public void setVisitableId(String visitableId) {
        this.visitableId = visitableId;
    }
}
