/*
 * Shows a four-column grid of sixteen colour swatches in an AlertDialog built by onCreateDialog.
 * The current colour arrives through the fragment arguments, while the listener and its id are
 * plain fields set by setListener. A tap reports the colour and dismisses; every close, tapped or
 * cancelled, then reaches onDismiss, which tells the listener.
 */
package eu.valriza.game.asiamap.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.valriza.game.asiamap.StringIds;

/**
 * Lets the user pick one colour from a fixed grid. The colour given to newInstance is framed
 * more thickly; a pick goes to the listener with the id given to setListener.
 */
public class ColorPickerDialog extends DialogFragment {

	/**
	 * Argument key under which newInstance stores the current colour.
	 */
	private static final String ARG_COLOR = "color";

	/* The colours offered, all opaque. */
	private static final int[] COLORS = new int[] {
		Color.parseColor("#FFFFFF"), Color.parseColor("#C0C0C0"), Color.parseColor("#808080"), Color.parseColor("#000000"),
		Color.parseColor("#D32F2F"), Color.parseColor("#F57C00"), Color.parseColor("#FBC02D"), Color.parseColor("#388E3C"),
		Color.parseColor("#0097A7"), Color.parseColor("#1976D2"), Color.parseColor("#303F9F"), Color.parseColor("#7B1FA2"),
		Color.parseColor("#C2185B"), Color.parseColor("#795548"), Color.parseColor("#8BC34A"), Color.parseColor("#00BCD4")
	};

	/**
	 * Kept only in fields, not in the arguments, so a dialog that the framework recreates has no
	 * listener until setListener is called again.
	 */
	private ColorPickerListener listener = null;
	private int pickerId = 0;

	/**
	 * @param color   colour shown as the current one
	 * @return        new dialog, to be shown with show(transaction, tag)
	 */
	public static ColorPickerDialog newInstance(int color) {
		
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_COLOR, color);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * @param listener   receiver of the pick and of the dismiss
	 * @param id         passed back to onColorSelected
	 */
	public void setListener(ColorPickerListener listener, int id) {
		
		this.listener = listener;
		this.pickerId = id;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Without arguments current is 0, fully transparent, which matches none of the opaque
		// swatches, so no swatch gets the thick frame.
		final int current = getArguments() != null ? getArguments().getInt(ARG_COLOR) : 0;
		final float density = getResources().getDisplayMetrics().density;
		// Row height of 48 density units, e.g. 96 px at density 2.0; the grid padding is a quarter
		// of it, 24 px there.
		final int size = (int) (48 * density);
		GridView gridView = new GridView(requireActivity());
		gridView.setNumColumns(4);
		gridView.setHorizontalSpacing((int) (4 * density));
		gridView.setVerticalSpacing((int) (4 * density));
		gridView.setPadding(size / 4, size / 4, size / 4, size / 4);
		gridView.setAdapter(new BaseAdapter() {
			
			@Override
			public int getCount() {
				
				return COLORS.length;
			}

			@Override
			public Object getItem(int index) {
				
				return COLORS[index];
			}

			@Override
			public long getItemId(int index) {
				
				return index;
			}

			@Override
			public View getView(int index, View view, ViewGroup parent) {
				
				// A dark frame around the swatch; the current colour gets a wider one.
				FrameLayout frame = new FrameLayout(parent.getContext());
				frame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
				frame.setBackgroundColor(Color.DKGRAY);
				// An exact int comparison: a current colour that differs from a swatch in any
				// channel, alpha included, gets the thin frame. At density 2.0 the frames are 12
				// px against 2 px.
				int inset = (COLORS[index] == current) ? (int) (6 * density) : (int) (1 * density);
				frame.setPadding(inset, inset, inset, inset);
				View swatch = new View(parent.getContext());
				swatch.setBackgroundColor(COLORS[index]);
				frame.addView(swatch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				return frame;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				if (listener != null) {
					// The listener is called before dismiss, so onColorSelected always comes
					// before onDismissed for the same tap.
					listener.onColorSelected(ColorPickerDialog.this, pickerId, COLORS[position]);
				}
				dismiss();
			}
		});
		return new AlertDialog.Builder(requireActivity())
				.setTitle(getResources().getString(StringIds.colorPickerTitle))
				.setView(gridView)
				.setNegativeButton("Cancel", null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismissed(this);
		}
	}
}
