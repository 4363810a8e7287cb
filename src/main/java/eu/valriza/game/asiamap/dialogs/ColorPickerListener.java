package eu.valriza.game.asiamap.dialogs;

/**
 * Receives the result of a ColorPickerDialog. The id is the one given to setListener, so one
 * listener can serve several pickers.
 */
public interface ColorPickerListener {

	/**
	 * Called with the picked colour (ARGB) before the dialog closes.
	 */
	void onColorSelected(ColorPickerDialog dialog, int id, int color);

	/**
	 * Called whenever the dialog closes, picked or not.
	 */
	void onDismissed(ColorPickerDialog dialog);
}
