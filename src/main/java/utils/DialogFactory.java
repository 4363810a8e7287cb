/*
 * Builds question dialogs for MainActivity. create packs the type, texts and entity id into a
 * Bundle and returns a MessageDialog, which rebuilds its AlertDialog from those arguments. Each
 * button, and cancelling, reports back to whichever MainActivity the fragment is attached to at
 * that moment, using the stored type. The positive button also passes entityId.
 */
package utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.valriza.game.asiamap.MainActivity;

/**
 * Question dialogs of the main activity. The positive button calls
 * MainActivity.onDialogAction(type, entityId), the negative button and cancelling call
 * onDialogClosed(type), and the neutral button, shown only when it has a text, calls
 * onDialogAlert(type).
 */
public class DialogFactory {

    private static final String ARG_TYPE = "type";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";
    private static final String ARG_ENTITY_ID = "entity_id";

    public static DialogFragment create(int type, String title, String message, String positive,
            String negative, String neutral, long entityId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_NEUTRAL, neutral);
        args.putLong(ARG_ENTITY_ID, entityId);
        // Values go into the arguments rather than fields because the system restores arguments
        // when it re-creates the fragment with the no-argument constructor.
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The dialog; it reads everything from its arguments, so the system can re-create it.
     */
    public static class MessageDialog extends DialogFragment {

        /**
         * DialogFragment re-creation needs this public no-argument constructor, so it must stay.
         */
        public MessageDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // These finals are captured by the click listeners below, fixing the type and entity
            // id when the dialog is built.
            final int type = args.getInt(ARG_TYPE);
            final long entityId = args.getLong(ARG_ENTITY_ID);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString(ARG_TITLE))
                    .setMessage(args.getString(ARG_MESSAGE))
                    .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity is looked up at click time, not when the dialog is
                            // built, so a re-created activity is the one called. When the fragment
                            // is detached or hosted elsewhere, the click does nothing.
                            MainActivity activity = getMainActivity();
                            if (activity != null) activity.onDialogAction(type, entityId);
                        }
                    })
                    .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity activity = getMainActivity();
                            if (activity != null) activity.onDialogClosed(type);
                        }
                    });
            String neutral = args.getString(ARG_NEUTRAL);
            // Leaving the neutral text null or empty omits the button, so onDialogAlert can only
            // follow from a non-empty neutral text.
            if (neutral != null && !neutral.equals("")) {
                builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity = getMainActivity();
                        if (activity != null) activity.onDialogAlert(type);
                    }
                });
            }
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // This runs for back presses and touches outside the dialog. Button clicks dismiss
            // without cancelling, so a negative click and a cancel each call onDialogClosed once.
            super.onCancel(dialog);
            MainActivity activity = getMainActivity();
            if (activity != null) activity.onDialogClosed(getArguments().getInt(ARG_TYPE));
        }

        private MainActivity getMainActivity() {
            if (getActivity() instanceof MainActivity) return (MainActivity) getActivity();
            return null;
        }
    }
}
