/*
 * Debug screen whose tappable panels send numbered messages to the Handler given in the
 * constructor, reset the application's GameState, or cycle a level and a config value. Each action
 * ends with updateViews, which shows the GameState text for the current level, its start and last
 * times, and the level and config values. setupViews must run before any update, because it
 * fetches the application object that updateViews reads the GameState from.
 */
package eu.valriza.game.asiamap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import settings.AppPreferences;

import logging.GameState;

import util.DateFormats;

public class DebugFragment extends Fragment {
	
	/**
	 * Cycles 0 to 4 and back to 0 on each tap of the level panel, and selects which level text
	 * GameState returns.
	 */
	private int level = 0;
	/**
	 * Cycles "", "A", "B"; each change is written to the DEBUG_CONFIG preference.
	 */
	private String confValue = "";
	private TextView levelNameView;
	private TextView timesView;
	private TextView levelView;
	private TextView confView;
	private Handler handler = null;
	/**
	 * Set in setupViews; updateViews dereferences it, so it must be set before the first update.
	 */
	private TMApplication app = null;
	
	public DebugFragment(Handler aHandler) {
		handler = aHandler;
	}
	
	/**
	 * The start time is shown with its full date and the last time only as hours, minutes and
	 * seconds.
	 */
	private void updateViews() {
		GameState gameState = app.getLogger();
		levelNameView.setText(gameState.getLevelText(level));
		String lastTime = DateFormats.format(gameState.getLastTime(), "HH:mm:ss");
		String startTime = DateFormats.format(gameState.getStartTime(), "yyyy-MM-dd HH:mm:ss");
		timesView.setText("Start=" + startTime + " last=" + lastTime);
		levelView.setText("Level" + level);
		confView.setText("Conf" + confValue);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// layout
        View view = inflater.inflate(AppConstants.fragment_debug, container, false);        
        // code
        setupViews(view, savedInstanceState);
        return view;
    }

    /**
     * Fetches the application, binds the text views, and attaches one click listener per debug
     * panel; any exception ends the setup silently, so later panels may be left without listeners.
     */
    protected void setupViews(View view, Bundle savedInstanceState) {
    	// init
		try {
			// core
			app = (TMApplication)requireActivity().getApplication();
			// controls
			levelNameView = (TextView) view.findViewById(ViewIds.debug_level_name_text);
			timesView = (TextView) view.findViewById(ViewIds.debug_times_text);			
			levelView = (TextView) view.findViewById(ViewIds.debug_level_text);
			confView = (TextView) view.findViewById(ViewIds.debug_conf_text);
			FrameLayout logLayout = (FrameLayout)view.findViewById(ViewIds.debug_log_layout);
			logLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// sendMessage only queues the message, so the updateViews call that follows
					// runs before the message is handled and may show the old state.
					sendMessage(108);
					updateViews();
				}
			});
			FrameLayout resetLayout = (FrameLayout)view.findViewById(ViewIds.debug_reset_layout);
			resetLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GameState gameState = app.getLogger();
					gameState.reset();
					updateViews();
				}
			});
			// update labels
			FrameLayout refreshLayout = (FrameLayout)view.findViewById(ViewIds.debug_refresh_layout);
			refreshLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateViews();
				}
			});
			// change level
			FrameLayout levelLayout = (FrameLayout)view.findViewById(ViewIds.debug_level_layout);
			levelLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Any value outside 0 to 3 goes back to 0, so the cycle is 0, 1, 2, 3, 4, 0.
					if (level == 0) {
						level = 1;
					}
					else if (level == 1) {
						level = 2;
					}
					else if (level == 2) {
						level = 3;
					}
					else if (level == 3) {
						level = 4;
					}
					else {
						level = 0;
					}
					updateViews();
				}
			});
			// change config
			FrameLayout confLayout = (FrameLayout)view.findViewById(ViewIds.debug_conf_layout);
			confLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Any value other than "" or "A" resets to "", giving the cycle "", "A", "B",
					// "".
					if (confValue.equals("")) {
						confValue = "A";
					}
					else if (confValue.equals("A")) {
						confValue = "B";
					}
					else {
						confValue = "";
					}
					// The config value is stored right away, not when the fragment is closed.
					AppPreferences preferences = new AppPreferences(requireActivity().getApplicationContext());
					preferences.putString(AppPreferences.DEBUG_CONFIG, confValue);
					updateViews();
				}
			});
			// The config panel is hidden, so its click listener cannot be reached by a tap.
			confLayout.setVisibility(View.GONE);
			FrameLayout backupVisible = (FrameLayout) view.findViewById(ViewIds.debug_backup_layout);
			backupVisible.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMessage(113);
				}
			});
			FrameLayout starsAutoLayout = (FrameLayout) view.findViewById(ViewIds.debug_stars_auto_layout);
			starsAutoLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both messages go to the same handler one after the other, so they are
					// handled in this order.
					sendMessage(109);
					sendMessage(110);
					updateViews();
				}
			});
			FrameLayout xmlLayout = (FrameLayout) view.findViewById(ViewIds.debug_xml_layout);
			xmlLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMessage(107);
					updateViews();
				}
			});					
			FrameLayout starsLayout = (FrameLayout) view.findViewById(ViewIds.debug_stars_layout);
			starsLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMessage(103);
					sendMessage(106);
					updateViews();
				}
			});												
			// runtime 
			updateViews();
		}
		catch (Exception ex) { }
    }
    
    /**
     * Sends a message with only what set and no arguments or object; with no handler the exception
     * is caught and nothing is sent.
     */
    public void sendMessage(int msgType) {
		try {
			Message msgObj = handler.obtainMessage();
			msgObj.what = msgType;
			msgObj.arg1 = 0;
			msgObj.arg2 = 0;
			msgObj.obj = null;
			handler.sendMessage(msgObj);
		} catch (Exception ex) { }
    }
    
}
