/*
 * Runs DetailActivity, YoutubeActivity, the adapters and CallPhpServer under Robolectric against a
 * fresh PhpServer for each test. setUp stores that server's URL as "server_url" before any
 * activity starts. start() builds the activity and then drains its AsyncTasks, so each test begins
 * after registration and the video download have finished. Rows are read by asking a list's
 * adapter for a fresh view, and taps use performClick, so the adapters' own click handlers run. A
 * second activity started in the same test shares the default preferences, which is how a restart
 * is imitated.
 */
package com.renrenix.letrasdeflamenco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.renrenix.letrasdeflamenco.util.AdapterList;
import com.renrenix.letrasdeflamenco.util.AdapterVideos;
import com.renrenix.letrasdeflamenco.util.AsynkTasks;
import com.renrenix.letrasdeflamenco.util.CallPhpServer;
import com.renrenix.letrasdeflamenco.util.Letra;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import phpserver.PhpServer;

@RunWith(RobolectricTestRunner.class)
public class LetrasTest {

    /**
     * JUnit makes one LetrasTest per test method, so users, clicks and shares start empty in every
     * test.
     */
    final PhpServer server = new PhpServer();
    SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // This has to be stored before start(), because onCreate launches the tasks that call the
        // server.
        sp.edit().putString("server_url", server.start()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    DetailActivity start() throws Exception {
        // setup() carries the activity from onCreate through to visible, which starts the
        // registration and download tasks; finishTasks then waits for them.
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
        finishTasks();
        return activity;
    }

    /** Waits for the AsyncTasks started so far (they run one after another), then for their onPostExecute. */
    static void finishTasks() throws Exception {
        // A no-op task queued on the serial executor can only run after every task queued before
        // it, so get() returns once their background parts are done. The 10 s limit turns a hang
        // into a failure.
        FutureTask<Void> last = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(10, TimeUnit.SECONDS);
        // idle() runs the callbacks those tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(Activity activity, int list, int position) {
        ListView listView = activity.findViewById(list);
        // Passing no recycled view builds the row from the adapter's current data, not from what
        // is on screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        // Robolectric's shadow keeps the resource id a drawable was created from, so icons can be
        // compared by their R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheSortedCategoriesAndTheBanner() throws Exception {
        DetailActivity activity = start();
        assertEquals("Letras de flamenco", activity.getTitle().toString());
        // The order expected after the sort in onCreate; the test also expects exactly these five
        // categories.
        String[] names = {"Alegrías", "Baile", "Bulerías", "Soleares", "Tangos"};
        assertEquals(names.length, ((ListView) activity.findViewById(R.id.list_cate)).getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(activity, R.id.list_cate, i), R.id.tv_cate));
        }
        // Row 1 is Baile, the video category, with the youtube icon. Row 3 is expected to carry an
        // AdView in its layout_container, and the banner layout the one placed by onCreate.
        assertEquals(R.drawable.youtube, icon(row(activity, R.id.list_cate, 1), R.id.img));
        assertEquals(R.drawable.icon_small2, icon(row(activity, R.id.list_cate, 0), R.id.img));
        ViewGroup rowAd = row(activity, R.id.list_cate, 3).findViewById(R.id.layout_container);
        assertTrue(rowAd.getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) activity.findViewById(R.id.layout_banner)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void tappingACategoryShowsItsLetrasAndTitle() throws Exception {
        DetailActivity activity = start();
        // Soleares is index 3 in the sorted names; tapping its list_image must open the category
        // and set the title.
        row(activity, R.id.list_cate, 3).findViewById(R.id.list_image).performClick();
        assertEquals("Soleares", activity.getTitle().toString());
        ListView content = activity.findViewById(R.id.list_content);
        assertTrue(content.getAdapter() instanceof AdapterList);
        assertEquals(3, content.getCount());
        assertTrue(text(row(activity, R.id.list_content, 0), R.id.tv_letra).startsWith("Por la orilla"));
        assertEquals(R.drawable.icon_small2, icon(row(activity, R.id.list_content, 0), R.id.img_icon));
        assertEquals(R.drawable.icon_small3, icon(row(activity, R.id.list_content, 2), R.id.img_icon));
    }

