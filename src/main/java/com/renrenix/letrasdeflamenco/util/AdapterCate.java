/*
 * Shows a list of Categoria entries as rows of the list_cate layout and inflates a new row for
 * every position. Tapping a row's image asks DetailActivity to load that category's list and to
 * set its title. The row icon depends on whether the key is "baile". Connectivity is checked once
 * in the constructor, so the ad slot at position 3 follows the network state when the adapter was
 * built, not when the row is bound. The context must be a DetailActivity, because getView casts it
 * to that type.
 */
package com.renrenix.letrasdeflamenco.util;

import android.app.Activity;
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

import java.util.ArrayList;

public class AdapterCate extends ArrayAdapter<Categoria> {

    ArrayList<Categoria> items = new ArrayList<Categoria>();
    Typeface custom_font;
    public SharedPreferences sp;
    /**
     * Set once in the constructor and never refreshed, so a later change in the network does not
     * change which rows get an ad.
     */
    boolean connection = false;
    private final Activity context;

    AdapterCate adapter = this;

    public AdapterCate(Activity context, ArrayList<Categoria> items) {
        super(context, R.layout.list_cate, items);
        this.context = context;
        custom_font = DetailActivity.getDefaultTypeface(context);
        this.items = items;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        connection = CallPhpServer.isOnline(context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the recycled view is ignored, so the listener,
        // icon and ad slot are set up again each time.
        View rowView = inflater.inflate(R.layout.list_cate, null, true);
        TextView txtTitle = rowView.findViewById(R.id.tv_cate);
        txtTitle.setTypeface(custom_font, Typeface.BOLD);

        txtTitle.setText(items.get(position).name);
        // The position is captured as final, so each listener opens the category that was bound to
        // its own row.
        rowView.findViewById(R.id.list_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailActivity.setList(items.get(position).key_cate, context);
                DetailActivity.setTitle(items.get(position).name, context);
            }
        });
        rowView.setAlpha(0.91f);

        // Only the fourth row gets an ad, and only if the device was online at construction. The
        // ad type is set on the activity before the activity is asked to fill the row's container.
        if (position == 3 && connection) {
            ((DetailActivity)context).ad_type="banner";
            LinearLayout adcontainer = rowView.findViewById(R.id.layout_container);
            ((DetailActivity)context).load_square_ad2(context, adcontainer);
        }
        // "baile" is the category that AsynkTasks.DownloadVideos reloads when new videos arrive,
        // and it gets its own icon here. Every other key gets the default icon.
        if(items.get(position).key_cate.equals("baile")){
            ((ImageView) rowView.findViewById(R.id.img)).setImageDrawable(context.getResources().getDrawable(R.drawable.youtube));
        }else {
            ((ImageView) rowView.findViewById(R.id.img)).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_small2));
        }
        return rowView;
    }

}
