/*
 * Builds the whole screen from the bundled letras JSON and the default SharedPreferences. onCreate
 * makes sure a uid exists, starts the registration and video download tasks, lists the categories
 * and places the banner. setList records the chosen category in cate and fills list_content,
 * either with the stored videos or with the category's JSON letras followed by the user's own.
 * showDialogEditLetra writes an own letra under the open cate and then calls setList again to
 * redraw. The three load methods differ only in the size they hand to putAd.
 */
package com.renrenix.letrasdeflamenco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.renrenix.letrasdeflamenco.util.AdapterCate;
import com.renrenix.letrasdeflamenco.util.AdapterList;
import com.renrenix.letrasdeflamenco.util.AdapterVideos;
import com.renrenix.letrasdeflamenco.util.AsynkTasks;
import com.renrenix.letrasdeflamenco.util.CallPhpServer;
import com.renrenix.letrasdeflamenco.util.Categoria;
import com.renrenix.letrasdeflamenco.util.Letra;
import com.renrenix.letrasdeflamenco.util.Video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The app's one screen: the categories, the open category's letras or videos, and a bottom banner.
 * Own letras are stored by id, their text under the id and the ids of each category under
 * "custom_letras_" + its key.
 */
public class DetailActivity extends Activity {

    public static final String tag = "LetrasDeFlamenco";
    public static final boolean PRO_MODE = false;
    /**
     * Size read by load_square_ad2: "square" gives a medium rectangle, and any other value gives a
     * banner.
     */
    public String ad_type = "banner";
    /**
     * Key of the open category, set by setList. showDialogEditLetra files new own letras under it,
     * and it stays "" until a category is opened.
     */
    public String cate = "";
    SharedPreferences sp;
    /**
     * Parsed R.raw.letras, keyed by category; setList reads each category's "letras" array from
     * it.
     */
    JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes at once, so the uid is stored before the tasks started below read the
        // preferences.
        if (sp.getString("uid", "").length() == 0) {
            sp.edit().putString("uid", UUID.randomUUID().toString()).commit();
        }
        // Registration is tried on every start until the "usersaved" flag becomes true.
        if (!sp.getBoolean("usersaved", false)) new AsynkTasks.insertNewUser(this).execute();
        // When offline the download is skipped entirely, and the stored videos stay as they were.
        if (CallPhpServer.isOnline(this)) new AsynkTasks.DownloadVideos(this).execute();

