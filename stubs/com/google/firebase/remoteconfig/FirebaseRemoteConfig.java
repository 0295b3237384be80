// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig, old 19.x API).
// Defaults come from an XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>).
// fetch() reads the values "published" to a local Java properties file (key=value lines, UTF-8): the path is the
// system property "remoteconfig.file" when set, else <app filesDir>/remote_config.properties. A missing file is a
// successful fetch with no values. The cache expiration is ignored (the file is read on every fetch).
// activateFetched() makes the fetched values active; getLong() reads active, then default, else 0.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String FILE_PROPERTY = "remoteconfig.file";
    private static final String DEFAULT_FILE_NAME = "remote_config.properties";

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    // One instance per application Context (a new Application, as in each Robolectric test, starts clean).
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = FirebaseApp.getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    /**
     * The settings are only stored and returned by getInfo; nothing here reads the developer-mode
     * flag, which in the real class relaxes fetch throttling.
     */
    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /**
     * The real info also reports the last fetch status and fetch time; this one carries only the
     * settings.
     */
    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public synchronized void setDefaults(int xmlResId) {
        defaults.clear();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(xmlResId);
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText().trim();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && key != null) {
                    defaults.put(key, value == null ? "" : value);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "setDefaults: cannot read resource " + xmlResId, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * This fetch is never throttled; the real class can fail a fetch with a throttling error when
     * it is called too often outside developer mode.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty(FILE_PROPERTY);
        File file = (path != null && path.length() > 0) ? new File(path) : new File(context.getFilesDir(), DEFAULT_FILE_NAME);
        Map<String, String> values = new HashMap<>();
        if (file.isFile()) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                Log.w(TAG, "fetch: cannot read " + file, e);
                return Tasks.forException(e);
            }
            for (String name : properties.stringPropertyNames()) {
                values.put(name, properties.getProperty(name).trim());
            }
        }
        Log.i(TAG, "fetch: " + values.size() + " value(s) from " + file);
        fetched = values;
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized long getLong(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "getLong: not a number for " + key + ": " + value);
            return 0L;
        }
    }
}
