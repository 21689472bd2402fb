/*
 * Runs one startup end to end the way LetrasTest.start does, but prints instead of asserting. It
 * stores the stub server's URL, builds DetailActivity, waits for its tasks, then prints the title,
 * the categories, whether the user was registered, and the rows of the baile and soleares lists.
 * It reuses LetrasTest's row and text helpers.
 */
package com.renrenix.letrasdeflamenco;

import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phpserver.PhpServer;

/**
 * Starts the app in its host, Robolectric, against the stub PHP server and prints what the screen
 * shows. Not part of the default test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PhpServer server = new PhpServer();
        // The URL has to be stored before the activity is built, because onCreate starts the
        // server calls.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.start()).commit();
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
        LetrasTest.finishTasks();
        System.out.println("Title: " + activity.getTitle());
        print(activity, R.id.list_cate, R.id.tv_cate);
        System.out.println("User registered: " + PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("usersaved", false));
        for (String cate : new String[] {"baile", "soleares"}) {
            DetailActivity.setList(cate, activity);
            System.out.println("Open: " + cate);
            print(activity, R.id.list_content, R.id.tv_letra);
        }
        server.stop();
    }

    static void print(DetailActivity activity, int list, int text) {
        for (int i = 0; i < ((ListView) activity.findViewById(list)).getCount(); i++) {
            // Line breaks inside a letra become " / ", so each row prints on one line.
            System.out.println("  " + LetrasTest.text(LetrasTest.row(activity, list, i), text).replace("\n", " / "));
        }
    }
}
