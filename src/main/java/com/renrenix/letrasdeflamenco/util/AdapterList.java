/*
 * Shows a list of Letra entries as rows of list_letras and lets the user star or unstar each one.
 * Starred ids are kept in the "user_starred" string set in the default preferences. The
 * constructor marks matching items once. After that, the icon's click handler keeps the stored set
 * and each item's starred flag in step, then calls notifyDataSetChanged so every row is bound
 * again. Rows whose id contains "custom_letra" open an edit dialog in DetailActivity. Some
 * positions also hold ad containers filled by DetailActivity, so the context must be a
 * DetailActivity.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AdapterList extends ArrayAdapter<Letra> {

    ArrayList<Letra> items = new ArrayList<Letra>();
    Typeface custom_font;
    public SharedPreferences sp;
    private final Activity context;

    AdapterList adapter = this;

    public AdapterList(Activity context, ArrayList<Letra> items) {
        super(context, R.layout.list_letras, items);
        this.context = context;
        custom_font = DetailActivity.getDefaultTypeface(context);
        this.items = items;
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // If no set has been stored yet, the result is null and nothing is starred. Each stored id
        // is compared with every item, so the cost grows with the number of favourites times the
        // number of items.
        Set<String> favs = sp.getStringSet("user_starred", null);
        if (favs != null) {
            for (String s : favs) {
                for (Letra letra : items) {
                    if (s.equals(letra.get_id())){
                        letra.starred = true;
                    }
                }
            }
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.list_letras, null, true);

        TextView txtTitle = rowView.findViewById(R.id.tv_letra);
        txtTitle.setTypeface(custom_font);
        txtTitle.setText(String.valueOf(items.get(position).letra));

        if(items.get(position).tipo.equals("estri")){
            ((ImageView) rowView.findViewById(R.id.img_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_small3));
        }else{
            ((ImageView) rowView.findViewById(R.id.img_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.icon_small2));
        }
        // The marker's visibility is set in both branches, because the starred flag can change
        // between binds.
        if(items.get(position).starred){
            rowView.findViewById(R.id.img_icon_fav).setVisibility(View.VISIBLE);
        }else{
            rowView.findViewById(R.id.img_icon_fav).setVisibility(View.GONE);
        }

        // Only entries made by the user can be edited. Other rows get no click handler on their
        // image.
        if(items.get(position).id.contains("custom_letra")){
            rowView.findViewById(R.id.list_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailActivity.showDialogEditLetra(context, items.get(position));
                }
            });
        }

        // Toggles the favourite. The id is removed if it is present and added if it is not. The
        // set is then saved and the list is bound again.
        rowView.findViewById(R.id.img_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String id = items.get(position).get_id();
                    // If nothing has been stored yet, the toggle starts from an empty set.
                    Set<String> favs = sp.getStringSet("user_starred", null);
                    if(favs == null){
                        favs = new HashSet<String>();
                    }
                    // A copy, because preferences must not be changed through the set they return.
                    favs = new HashSet<String>(favs);
                    Iterator<String> iterator = favs.iterator();
                    boolean getOut = false;
                    // getOut records whether the id was found. The loop ends at the first match,
                    // so next() is never called again after the removal.
                    while (iterator.hasNext() && !getOut) {
                        if(iterator.next().equals(id)){
                            favs.remove(id);
                            getOut = true;
                        }
                    }
                    // The item's flag always takes the new state: true when the id was added and
                    // false when it was removed.
                    if(!getOut){
                        favs.add(id);
                        items.get(position).starred = true;
                    }else{
                        items.get(position).starred = false;
                    }
                    // commit writes synchronously, and the copied set replaces the stored one as a
                    // whole.
                    sp.edit().putStringSet("user_starred", favs).commit();
                    // Binding every row again updates the favourite marker from the changed flag.
                    adapter.notifyDataSetChanged();
                }catch(Exception e){
                }
            }
        });

        // The fourth row always gets a square ad here, with no connectivity check, unlike
        // AdapterCate.
        if(position == 3){
            ((DetailActivity)context).ad_type="banner";
            LinearLayout adcontainer = rowView.findViewById(R.id.layout_container);
            ((DetailActivity)context).load_square_ad2(context, adcontainer);
        }

        // One banner every 12 rows, never at position 0 and never in the last three rows. Example:
        // with 30 items the limit is 27, so positions 12 and 24 get a banner.
        if (position>0 && position%12==0 && position<items.size()-3) {
            LinearLayout adContainer = rowView.findViewById(R.id.layout_container);
            adContainer.setVisibility(View.VISIBLE);
            ((DetailActivity)context).loadBannerAd(null, adContainer);
        }

        // The alpha is set on each newly inflated row, since rows are not reused.
        rowView.setAlpha(0.94f);
        return rowView;
    }
}
