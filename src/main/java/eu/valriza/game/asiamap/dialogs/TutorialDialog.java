/*
 * Shows the tours as a single-choice list in an AlertDialog. The first tap builds a message for
 * the caller's handler and closes the list, so the choice reaches the caller later, on the
 * handler's thread.
 */
package eu.valriza.game.asiamap.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import eu.valriza.game.asiamap.StringIds;

import java.util.ArrayList;

/**
 * Builds the tutorial picker: a single-choice list of tours that sends the chosen item to the
 * caller's handler with message 45 and closes.
 */
public abstract class TutorialDialog {

	/**
	 * Posts msgId with obj to the handler. arg1 and arg2 are always 0, so the receiver should read
	 * only what and obj.
	 */
	private static void sendMessage(Handler handler, int msgId, Object obj) {
		
		// obtainMessage takes a pooled Message that is already targeted at this handler.
		Message msg = handler.obtainMessage();
		msg.what = msgId;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * Shows the tours by title, with the one at index selected checked. Back or a touch outside
	 * closes the list without a message.
	 */
	public static void show(Activity activity,
			final ArrayList<TutorialDialogItem> items,
			final Handler handler,
			int selected) {
		
		// Titles keep list order, so the index the list reports is an index into items.
		String[] titles = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			titles[i] = items.get(i).getTitle();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(StringIds.TOUR));
		// A selected index of -1 leaves every row unchecked.
		builder.setSingleChoiceItems(titles, selected, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				TutorialDialogItem item = null;
				try {
					
					// An index outside items leaves item null, and the message is still sent with
					// a null obj.
					item = items.get(which);
				} catch (Exception e) {
				}
				sendMessage(handler, 45, item);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
