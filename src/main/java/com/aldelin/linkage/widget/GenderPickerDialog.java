/*
 * Shows a single-choice dialog of the two fixed GENDERS strings. show(String) marks the current
 * value before opening, and a tap closes the dialog and passes the tapped string to the listener.
 * GENDERS feeds both the adapter and the lookups, so positions and values always match.
 */
package com.aldelin.linkage.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * 性别选择框：男/女，单选
 */
public class GenderPickerDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * The only callback, called with the tapped entry of GENDERS.
     */
    public interface GenderSelectListener {
        void onOrganizationSelect(String gender);
    }

    private static final String[] GENDERS = {"男", "女"};

    private final GenderSelectListener listener;
    private final ListView listView;

    public GenderPickerDialog(Context context, GenderSelectListener listener) {
        super(context);
        this.listener = listener;
        setTitle("选择性别");
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, GENDERS));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    /**
     * Marks the current gender, or nothing when it is empty or unknown, then shows the dialog.
     */
    public void show(String current) {
        // Arrays.asList compares with equals and also accepts null, giving -1 when current is not
        // listed.
        int index = Arrays.asList(GENDERS).indexOf(current);
        // The dialog can be shown again, so the previous mark is cleared first.
        listView.clearChoices();
        if (index >= 0) {
            listView.setItemChecked(index, true);
        }
        show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the listener runs.
        dismiss();
        if (listener != null) {
            // The position indexes GENDERS directly because the adapter was built from that same
            // array.
            listener.onOrganizationSelect(GENDERS[position]);
        }
    }
}