    @Test
    public void tappingTheIconTogglesAFavourite() throws Exception {
        DetailActivity activity = start();
        // The stored set shows that soleares2 is the id of row 1. The star must survive a fresh
        // setList, which rebuilds the rows.
        DetailActivity.setList("soleares", activity);
        row(activity, R.id.list_content, 1).findViewById(R.id.img_icon).performClick();
        assertEquals(Collections.singleton("soleares2"), sp.getStringSet("user_starred", null));
        assertEquals(View.VISIBLE, row(activity, R.id.list_content, 1).findViewById(R.id.img_icon_fav).getVisibility());

        DetailActivity.setList("soleares", activity);
        assertEquals(View.VISIBLE, row(activity, R.id.list_content, 1).findViewById(R.id.img_icon_fav).getVisibility());
        assertEquals(View.GONE, row(activity, R.id.list_content, 0).findViewById(R.id.img_icon_fav).getVisibility());

        // Starring row 0 and unstarring row 1 should leave only soleares1. The check below reads
        // the preferences file, so it passes only if both toggles reached disk.
        row(activity, R.id.list_content, 0).findViewById(R.id.img_icon).performClick();
        row(activity, R.id.list_content, 1).findViewById(R.id.img_icon).performClick();
        // Read the file again, as the next start of the app does.
        SharedPreferences stored = ReflectionHelpers.callConstructor(
                Class.forName("android.app.SharedPreferencesImpl").asSubclass(SharedPreferences.class),
                ClassParameter.from(File.class, activity.getSharedPreferencesPath(
                        PreferenceManager.getDefaultSharedPreferencesName(activity))),
                ClassParameter.from(int.class, 0));
        assertEquals(Collections.singleton("soleares1"), stored.getStringSet("user_starred", null));
        assertEquals(View.GONE, row(activity, R.id.list_content, 1).findViewById(R.id.img_icon_fav).getVisibility());
    }

    static void saveDialog(String text) {
        // Types into the latest AlertDialog's EditText and presses its positive button, which is
        // showDialogEditLetra's save path; idle() flushes whatever the click posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownLetraIsAddedEditedAndKeptAfterARestart() throws Exception {
        DetailActivity activity = start();
        DetailActivity.setList("tangos", activity);
        activity.findViewById(R.id.btn_add).performClick();
        saveDialog("Mi letra");
        // Tangos has two JSON letras, so the own letra lands at index 2, after them.
        assertEquals(3, ((ListView) activity.findViewById(R.id.list_content)).getCount());
        assertEquals("Mi letra", text(row(activity, R.id.list_content, 2), R.id.tv_letra));

        // A second activity reads the same preferences, as a restart would. Alegrias still shows
        // its two rows, because the own letra was filed under tangos only.
        DetailActivity restarted = start();
        DetailActivity.setList("alegrias", restarted);
        assertEquals(2, ((ListView) restarted.findViewById(R.id.list_content)).getCount());
        DetailActivity.setList("tangos", restarted);
        // Tapping the own letra reopens it for editing. The count staying at 3 after saving shows
        // that its id is reused and its text replaced, not added again.
        row(restarted, R.id.list_content, 2).findViewById(R.id.list_image).performClick();
        saveDialog("Mi letra nueva");
        assertEquals(3, ((ListView) restarted.findViewById(R.id.list_content)).getCount());
        assertEquals("Mi letra nueva", text(row(restarted, R.id.list_content, 2), R.id.tv_letra));
    }

    @Test
    public void videosToggleFavouritesAndPlayOnlyOnline() throws Exception {
        DetailActivity activity = start();
        // vid12 is a favourite and vid1 is not, even though "vid1" is a prefix of "vid12", which
        // tests the exact match in setList. vid12 has no stored name, so its row shows the id.
        sp.edit().putString("videosarray", "vid1--vid12").putString("vid1", "Farruca").putString("favs", "vid12--").commit();
        DetailActivity.setList("baile", activity);
        ListView content = activity.findViewById(R.id.list_content);
        assertTrue(content.getAdapter() instanceof AdapterVideos);
        View first = row(activity, R.id.list_content, 0);
        View second = row(activity, R.id.list_content, 1);
        assertEquals("Farruca", text(first, R.id.tv_letra));
        assertEquals(View.GONE, first.findViewById(R.id.img_fav).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_fav).getVisibility());

