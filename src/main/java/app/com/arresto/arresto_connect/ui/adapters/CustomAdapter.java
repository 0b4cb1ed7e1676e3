/*
 * List adapter that draws each item's text, first letter upper case and the rest lower case, next
 * to a radio button, in one of two modes chosen by the constructor. In language mode the button is
 * checked on the row whose formatted text equals the current language. Otherwise a tap records the
 * row's position in lastSelected and redraws the list, so only that row stays checked. UpdateData
 * swaps the list and triggers the same redraw.
 */
package app.com.arresto.arresto_connect.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.com.arresto.arresto_connect.R;

import java.util.List;

public class CustomAdapter extends BaseAdapter {

    // position of the currently selected item
    public int lastSelected = -1;
    List items;
    Context context;
    boolean isLanguage;
    String curr_lang;

    /**
     * Selection mode: rows are checked by tapped position, and curr_lang is never consulted.
     */
    public CustomAdapter(Context context, List items) {

        this.context = context;
        this.items = items;
        this.isLanguage = false;
        this.curr_lang = "";
    }

    /**
     * Language mode: no click listener is attached, so lastSelected stays -1 and the check follows
     * current_language alone.
     */
    public CustomAdapter(Context context, List items,String current_language) {
        this.context = context;
        this.items = items;
        this.isLanguage = true;
        this.curr_lang = current_language;
    }

    public void UpdateData(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Gives the item's string form, as stored before capitalization, rather than the item
        // itself.
        return items.get(i).toString();
    }

    @Override
    public long getItemId(int i) {
        return items.size();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View converview, ViewGroup parent) {

        // Inflate the custom layout we created
        converview = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.language_item, null);

        // A fresh row is inflated on every call and the recycled view is ignored, so the check
        // state and listener are always set anew.
        String string = items.get(position).toString();

        TextView textView = converview.findViewById(R.id.text1);//Getting the View Object from the layout file

        // Each item's string must be non-empty, since substring(0, 1) needs one character; for
        // example "ENGLISH" and "english" both show as "English".
        String capitalizedFirstWithLowerCase = string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
        textView.setText(capitalizedFirstWithLowerCase); //Adding values to the list item

        if(isLanguage){

            // The match is against the formatted text, so current_language must already be in that
            // form, e.g. "English" rather than "english".
            if(curr_lang!=null && curr_lang.equals(capitalizedFirstWithLowerCase))
            {
                ((RadioButton)converview.findViewById(R.id.check_btn)).setChecked(true);
            }else{
                ((RadioButton)converview.findViewById(R.id.check_btn)).setChecked(false);
            }

        }else{
            // Check the selected item and select another one on click
            if (lastSelected == position) {
                ((RadioButton) converview.findViewById(R.id.check_btn)).setChecked(true);
            }else{
                ((RadioButton) converview.findViewById(R.id.check_btn)).setChecked(false);
            }
            converview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the row that is already checked does nothing; any other tap redraws
                    // every row, which clears the old button.
                    if (lastSelected == position) return;
                    lastSelected = position;
                    notifyDataSetChanged();
                }
            });
        }




        return converview;
    }
}
