/*
 * Shows Video entries as rows of list_videos, each with a favourite toggle, a local play counter
 * and possible ad slots. Favourites are stored as one string of YouTube ids, each followed by
 * "--", under the key "favs". Play counts are stored under "views_" plus the id. Tapping the row
 * image starts YoutubeActivity when the device is online, hides DetailActivity's ad and adds one
 * to the count. Connectivity for the ad at position 13 is checked once in the constructor, while
 * the play click checks it again on every tap.
 */
package com.renrenix.letrasdeflamenco.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrenix.letrasdeflamenco.DetailActivity;
import com.renrenix.letrasdeflamenco.R;
import com.renrenix.letrasdeflamenco.YoutubeActivity;

import java.util.ArrayList;

public class AdapterVideos extends ArrayAdapter<Video> {

    ArrayList<Video> items = new ArrayList<Video>();
    Typeface custom_font;
    public SharedPreferences sp;
    int selected_pos = 3;
    boolean connected = false;
    private final Activity context;
    AdapterVideos adapter = this;

    public AdapterVideos(Activity context, ArrayList<Video> items) {
        super(context, R.layout.list_letras, items);
        this.context = context;
        custom_font = DetailActivity.getDefaultTypeface(context);
        this.items = items;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked only here, so the ad at position 13 follows the network state at construction.
        if(CallPhpServer.isOnline(context)){
            connected = true;
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // The row is final because the click handlers below change its favourite marker directly,
        // without calling notifyDataSetChanged.
        final View rowView = inflater.inflate(R.layout.list_videos, null, true);
        TextView txtTitle = rowView.findViewById(R.id.tv_letra);
        txtTitle.setTypeface(custom_font);
        txtTitle.setText(String.valueOf(items.get(position).name));
        // Only "docu" videos change the icon. All others keep the image that the layout gives
        // them.
        if(items.get(position).type.equals("docu")){
            ((ImageView) rowView.findViewById(R.id.img_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_small3));
        }
        final TextView tv_letra_views = rowView.findViewById(R.id.tv_letra_views);
        tv_letra_views.setTypeface(custom_font);

        // Only items that are already flagged get the marker here. The click handler below keeps
        // the flag and the marker in step for this row.
        if(items.get(position).fav){

            items.get(position).fav = true;
            rowView.findViewById(R.id.img_fav).setVisibility(View.VISIBLE);
        }

        // Taps on the image container toggle the favourite in preferences and update only this
        // row's marker.
        rowView.findViewById(R.id.layout_imgs_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newFavs = "";
                try {
                    // Example: with favs "abc--xyz--", tapping "xyz" stores "abc--", and tapping
                    // "def" stores "abc--xyz--def--". Only whole ids match.
                    String favs = sp.getString("favs", "");
                    // The "--" prefix lets the first id match with the same "--id--" pattern as
                    // the ids after it.
                    if (("--" + favs).contains("--" + items.get(position).youtube_id + "--")) {
                        // substring(2) drops the "--" prefix that was added only for matching.
                        newFavs = ("--" + favs).replace("--" + items.get(position).youtube_id + "--", "--").substring(2);
                        sp.edit().putString("favs",newFavs).commit();
                        items.get(position).fav = false;
                        rowView.findViewById(R.id.img_fav).setVisibility(View.GONE);
                    } else {
                        newFavs = favs + items.get(position).youtube_id+"--";
                        sp.edit().putString("favs",newFavs).commit();
                        items.get(position).fav = true;
                        rowView.findViewById(R.id.img_fav).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Videos with an empty youtube_id get no play handler, so tapping their image does
        // nothing.
        if(items.get(position).youtube_id.length()>0){
            rowView.findViewById(R.id.list_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Connectivity is checked again on every tap, not taken from the constructor.
                    if (CallPhpServer.isOnline(context)) {
                        Intent intent = new Intent(getContext(), YoutubeActivity.class);
                        intent.putExtra("video", items.get(position).youtube_id);
                        context.startActivity(intent);
                        ((DetailActivity)context).hideAd();
                        // The count is increased and committed before the label is set, so the
                        // label shows the new number. Example: a count of 2 becomes 3 and is shown
                        // as 3.
                        sp.edit().putInt("views_" + items.get(position).youtube_id,
                                sp.getInt("views_" + items.get(position).youtube_id, 0) + 1)
                                .commit();

                        tv_letra_views.setVisibility(View.VISIBLE);
                        tv_letra_views.setText(context.getResources().getString(R.string.views) + " "
                                + sp.getInt("views_" + items.get(position).youtube_id, 0));
                    } else {
                        DetailActivity.showMessage(context.getResources().getString(R.string.no_connection_message), context);
                    }
                }
            });
        }

        // The label appears only for videos that have been played at least once on this device.
        if(sp.getInt("views_" + items.get(position).youtube_id, 0)>0){
            tv_letra_views.setVisibility(View.VISIBLE);
            tv_letra_views.setText(context.getResources().getString(R.string.views)
                    +" "+sp.getInt("views_" + items.get(position).youtube_id, 0) );
        }

        // Position 4 gets a square ad. Here the ad type is passed through the "ad_type"
        // preference, not through the activity field that the other adapters set.
        if(position == 4){
            sp.edit().putString("ad_type","square").commit();
            LinearLayout adcontainer = rowView.findViewById(R.id.layout_container);
            ((DetailActivity)context).load_square_ad(context, adcontainer);
        }

        // A second ad slot, shown only if the device was online when the adapter was built.
        if(position == 13 && connected){
            LinearLayout adcontainer = rowView.findViewById(R.id.layout_container);
            ((DetailActivity)context).load_square_ad2(context, adcontainer);
        }


        rowView.setAlpha(0.89f);

        return rowView;

    }
}