        first.findViewById(R.id.layout_imgs_container).performClick();
        // Tapping vid1 appends "vid1--" to favs; tapping vid12 then removes "vid12--", leaving
        // "vid1--".
        assertEquals("vid12--vid1--", sp.getString("favs", ""));
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_fav).getVisibility());
        second.findViewById(R.id.layout_imgs_container).performClick();
        assertEquals("vid1--", sp.getString("favs", ""));
        assertEquals(View.GONE, second.findViewById(R.id.img_fav).getVisibility());

        // Playing vid1 must start YoutubeActivity with the id in the "video" extra, count one view
        // and hide the banner.
        first.findViewById(R.id.list_image).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("vid1", play.getStringExtra("video"));
        assertEquals("Vistas: 1", text(first, R.id.tv_letra_views));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_banner).getVisibility());

        // With no active network the tap only shows a toast: no activity starts and no view is
        // counted, so views_vid1 stays at 1.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        first.findViewById(R.id.list_image).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sp.getInt("views_vid1", 0));
    }

    @Test
    public void youtubeActivityLoadsTheVideoOfTheExtra() {
        YoutubeActivity activity = Robolectric.buildActivity(YoutubeActivity.class,
                new Intent().putExtra("video", "vid1")).setup().get();
        // The WebView given to setContentView is the only child of android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/vid1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void adsGoIntoTheGivenContainerInTheirSize() throws Exception {
        DetailActivity activity = start();
        LinearLayout container = new LinearLayout(activity);
        // load_square_ad reads "square" from preferences, while load_square_ad2 reads the field,
        // set here to "banner". loadBannerAd never uses its activity argument, so null is
        // accepted, and each call appends one AdView in call order.
        sp.edit().putString("ad_type", "square").commit();
        activity.load_square_ad(activity, container);
        activity.ad_type = "banner";
        activity.load_square_ad2(activity, container);
        activity.loadBannerAd(null, container);
        assertEquals(AdSize.MEDIUM_RECTANGLE, ((AdView) container.getChildAt(0)).getAdSize());
        assertEquals(AdSize.BANNER, ((AdView) container.getChildAt(1)).getAdSize());
        assertEquals(AdSize.BANNER, ((AdView) container.getChildAt(2)).getAdSize());
        ArrayList<Letra> letras = new ArrayList<Letra>();
        for (int i = 0; i < 16; i++) letras.add(new Letra("l" + i, "letra " + i, "copla"));
        AdapterList adapter = new AdapterList(activity, letras);
        // With 16 letras, rows 3 and 12 are expected to carry an AdView and row 13 not; i != 13
        // lets one loop check both cases.
        for (int i : new int[] {3, 12, 13}) {
            ViewGroup rowAd = adapter.getView(i, null, null).findViewById(R.id.layout_container);
            assertEquals(i != 13, rowAd.getChildAt(0) instanceof AdView);
        }
        // hideAd hides only the activity's layout_banner, not the detached container used above.
        activity.hideAd();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_banner).getVisibility());
    }

    @Test
    public void firstStartRegistersTheUser() throws Exception {
        start();
        String uid = sp.getString("uid", "");
        assertFalse(uid.isEmpty());
        assertTrue(sp.getBoolean("usersaved", false));
        // The server adds the uid only when the code sent matches MCrypt's encryption of that uid,
        // so this also checks that the app and the server agree on the code.
        assertEquals(Collections.singleton(uid), server.users);
    }

    @Test
    public void startDownloadsTheVideosIntoTheOpenList() throws Exception {
        DetailActivity activity = start();
        // The download on start stores the stub server's ids joined by "--", together with a
        // last-update time.
        assertEquals("stubvideo01--stubvideo02--stubvideo03", sp.getString("videosarray", ""));
        assertTrue(sp.getLong("last_video_update", 0) > 0);
        // With the stored list removed, the open video list is empty. The second download must
        // refill it to three rows, which shows that the download updates the open list and not
        // only the preferences.
        sp.edit().remove("videosarray").commit();
        DetailActivity.setList("baile", activity);
        ListView content = activity.findViewById(R.id.list_content);
        assertEquals(0, content.getCount());
        new AsynkTasks.DownloadVideos(activity).execute();
        finishTasks();
        assertEquals(3, content.getCount());
        assertEquals("Farruca: the bailaor's turns", text(row(activity, R.id.list_content, 0), R.id.tv_letra));

        // stubvideo010 is not on the server, and "stubvideo01" is its prefix. The result keeps the
        // stored ids in their order and still appends stubvideo01 and stubvideo03, so ids are
        // matched whole.
        sp.edit().putString("videosarray", "stubvideo010--stubvideo02").commit();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            assertEquals("ok", new CallPhpServer(activity).downloadVideos());
        } finally {
            // Restoring the locale keeps the es_ES setting, which makes the names come in Spanish,
            // from leaking into other tests.
            Locale.setDefault(locale);
        }
        assertEquals("stubvideo010--stubvideo02--stubvideo01--stubvideo03", sp.getString("videosarray", ""));
        assertEquals("Farruca: las vueltas del bailaor", sp.getString("stubvideo01", ""));
    }

    @Test
    public void publicCallsAreAnsweredFromWhatTheServerHolds() throws Exception {
        DetailActivity activity = start();
        String uid = sp.getString("uid", "");
        // checkUserClicks sends no code and counts 0 for an unknown uid, then 1 after a single
        // InsertClick. get() waits for each task's background result directly, without
        // finishTasks.
        assertEquals("0", new CallPhpServer(activity).checkUserClicks());
        new AsynkTasks.InsertClick(activity).execute().get(10, TimeUnit.SECONDS);
        assertEquals("1", new CallPhpServer(activity).checkUserClicks());
        new AsynkTasks.NotifySharedDream(activity).execute().get(10, TimeUnit.SECONDS);
        assertEquals(Collections.singleton(uid), server.shares);
        assertEquals("ok", new CallPhpServer(activity).connectServer());
    }

    @Test
    public void refusedOrFailedCallsLeaveTheUserUnsaved() {
        // A plain Activity runs no DetailActivity onCreate, so no uid is made and the preferences
        // start empty.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With no "uid" stored the code is made from "" and the uid sent is "uniduser": refused.
        assertEquals("User identified.", new CallPhpServer(activity).insertNewUser());
        assertFalse(sp.contains("usersaved"));
        assertTrue(server.users.isEmpty());

        sp.edit().putString("uid", "user1").commit();
        server.stop();
        CallPhpServer down = new CallPhpServer(activity);
        assertEquals("User identified.", down.insertNewUser());
        assertFalse(sp.contains("usersaved"));
        // With the server stopped, insertClick gives null, and downloadVideos still answers "ok"
        // while storing no videos.
        assertNull(down.insertClick());
        assertEquals("ok", down.downloadVideos());
        assertEquals("", sp.getString("videosarray", ""));
    }

    @Test
    public void codesAndTextTransformsRoundTrip() {
        CallPhpServer server = new CallPhpServer(Robolectric.buildActivity(Activity.class).get());
        // "user1" is 5 bytes, padded to one 16-byte AES block, which prints as 32 hex digits.
        assertTrue(server.cryptData("user1").matches("[0-9a-f]{32}"));
        assertFalse(server.cryptData("user1").equals(server.cryptData("user2")));
        String text = "Soleá de Alcalá: 'ay' & olé";
        // transformText must remove quotes, ampersands and spaces, and transformTextBack must
        // restore the exact text, accents included.
        String sent = server.transformText(text);
        assertFalse(sent.contains("'") || sent.contains("&") || sent.contains(" "));
        assertEquals(text, CallPhpServer.transformTextBack(sent));
    }
}