        ArrayList<Categoria> categorias = new ArrayList<Categoria>();
        try {
            // The \\A delimiter makes next() return the whole resource as one token. Any failure,
            // in reading or in parsing, is only logged and leaves categorias with whatever was
            // added before it.
            data = new JSONObject(new Scanner(getResources().openRawResource(R.raw.letras), "UTF-8")
                    .useDelimiter("\\A").next());
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                categorias.add(new Categoria(key, data.getJSONObject(key).getString("name")));
            }
        } catch (Exception e) {
            Log.d(tag, "Error reading letras: " + e);
        }
        // The order comes from Categoria's own comparison.
        Collections.sort(categorias);
        ((ListView) findViewById(R.id.list_cate)).setAdapter(new AdapterCate(this, categorias));

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a new id from the clock. The dialog saves this same Letra, so
                // this id becomes its stored key.
                showDialogEditLetra(DetailActivity.this,
                        new Letra("custom_letra" + System.currentTimeMillis(), "", "custom"));
            }
        });
        loadBannerAd(this, findViewById(R.id.layout_banner));
    }

    public static Typeface getDefaultTypeface(Context context) {
        return Typeface.SERIF;
    }

    public static void setTitle(String name, Activity activity) {
        activity.setTitle(name);
    }

    /**
     * Turns the chosen category into rows. "baile" lists videos from preferences; any other key
     * lists the category's JSON letras in file order, followed by the own letras. activity must be
     * a DetailActivity whose data was loaded in onCreate.
     */
    public static void setList(String key_cate, Activity activity) {
        DetailActivity detail = (DetailActivity) activity;
        detail.cate = key_cate;
        SharedPreferences sp = detail.sp;
        ListView list = activity.findViewById(R.id.list_content);
        activity.findViewById(R.id.btn_add).setVisibility(key_cate.equals("baile") ? View.GONE : View.VISIBLE);
        if (key_cate.equals("baile")) {
            ArrayList<Video> videos = new ArrayList<Video>();
            String favs = sp.getString("favs", "");
            // videosarray holds ids joined by "--". An empty string splits into one empty id,
            // which is skipped, and a video with no stored name shows its id.
            for (String id : sp.getString("videosarray", "").split("--")) {
                // favs stores each id followed by "--", and prefixing "--" makes every entry both
                // start and end with it. With favs "vid12--", vid12 matches "--vid12--" while vid1
                // does not match "--vid1--".
                if (id.length() > 0) videos.add(new Video(id, sp.getString(id, id), ("--" + favs).contains("--" + id + "--")));
            }
            list.setAdapter(new AdapterVideos(activity, videos));
            return;
        }
        ArrayList<Letra> letras = new ArrayList<Letra>();
        // optJSONArray gives null when the category has no "letras" array, and the loop condition
        // then adds nothing.
        JSONArray given = detail.data.optJSONObject(key_cate).optJSONArray("letras");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject l = given.optJSONObject(i);
            letras.add(new Letra(l.optString("id"), l.optString("letra"), l.optString("tipo")));
        }
        // TreeSet sorts the stored ids as strings, so they come out in the same order every time.
        // The default applies while the category has no own letras.
        for (String id : new TreeSet<String>(sp.getStringSet("custom_letras_" + key_cate, new HashSet<String>()))) {
            letras.add(new Letra(id, sp.getString(id, ""), "custom"));
        }
        list.setAdapter(new AdapterList(activity, letras));
    }

    /**
     * Opens an edit box holding the letra's text. Save stores it and Cancel drops it, and this
     * works for new and existing ids alike. activity must be a DetailActivity.
     */
    public static void showDialogEditLetra(final Activity activity, final Letra letra) {
        final EditText input = new EditText(activity);
        input.setText(letra.letra);
        new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DetailActivity detail = (DetailActivity) activity;
                        // Copies the stored set before adding, since a set returned by
                        // getStringSet must not be changed in place. An id that is already present
                        // leaves the set unchanged, so saving an existing letra only replaces its
                        // text.
                        Set<String> ids = new HashSet<String>(detail.sp.getStringSet(
                                "custom_letras_" + detail.cate, new HashSet<String>()));
                        ids.add(letra.id);
                        // Both values go in one commit. The id is filed under the open category
                        // cate, not under any category carried by the letra.
                        detail.sp.edit().putString(letra.id, input.getText().toString())
                                .putStringSet("custom_letras_" + detail.cate, ids).commit();
                        // Rebuilds the open list so that the saved text shows.
                        setList(detail.cate, activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showMessage(String message, Activity activity) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    // load_square_ad takes its size from the "ad_type" preference, load_square_ad2 from the field.
    public void load_square_ad(Activity activity, LinearLayout container) {
        putAd(sp.getString("ad_type", "square"), container);
    }

    public void load_square_ad2(Activity activity, LinearLayout container) {
        putAd(ad_type, container);
    }

    public void loadBannerAd(Activity activity, LinearLayout container) {
        putAd("banner", container);
    }

    /**
     * Each call adds a new AdView, so repeated calls on one container stack ads in call order. It
     * also makes the container visible again after hideAd, and only "square" selects the medium
     * rectangle.
     */
    void putAd(String type, LinearLayout container) {
        AdView adView = new AdView(this);
        adView.setAdSize(type.equals("square") ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER);
        adView.setAdUnitId(AsynkTasks.adUnitBanner);
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void hideAd() {
        findViewById(R.id.layout_banner).setVisibility(View.GONE);
    }
}
