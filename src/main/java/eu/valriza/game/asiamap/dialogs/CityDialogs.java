/*
 * Builds and shows a searchable city picker dialog and reports the chosen city to a Handler.
 * showCityDialog inflates the layout and wires up a text watcher, two radio groups and a collapse
 * button. Each of these reruns applyFilter, which rebuilds the shared shownItems list from
 * allItems and sorts it by title. The current region and category filters live as Integer tags on
 * their RadioGroups, and the filter panel state lives as an Integer tag on the button. A row click
 * sends message 30 with the picked item and closes the dialog, while scrolling pauses and resumes
 * the adapter's image loading.
 */
package eu.valriza.game.asiamap.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import eu.valriza.game.asiamap.AppConstants;
import eu.valriza.game.asiamap.StringIds;
import eu.valriza.game.asiamap.ViewIds;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class CityDialogs {
	
	/**
	 * The message is queued on the handler, so the receiver runs later on the handler's thread
	 * rather than inside the calling callback.
	 */
	private static void sendMessage(Handler handler, int msgId, Object obj) {
		
		Message msg = handler.obtainMessage();
		msg.what = msgId;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
	
	/**
	 * State 0 hides the filter panel and labels the button with the prefix plus the collapsed
	 * text, and state 1 shows the panel with the expanded text; any other value leaves both views
	 * untouched.
	 */
	private static void applyFilterState(Activity activity,
			int pressed,
			LinearLayout filterLayout,
			Button filterButton) {
		
		if (pressed == 0) {
			filterLayout.setVisibility(View.GONE); 
			filterButton.setText(activity.getApplicationContext().getResources()
					.getString(StringIds.filterButtonPrefix)
					+ activity.getApplicationContext().getResources()
					.getString(StringIds.filterCollapsedText));
		} else
		if (pressed == 1) {
			filterLayout.setVisibility(View.VISIBLE); 
			filterButton.setText(activity.getApplicationContext().getResources()
					.getString(StringIds.filterButtonPrefix) 
					+ activity.getApplicationContext().getResources()
					.getString(StringIds.filterExpandedText));
		}
	}
	
	/**
	 * Rebuilds shownItems in place from allItems, keeping an item only if it passes all three
	 * tests, then sorts by title and scrolls to the preselected city. Both filters arrive as
	 * RadioGroup tags and must be Integers; if either is still null, nothing changes. Example:
	 * text "ka", region 2 and category 9 keep items whose upper-cased title contains "KA" and
	 * whose region code is exactly 2, in any category.
	 */
	private static void applyFilter(ListView listView,
			CityItemAdapter adapter,
			ArrayList allItems,
			ArrayList shownItems,
			String filterText,
			Object regionFilter,
			Object categoryFilter,
			long selectedId) {
		
		if (regionFilter == null
				|| categoryFilter == null) {
			return;
		}
		
    	int selectedRegionFilter = ((Integer) regionFilter).intValue();
    	int selectedCategoryFilter = ((Integer) categoryFilter).intValue();
		Locale locale = Locale.getDefault();
		// Both the filter text and each title are upper-cased with the same default locale, so the
		// substring test ignores case.
		String upperFilterText = filterText.toUpperCase(locale);
		boolean valid = false;
		
		shownItems.clear();
		for (int i = 0; i < allItems.size(); i++) {
			
			CityItem item = (CityItem) allItems.get(i);
			valid = true;
			// An empty filter text skips the title test, so every title passes it.
			if (!upperFilterText.equals("")
					&& !item.getTitle().toUpperCase(locale).contains(upperFilterText)) {
				valid = false;
			}
			// Region 0, set by the All button, disables this test; any other value must equal the
			// item's region code exactly, so filter 4 keeps code 4 but not code 6.
			if (selectedRegionFilter > 0
					&& selectedRegionFilter != item.getRegionCode()) {
				valid = false;
			}
			// Category 9 is the value the category listener sets for All; any other value must
			// equal the item's category.
			if (selectedCategoryFilter != 9
					&& selectedCategoryFilter != item.getCategory()) {
				valid = false;
			}
			if (valid) {
				shownItems.add(item);
			}
		}
		// Sorting runs after filtering, so the shown order follows CityNameComparator and not the
		// order of allItems.
		Collections.sort(shownItems, new CityNameComparator());
		// The same adapter is set again before the notify, which rebinds the list to the refilled
		// shownItems.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Selection is restored only when something is shown and a positive id was passed; if that
		// id is not among the shown items, selectedIndex stays 0 and the first row is selected.
		if (shownItems.size() > 0
				&& selectedId > 0) {
		
			int selectedIndex = 0;
			for (int i = 0; i < shownItems.size(); i++) {
				
				CityItem item = (CityItem) shownItems.get(i);
				if (item.getCityId() == selectedId) {
					selectedIndex = i;
					break;
				}
			}
			listView.setSelection(selectedIndex);
		}
	}
	
    /**
     * Builds the dialog and its listeners, then seeds the filter tags and shows the dialog.
     * allItems is only read; shownItems is created here and shared by the adapter, applyFilter and
     * the click listener, so all three work on the same filtered rows.
     */
    public static void showCityDialog(Activity activity,
    		final ArrayList allItems,
    		Handler handler,
    		final long selectedId) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater factory = activity.getLayoutInflater();
        View textEntryView = factory.inflate(AppConstants.cityListDialog, null);
        // Cancel does nothing beyond the dialog's default dismissal, so no message reaches the
        // handler.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	/* User clicked Cancel button */
            }
        });
        
        final ArrayList shownItems = new ArrayList();
        builder.setView(textEntryView);
		final ListView listView = (ListView) textEntryView.findViewById(ViewIds.cityList);
		final EditText filterEditText = (EditText) textEntryView.findViewById(ViewIds.filterText);
		final Button filterButton = (Button) textEntryView.findViewById(ViewIds.filterButton);
		final LinearLayout filterLayout = (LinearLayout) textEntryView.findViewById(ViewIds.filterLayout);
        final CityItemAdapter adapter = new CityItemAdapter(activity.getApplicationContext()
        		, activity
        		, AppConstants.cityListRow
        		, shownItems);
        final RadioGroup regionRadioGroup = (RadioGroup) textEntryView.findViewById(ViewIds.regionGroup);
        final RadioButton allRadioButton = (RadioButton) textEntryView.findViewById(ViewIds.regionAll);
        final RadioGroup categoryRadioGroup = (RadioGroup) textEntryView.findViewById(ViewIds.categoryGroup);
        final RadioButton categoryAllButton = (RadioButton) textEntryView.findViewById(ViewIds.categoryAll);
        
		// Every edit reruns the filter with the current tags, and exceptions from filtering are
		// swallowed here.
		filterEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
		        try {
		        	
		        	applyFilter(listView
		        			, adapter
		        			, allItems
		        			, shownItems
		        			, filterEditText.getText().toString()
		        			, regionRadioGroup.getTag()
		        			, categoryRadioGroup.getTag()
		        			, selectedId);
		        	
		        } catch (Exception e) {
		        }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
		final RadioGroup.OnCheckedChangeListener regionCheckListener = new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
            	// Maps the checked button to a region code; an unmatched id, such as the -1 a
            	// cleared group reports, leaves 0, which applyFilter treats as all regions.
            	Integer selectedRegionFilter = new Integer(0);
				if (checkedId == ViewIds.regionAll) {
					
					selectedRegionFilter = 0;
				} else
				if (checkedId == ViewIds.regionOption1) {
					
					selectedRegionFilter = 1;
				} else
				if (checkedId == ViewIds.regionOption2) {
					
					selectedRegionFilter = 2;
				} else
				if (checkedId == ViewIds.regionOption4) {
					
					selectedRegionFilter = 4;
				} else
				if (checkedId == ViewIds.regionOption8) {
					
					selectedRegionFilter = 8;
				} else
				if (checkedId == ViewIds.regionOption16) {
					
					selectedRegionFilter = 16;
				} else
				if (checkedId == ViewIds.regionOption32) {
					
					selectedRegionFilter = 32;
				}
				// The tag is written before applyFilter reads it back, so the new region takes
				// effect in this same pass.
				regionRadioGroup.setTag(selectedRegionFilter);
	        	applyFilter(listView
	        			, adapter
	        			, allItems
	        			, shownItems
	        			, filterEditText.getText().toString()
	        			, regionRadioGroup.getTag()
	        			, categoryRadioGroup.getTag()
	        			, selectedId);
			}
		};
		regionRadioGroup.setOnCheckedChangeListener(regionCheckListener);
		final RadioGroup.OnCheckedChangeListener categoryCheckListener = new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
            	Integer selectedCategoryFilter = new Integer(0);
            	// A null tag means setup has not seeded the category yet, so the change is
            	// ignored; the tag must be set before the All button is checked for the first
            	// filter pass to run.
            	if (categoryRadioGroup.getTag() == null) {
            		return;
            	}
				// All maps to 9, which applyFilter treats as any category; an unmatched id leaves
				// 0, which keeps only category 0.
				if (checkedId == ViewIds.categoryAll) {
					
					selectedCategoryFilter = 9;
				} else
				if (checkedId == ViewIds.categoryOption0) {
					
					selectedCategoryFilter = 0;
				} else
				if (checkedId == ViewIds.categoryOption1) {
					
					selectedCategoryFilter = 1;
				}
				categoryRadioGroup.setTag(selectedCategoryFilter);
	        	applyFilter(listView
	        			, adapter
	        			, allItems
	        			, shownItems
	        			, filterEditText.getText().toString()
	        			, regionRadioGroup.getTag()
	        			, categoryRadioGroup.getTag()
	        			, selectedId);
			}
		};
		categoryRadioGroup.setOnCheckedChangeListener(categoryCheckListener);
		// Toggles the panel state stored in the button tag between 0 and 1, keeping other values
		// unchanged; the views are updated before the new state is stored.
		filterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Integer newState = 0;
				Integer pressed = (Integer) filterButton.getTag();
				
				switch(pressed) {
				    case 0: newState = 1; break;
				    case 1: newState = 0; break;
				    default: newState = pressed; break;
				}
				applyFilterState(activity, newState, filterLayout, filterButton);
				filterButton.setTag(newState);
			}
		});
		// Setup order matters: checking All here can fire the region listener while the category
		// tag is still null, so its applyFilter call returns early without filling the list.
		allRadioButton.setChecked(true);
		// Seeds the region tag to 0, meaning all regions, whether or not the listener above fired.
		regionRadioGroup.setTag(new Integer(0));
		// The category tag must be non-null before the next line, because the category listener
		// ignores changes while it is null; this 0 is replaced by 9 when that listener runs.
		categoryRadioGroup.setTag(new Integer(0));
		// If this check changes the group, the category listener sets the tag to 9 and performs
		// the first filter pass that fills the list.
		categoryAllButton.setChecked(true);
		// The filter panel starts collapsed, in state 0.
		Integer state = 0;
		filterButton.setTag(state);
		applyFilterState(activity, state, filterLayout, filterButton);
		
        AlertDialog dialog = builder.create();
        dialog.setTitle(activity.getResources().getString(StringIds.cityListTitle));
        
        // position indexes shownItems, the list the adapter displays; if the lookup fails, a null
        // item is still sent as message 30 before the dialog is cancelled.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	
                CityItem item = null;
                try {
                	
                    item = (CityItem) shownItems.get(position);
                } catch (Exception e) {
                }
                sendMessage(handler, 30, item);
                dialog.cancel();
            }
        });
        // While the list moves, image loading is paused. Once it comes to rest, loading resumes,
        // each visible row whose city lacks either icon is queued for loading, and the adapter is
        // told to redraw.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				
				try {
					
					// The callback's own listView parameter shadows the outer one, so the adapter
					// is read back from it; any exception in this callback is swallowed.
					CityItemAdapter adapter = (CityItemAdapter) listView.getAdapter();  
					if (scrollState != SCROLL_STATE_IDLE) {
					
						adapter.setLoadingPaused(true);
					} else {
					
						adapter.setLoadingPaused(false);
						int count = listView.getChildCount();
						ImageView imageView = null;
						for (int i = 0; i < count; i++) {
							
							View view = listView.getChildAt(i);
							// Row views carry their ViewHolder as a tag; i is the child index
							// among the visible rows, not the adapter position, and it is what
							// loadCityImage receives.
							CityItemAdapter.ViewHolder viewHolder = (CityItemAdapter.ViewHolder) view.getTag();
							if (viewHolder != null) {
							
								imageView = viewHolder.getImageView();
							}
							if (viewHolder.getCityItem() == null) {

								continue;
							}
							
							if (viewHolder.getCityItem().getNormalIcon() == null
								|| viewHolder.getCityItem().getSelectedIcon() == null) {
								
								adapter.loadCityImage(i, imageView, viewHolder.getCityItem());
							}
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
        dialog.show();
    }
    
	/**
	 * Orders CityItems by title with a Collator for the default locale, so the order follows
	 * locale rules rather than raw character codes.
	 */
	private static class CityNameComparator implements Comparator {

		Locale locale = null;
		/**
		 * sortOrder is "01" here and no shown code changes it, so sorting is ascending.
		 */
		String sortOrder = "01"; /* 01: sort ascending, 02: sort descending */
		/**
		 * result is kept between calls; for a sortOrder other than "01" or "02", compare would
		 * return the previous call's result.
		 */
		int result = 0;
		
		public CityNameComparator() {
			
			this.locale = Locale.getDefault();
		}
		
		public int compareNames(CityItem a, CityItem b) {
			
	        // A new Collator is obtained on every comparison.
	        Collator collator = Collator.getInstance(this.locale);
	        
	        if (this.sortOrder.equals("01")) {
	        	
	        	this.result = collator.compare(a.getTitle(), b.getTitle());
	        }
	        if (this.sortOrder.equals("02")) {
	        	
	        	this.result = -collator.compare(a.getTitle(), b.getTitle());
	        }
	        return this.result;
	    }

		@Override
		public int compare(Object lhs, Object rhs) {
			
			return compareNames((CityItem) lhs, (CityItem) rhs);
		}
	}
}
