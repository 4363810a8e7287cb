/*
 * showFilterDialog filters the caller's rows into a local list, binds that list to a
 * CityListAdapter inside an AlertDialog and scrolls to the current city. Both the row tap and the
 * country button report through the private sendMessage and then dismiss the dialog; Cancel closes
 * it without a message. Nothing is stored between calls, so each call starts from the items and
 * ids passed in.
 */
package eu.valriza.game.asiamap.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import eu.valriza.game.asiamap.AppConstants;
import eu.valriza.game.asiamap.LayoutIds;
import eu.valriza.game.asiamap.StringIds;
import eu.valriza.game.asiamap.ViewIds;

import java.util.ArrayList;

/**
 * Builds the city picker of the country editor: the city rows, narrowed to one country when a
 * filter is set. A picked row is sent as message 26 with its ImageListItem; the country button
 * sends message 27 with the current filter id as a Long, so the caller can open the country
 * dialog on it.
 */
public abstract class CityFilterDialog {

	/**
	 * Posts msgId with obj to the handler. arg1 and arg2 are always 0.
	 */
	private static void sendMessage(Handler handler, int msgId, Object obj) {
		
		// obtainMessage ties the message to this handler, so sendMessage delivers it there.
		Message msg = handler.obtainMessage();
		msg.what = msgId;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * @param activity    activity the dialog belongs to
	 * @param items       ImageListItem rows to pick from
	 * @param handler     receives message 26 or 27
	 * @param cityId      id of the city selected now; its row is scrolled to, 0 for none
	 * @param filterId    country id the rows are narrowed to, 0 for all countries
	 * @param parentId    id of the map the cities belong to (the rows are already loaded for it)
	 */
	public static void showFilterDialog(Activity activity,
			final ArrayList items,
			final Handler handler,
			long cityId,
			final long filterId,
			long parentId) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater factory = activity.getLayoutInflater();
		View dialogView = factory.inflate(LayoutIds.cityFilterDialog, null);
		builder.setNegativeButton("Cancel", null);
		builder.setView(dialogView);
		
		// Only the rows of the filtered country are shown, so positions index into this list.
		final ArrayList shownItems = new ArrayList();
		int selectedIndex = 0;
		for (int i = 0; i < items.size(); i++) {
			
			ImageListItem item = (ImageListItem) items.get(i);
			// A filterId of 0 or below keeps every row.
			if (filterId > 0 && item.getCountryId() != filterId) {
				
				continue;
			}
			if (item.getId() == cityId) {
				
				// Taking the size before the add gives the row's index in shownItems. For example,
				// with filter 3 and rows of countries 3, 5 and 3, the second city of country 3
				// gets index 1. If cityId is absent or filtered out, the index stays 0 and the
				// list opens at the top.
				selectedIndex = shownItems.size();
			}
			shownItems.add(item);
		}
		
		final ListView listView = (ListView) dialogView.findViewById(ViewIds.cityFilterList);
		final Button countryButton = (Button) dialogView.findViewById(ViewIds.cityFilterButton);
		CityListAdapter adapter = new CityListAdapter(activity.getApplicationContext()
				, activity
				, AppConstants.cityListRow
				, shownItems);
		listView.setAdapter(adapter);
		listView.setSelection(selectedIndex);
		
		// The button counts the active filter, "(1)" when a country is set, like the filter
		// buttons of the lists.
		countryButton.setText(activity.getResources().getString(StringIds.cityFilterCountry)
				+ " (" + (filterId > 0 ? 1 : 0) + ")");
		
		// The dialog is created before the listeners so both can call dismiss on it; it is final
		// so the inner classes can reach it.
		final AlertDialog dialog = builder.create();
		dialog.setTitle(activity.getResources().getString(StringIds.cityFilterTitle));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				ImageListItem item = null;
				try {
					
					// position indexes shownItems, not items, because the adapter holds the
					// filtered list; an out-of-range position leaves item null, and message 26
					// still goes out with null.
					item = (ImageListItem) shownItems.get(position);
				} catch (Exception e) {
				}
				sendMessage(handler, 26, item);
				dialog.dismiss();
			}
		});
		countryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				sendMessage(handler, 27, Long.valueOf(filterId));
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
