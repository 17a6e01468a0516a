/*
 * Binds a list of HistoryRow items to a list view, inflating one row layout per new view and
 * writing each item's four fields into TextViews found by id.
 */
package com.lantevo.datemypics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter that fills each history row with the contact's name and date. The id_user and turn
 * TextViews are hidden; HistoryFragment reads them back when a row is tapped or long pressed.
 */
public class CustomAdapterHistoryView extends ArrayAdapter<HistoryRow> {

	/**
	 * Row layout id passed to the constructor, inflated for every row that is not recycled.
	 */
	int resource;

	public CustomAdapterHistoryView(Context context, int textViewResourceId, List<HistoryRow> objects) {
		super(context, textViewResourceId, objects);
		this.resource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused and only its texts are overwritten. A new row is inflated with
		// no parent, so the layout params of its XML root are dropped.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resource, null);
		}

		HistoryRow p = super.getItem(position);

		// A null item leaves a recycled row still showing the texts of the item it held before.
		if (p != null) {
			((TextView) v.findViewById(R.id.name)).setText(p.getName());
			((TextView) v.findViewById(R.id.date)).setText(p.getDate());
			((TextView) v.findViewById(R.id.id_user)).setText(p.getIdUser());
			((TextView) v.findViewById(R.id.turn)).setText(p.getTurn());
		}
		return v;
	}
}
