/*
 * Shows a reusable single-choice dialog for a list of Organization entries supplied by the caller.
 * setOrganizations stores the list and an opaque tag, builds an adapter of the entries' names in
 * list order, marks the entry whose id matches and opens the dialog. A tap closes it and returns
 * the entry at that position together with the tag. The list is kept by reference, so changing it
 * while the dialog is open breaks the match between rows and entries.
 */
package com.aldelin.linkage.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aldelin.linkage.api.entity.Organization;

import java.util.ArrayList;

/**
 * 组织（市/区/街道）单选框
 */
public class OrganizationChooseDialog extends Dialog implements AdapterView.OnItemClickListener {

    public interface OrganizationSelectListener {
        /**
         * @param tag the object given to setOrganizations with this list, returned unchanged
         */
        void OnOrganizationSelect(Organization organization, Object tag);
    }

    /**
     * May be null, in which case a tap only closes the dialog.
     */
    private final OrganizationSelectListener listener;
    private final ListView listView;
    /**
     * Set by setOrganizations and read by onItemClick, so rows and entries share positions.
     */
    private ArrayList<Organization> organizations;
    /**
     * Passed back unchanged with the selection, so the caller can tell which list the choice came
     * from.
     */
    private Object tag;

    public OrganizationChooseDialog(Context context, OrganizationSelectListener listener) {
        super(context);
        this.listener = listener;
        setTitle("请选择");
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    /**
     * Replaces the list and the tag, marks the entry whose id equals selectedId (none if no id
     * matches) and shows the dialog.
     */
    public void setOrganizations(ArrayList<Organization> organizations, Object tag, long selectedId) {
        this.organizations = organizations;
        this.tag = tag;
        ArrayList<String> names = new ArrayList<String>();
        // Stays -1 when no id matches or the list is null, leaving nothing marked.
        int checked = -1;
        if (organizations != null) {
            for (int i = 0; i < organizations.size(); i++) {
                Organization organization = organizations.get(i);
                names.add(organization.orgName);
                // Later matches overwrite earlier ones, so with ids 5, 7, 5 and selectedId 5 the
                // entry at index 2 is marked.
                if (organization.id == selectedId) {
                    checked = i;
                }
            }
        }
        // A new adapter is built on every call, so a null list shows an empty dialog.
        listView.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_single_choice, names));
        listView.clearChoices();
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
            // Also scrolls the list so the marked entry is visible.
            listView.setSelection(checked);
        }
        show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        if (listener != null) {
            // The position indexes organizations directly because the names were added in the same
            // order.
            listener.OnOrganizationSelect(organizations.get(position), tag);
        }
    }
}
