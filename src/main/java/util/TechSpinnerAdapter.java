/*
 * Backs a spinner with a fixed number of tech option slots. The constructor sets itself as the
 * spinner's adapter immediately, so slots not yet filled are shown as empty text. add fills one
 * slot and refreshes the list. select searches the slots for a tech id equal to the number's
 * decimal text and moves the spinner to that position. getItemId is just the position.
 */
package util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Fixed-size list of tech options for a spinner. The adapter sets itself on the spinner; add
 * fills a position and select picks the entry with a tech id.
 */
public class TechSpinnerAdapter extends BaseAdapter {

    /**
     * One option: the tech id (the tech type as text, "0" for none) and its label.
     */
    public static class Entry {
        private final String techId;
        private final String label;

        public Entry(String techId, String label) {
            this.techId = techId;
            this.label = label;
        }

        public String getTechId() {
            return techId;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final Activity activity;
    private final Spinner spinner;
    private final Entry[] entries;

    public TechSpinnerAdapter(Activity activity, Spinner spinner, int count) {
        this.activity = activity;
        this.spinner = spinner;
        this.entries = new Entry[count];
        // From here on the spinner draws from entries, which stay null until add fills them.
        spinner.setAdapter(this);
    }

    public void add(int position, String techId, String label) {
        // position must lie in 0..count-1, or the array store throws. Adding at a used position
        // replaces the earlier entry.
        entries[position] = new Entry(techId, label);
        notifyDataSetChanged();
    }

    /**
     * Selects the entry of tech type type; nothing changes when no entry has it.
     */
    public void select(int type) {
        select((long) type);
    }

    /**
     * Selects the entry whose tech id is id; nothing changes when no entry has it.
     */
    public void select(long id) {
        // The match is on exact text, so 3 matches "3" but not "03". The first matching slot wins.
        String techId = Long.toString(id);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null && techId.equals(entries[i].getTechId())) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    public Entry[] getEntries() {
        return entries;
    }

    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Object getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled convertView is reused as is, so only its text1 label needs to be reset.
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(layout, parent, false);
        Entry entry = entries[position];
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry != null ? entry.getLabel() : "");
        return view;
    }
}
