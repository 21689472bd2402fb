/*
 * Builds GET requests against a server base URL and returns the response body as a string, or null
 * if the request fails. The constructor reads the URL override, the user id and the language from
 * the default preferences, so each instance reflects the preferences at the time it was created.
 * The request methods pass the uid through cryptData into the code parameter, and all of them go
 * through readData to callServer. callServer runs synchronously and so has to run off Android's
 * main thread, as AsynkTasks does. downloadVideos also parses the reply and stores video ids and
 * names in the preferences.
 */
package com.renrenix.letrasdeflamenco.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrenix.letrasdeflamenco.DetailActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallPhpServer {

    public static final String tag = DetailActivity.tag;
    public static final String newCode = "YOUR_CODE_HERE";
    public HashMap<String, String> charMap = new HashMap<String, String>();
    Activity activity;
    SharedPreferences sp;
    String uid, app = "percusionejercicios";
    String dataToEncrypt = "";
    String language = "";
    String text;
    String serverUrl = "https://server.example/api/";

    public CallPhpServer(Activity a) {
        sp = PreferenceManager.getDefaultSharedPreferences(a);
        // A stored "server_url" preference replaces the built-in base URL.
        serverUrl = sp.getString("server_url", serverUrl);
        uid = sp.getString("uid", "");
        // Falls back to "en" when no language is stored.
        language = sp.getString("language", "en");
        this.activity = a;
       // Sent as the app parameter, with a "PRO" prefix added in PRO mode.
       if(DetailActivity.PRO_MODE) app = "PRO"+app;
    }

    /**
     * getActiveNetworkInfo returns null when there is no network. A network that is still
     * connecting counts as online here, so a request can fail even after this returns true.
     */
    public static boolean isOnline(Activity a) {
        ConnectivityManager connMgr = (ConnectivityManager)
                a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    public String insertClick() {
        // Sends the uid field, which is empty if "uid" was never stored. The other requests read
        // "uid" again and fall back to "uniduser".
        String encryptedText = cryptData(uid);
        String url = serverUrl + "insertclick.php?code=" + encryptedText + "&uid=" + uid;
        return readData(url);
    }

    public String notifyShared() {
        String encryptedText = cryptData(uid);
        String userid = sp.getString("uid", "uniduser");

        String url = serverUrl + "notifyshared.php?code=" + encryptedText + "&uid=" + userid
                + "&language=" + language + "&app=" + app;

        return readData(url);
    }

    /**
     * Returns "ok" both on success and when the request itself fails, since a null reply skips the
     * parsing. It returns null only if parsing or a preference write throws.
     */
    public String downloadVideos() {
        String result = "";
        String encryptedText = cryptData(uid);
        String userid = sp.getString("uid", "uniduser");

        String url = serverUrl + "download_video_data.php?code=" + encryptedText + "&uid=" + userid
                + "&language=" + language + "&app=" + app;
        try {
            result = readData(url);
            if (result != null) {
                Log.e(tag, "Result from server is: " + result);
                Log.e(tag, "PARSING VIDEO JSON");
                JSONArray videos = new JSONObject(result).getJSONArray("videos");
                // looping through all videos
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject c = videos.getJSONObject(i);
                    // Entries without a vid_id are skipped completely, including their names.
                    if (c.has("vid_id")) {
                        Log.d(tag, "Adding video to list");
                        String videoKey = c.getString("vid_id");
                        // Read again for each entry, so ids committed earlier in this loop are
                        // seen and not added twice.
                        String videosInSharedPrefs = sp.getString("videosarray", "");
                        // Example: an empty store becomes "a", then adding "b" gives "a--b". An id
                        // already stored is skipped.
                        if (videosInSharedPrefs.length() == 0) {
                            sp.edit().putString("videosarray", videoKey).commit();
                        } else {
                            // Wrapping both sides in "--" matches whole ids only, so "ab" is not
                            // found inside "abc".
                            if (!("--" + videosInSharedPrefs + "--").contains("--" + videoKey + "--")) {
                                videosInSharedPrefs += "--" + videoKey;
                                sp.edit().putString("videosarray", videosInSharedPrefs).commit();
                            }
                        }
                        if (c.has("vid_name")) {
                            String videoName = c.getString("vid_name");
                            // On a Spanish-locale device, vid_name_es is used when it is present.
                            // The name is stored with the video id itself as its key.
                            if (Locale.getDefault().getLanguage().toLowerCase().startsWith("es") && c.has("vid_name_es")) {
                                videoName = c.getString("vid_name_es");
                            }
                            sp.edit().putString(videoKey, videoName).commit();
                        }
                    }
                }
                // The timestamp is updated only when the reply held at least one video.
                if(videos.length()>0) sp.edit().putLong("last_video_update", System.currentTimeMillis()).commit();
            }
            return "ok";
        } catch (Exception ex) {
            Log.d(tag, "Exception parsing JSON: " + ex.toString());
            return null;
        }
    }


    /**
     * "usersaved" is set only on an exact "ok" reply. The returned message is the same in every
     * case, so callers cannot tell whether the user was saved.
     */
    public String insertNewUser() {
        String result = "";
        String encryptedText = cryptData(uid);
        String userid = sp.getString("uid", "uniduser");
        String url = serverUrl + "insertnewuser.php?code=" + encryptedText + "&uid=" + userid
                + "&language=" + language + "&app=" + app;
        result = readData(url);

        if(result!=null && result.equals("ok")){
            sp.edit().putBoolean("usersaved", true).commit();
        }
        return "User identified.";
    }

    /**
     * Returns the hex form of MCrypt's output, or null if encryption throws. Joining null into a
     * URL writes the text "null".
     */
    public String cryptData(String data) {
        try {
            return MCrypt.bytesToHex(new MCrypt().encrypt(data));
        } catch (Exception e) {
            Log.d(tag, "Error crypting data");
            return null;
        }
    }

    public String checkUserClicks() {
        String url = serverUrl + "checkUserClicks.php?uid=" + uid;
        return readData(url);
    }

    public String connectServer() {
        String url = serverUrl + "checkonline.php?seccode=123";
        return readData(url);
    }


    /**
     * URL-encodes the text as UTF-8, then replaces any "'" and "&" in the encoded result with the
     * markers "%coma" and "%ndsb". If encoding throws, the input is returned as it was given.
     */
    public String transformText(String text) {

        try {
            text = URLEncoder.encode(text, "UTF-8");
            if (text.contains("'")) {
                text = text.replaceAll("'", "%coma");
            }
            if (text.contains("&")) {
                text = text.replaceAll("&", "%ndsb");
            }
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Decodes the text as UTF-8, then turns "%coma" and "%ndsb" back into "'" and "&". If decoding
     * throws, the text is returned unchanged, because the assignment never happens.
     */
    public static String transformTextBack(String text) {

        try {
            text = URLDecoder.decode(text, "UTF-8");
            if (text.contains("%coma")) {
                text = text.replaceAll("%coma", "'");
            }
            if (text.contains("%ndsb")) {
                text = text.replaceAll("%ndsb", "&");
            }

        } catch (Exception e) {
        }
        return text;
    }

    public String readData(String url) {
        return callServer(url);
    }

    /**
     * A new DefaultHttpClient is used for each call and is shut down in finally, so its
     * connections are released whether the call succeeds or throws. Any failure, including a
     * malformed URL, gives null.
     */
    public String callServer(String url) {
        String result = "";
        HttpClient httpclient = new DefaultHttpClient();

        try {
            HttpGet request = new HttpGet();
            request.setURI(new URI(url));

            Log.d(tag, "Calling url: " + url);
            HttpResponse response = httpclient.execute(request);
            result = EntityUtils.toString(response.getEntity());
            Log.d(tag, "Apache response: " + result);
            // Apostrophes written as "&coma;" in the reply are restored before it is returned.
            if (result.contains("&coma;")) result = result.replaceAll("&coma;", "'");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "ERROR READING HTTPS URL");
            result = null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Joins the stream's lines with their line breaks removed, using the platform's default
     * charset. On a read error it returns what was read up to that point.
     */
    private static String getStringFromInputStream(InputStream stream) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(stream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public void setDataToEncrypt(String dataToEncrypt) {
        this.dataToEncrypt = dataToEncrypt;
    }

    /**
     * Stores the transformed form, not the raw text.
     */
    public void setText(String text) {
        this.text = transformText(text);
    }


}
