/*
 * Ties a list screen's lifecycle to four overridable hooks. onAttach caches the activity, the
 * TMApplication and a new AppPreferences before any view exists, so the hooks can use them.
 * onCreateView inflates the layout id given to the constructor and runs the view hooks. onPause
 * runs savePreferences. Subclasses override only the hooks they need and report results through
 * notifyAction or sendItemMessage.
 */
package eu.valriza.game.asiamap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import settings.AppPreferences;

/**
 * Template of the list screens. onCreateView inflates the layout given to the constructor, then
 * calls bindViews, loadItems and initViews in that order; onPause calls savePreferences. Results
 * go to the handler given to the constructor.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The attached activity, set in onAttach.
     */
    protected Activity context = null;
    /**
     * The application, which the data access layer takes; dataContext and database are the same
     * object.
     */
    protected TMApplication dataContext = null;
    protected TMApplication database = null;
    /**
     * The preferences; settings and preferences are the same object.
     */
    protected AppPreferences settings = null;
    protected AppPreferences preferences = null;

    /**
     * Set only by the three-argument constructor; the no-argument one leaves 0 and null.
     */
    private int layoutResId = 0;
    private Handler handler = null;

    public BaseFragment() {
        super();
    }

    /**
     * @param appContext   application context of the caller
     * @param layoutResId  layout inflated by onCreateView
     * @param handler      handler receiving the messages of this screen
     */
    public BaseFragment(Context appContext, int layoutResId, Handler handler) {
        super();
        this.layoutResId = layoutResId;
        this.handler = handler;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The casts require a host Activity whose application is a TMApplication; any other host
        // throws ClassCastException here.
        this.context = (Activity) context;
        this.dataContext = (TMApplication) this.context.getApplication();
        this.database = this.dataContext;
        // A new AppPreferences is made on every attach, from the application context rather than
        // the activity.
        this.settings = new AppPreferences(context.getApplicationContext());
        this.preferences = this.settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(this.layoutResId, container, false);
        // loadItems runs after the views are found and before initViews, so initViews can fill
        // them with the loaded items.
        this.bindViews(view, savedInstanceState);
        this.loadItems();
        this.initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onPause() {
        // The base onPause runs first, then the subclass stores its state.
        super.onPause();
        this.savePreferences();
    }

    /**
     * Loads the items shown by the screen; called after bindViews.
     */
    protected void loadItems() {
    }

    /**
     * Looks up the views of the inflated layout.
     */
    protected void bindViews(View view, Bundle savedInstanceState) {
    }

    /**
     * Sets up the views once the items are loaded.
     */
    protected void initViews(View view, Bundle savedInstanceState) {
    }

    /**
     * Stores the screen state; called from onPause.
     */
    protected void savePreferences() {
    }

    /**
     * Sends a message with what and obj to the handler given to the constructor. A missing
     * handler drops the message.
     */
    protected void notifyAction(int what, Object obj) {
        try {
            // With no handler this throws NullPointerException, which the empty catch swallows
            // along with any send failure.
            Message message = this.handler.obtainMessage();
            message.what = what;
            // arg1 and arg2 are always 0, so what and obj carry the whole message.
            message.arg1 = 0;
            message.arg2 = 0;
            message.obj = obj;
            this.handler.sendMessage(message);
        } catch (Exception ex) {
        }
    }

    /**
     * Same as notifyAction.
     */
    protected void sendItemMessage(int what, Object obj) {
        this.notifyAction(what, obj);
    }
}
