/*
 * Hosts the game's single content area, where each screen is a number that showScreenInternal
 * turns into a fragment placed in the container under fragmentTag. Fragments and helpers post
 * Message codes to handler, and its callback turns them into screen switches, confirmation
 * dialogs, progress bar changes or ad consent setup. Confirmations return through onDialogAction,
 * onDialogClosed and onDialogAlert, keyed by the same dialog type numbers that showMessageDialog
 * builds. The current screen and map id are written to AppPreferences on pause and on
 * configuration change, and initState reads them back. Drawer and options menu entries open
 * screens or start the export, file import and backup restore paths, which copy the database file
 * under the app's data directory.
 */
package eu.valriza.game.asiamap;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.material.navigation.NavigationView;

import core.DebugInfo;
import core.EventTracker;
import widgets.Tutorial;
import eu.valriza.game.asiamap.dialogs.CityItem;
import eu.valriza.game.asiamap.dialogs.TutorialDialog;
import eu.valriza.game.asiamap.dialogs.TutorialDialogItem;
import model.Article;
import model.City;
import model.Country;
import model.Region;
import settings.AppPreferences;
import settings.LocaleContextWrapper;
import ads.ErrorFormatter;
import ads.GameEvent;
import ads.GameState;
import utils.AnalyticsHelper;
import util.BitmapLoader;
import util.DateFormats;
import utils.DialogFactory;
import util.ImageUtils;
import utils.StatusReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdController.StatusListener {

	/**
	 * Tag of the one fragment shown at a time; findCurrentFragment and removeCurrentFragment look
	 * the fragment up by this tag, so every replace in showScreenInternal must reuse it.
	 */
	String fragmentTag = "fragment_const";
	
	/**
	 * The open confirmation dialog, or null. showMessageDialog opens nothing while this is set,
	 * and each onDialog callback clears it.
	 */
	DialogFragment dialog = null;

	public TMApplication application;
	public AppPreferences preferences = null;
	
	public RelativeLayout mainLayout = null;
	private ProgressBar progressBar = null;

	private boolean viewsReady = false;
	/**
	 * Number of the shown screen. 0 is turned into 30 before use. It is written by savePreferences
	 * and drives handleBackNavigation and the checked drawer entry.
	 */
	private int currentScreen = 0;
	/**
	 * Screen shown before currentScreen; handleBackNavigation goes back to it when it is 1 or 40.
	 */
	private int previousScreen = 0;
	/**
	 * Id of the region whose map the game screen opens. 0 means the next game screen picks the
	 * first region, or creates one. It is reset to 0 after a map install, clear or removal.
	 */
	private long currentCountryId = 0;
	/**
	 * Read by loadPreferences and written back by savePreferences.
	 */
	private long savedTimeMs = 0;

	/**
	 * Content URI from one of the two launchers. An import file waits here until restore dialog 53
	 * is answered. An image waits until screen 2 is built and hands it to MapEditFragment, which
	 * then clears it.
	 */
	private Uri pendingUri = null;

	/**
	 * Time of the last back press that was not handled by navigation; onBackPressed compares
	 * against it so two presses within 1000 ms exit.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Breadcrumb string that grows at each setup step and with caught error messages; the onCreate
	 * and onResume error dialogs show it to tell how far setup got.
	 */
	private String debugLog = "0";
	/**
	 * Set only when onCreate throws, and appended to later error dialogs.
	 */
	private String lastErrorInfo = "0";
	
	/**
	 * Result of launchFilePicker. On success the URI is stored and restore dialog 53 is shown; the
	 * import starts only when that dialog's action reaches onDialogAction. A cancel or a result
	 * with no data changes nothing.
	 */
	ActivityResultLauncher<Intent> importFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			Intent data = result.getData();
			if (data != null && result.getResultCode() == Activity.RESULT_OK) {
				try {
					pendingUri = data.getData();
					showMessageDialog(53, null);
				} catch (Exception e) {}
			}
		}
	});
	/**
	 * Result of the image picker started by message code 25. The URI is only stored here and is
	 * used the next time screen 2 is built.
	 */
	ActivityResultLauncher<Intent> imageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			Intent data = result.getData();
			if (data != null && result.getResultCode() == Activity.RESULT_OK) {
				try {
					pendingUri = data.getData();
				} catch (Exception e) {}
			}
		}
	});
	
	/**
	 * The field initializer runs while the activity is built on the main thread, so this handler
	 * runs its messages there and they may touch views.
	 */
	Handler handler = new Handler(new IncomingHandlerCallback());
	/**
	 * Dispatches on message.what. Codes that carry a model object check its type first, so a null
	 * or wrong obj only skips that part. Any exception becomes an error dialog instead of
	 * escaping, and false is returned, so the plain Handler's empty handleMessage also runs.
	 */
	public class IncomingHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message message) {
			try {
				if (message.what == 10) {
					showScreen(30, message.obj, true, false, 13);
				} else if (message.what == 19) {
					showScreen(31, message.obj, true, false, 14);
				} else if (message.what == 11) {
					showScreen(11, message.obj, true, false, 15);
				} else if (message.what == 12) {
					// Codes 12, 17 and 18 share one pattern: when obj is an Article the matching
					// confirmation (10 remove, 11 install, 13 clear) is raised, and screen 10 is
					// shown either way.
					Article article = null;
					if (message.obj != null && message.obj instanceof Article) article = (Article)message.obj;
					if (article != null) {
						showMessageDialog(10, message.obj);
					}
					showScreen(10, null, true, false, 16);
				} else if (message.what == 13) {
					showScreen(11, null, true, false, 17);
				} else if (message.what == 14) {
					// The ad consent object hears of the navigation before the switch to screen
					// 10.
					application.getAdConsent().onNavigation();
					showScreen(10, null, true, false, 18);
				} else if (message.what == 15) {
					ImageUtils.showDialog(MainActivity.this, getResources().getString(StringIds.ATTENTION), getResources().getString(StringIds.NOT_AVAILABLE));
				} else if (message.what == 17) {
					Article article = null;
					if (message.obj != null && message.obj instanceof Article) article = (Article)message.obj;
					if (article != null) {
						showMessageDialog(11, message.obj);
					}
					showScreen(10, null, true, false, 19);
				} else if (message.what == 18) {
					Article article = null;
					if (message.obj != null && message.obj instanceof Article) article = (Article)message.obj;
					if (article != null) {
						showMessageDialog(13, message.obj);
					}
					showScreen(10, null, true, false, 20);
				} else if (message.what == 20) {
					showScreen(30, message.obj, true, false, 21);
				} else if (message.what == 23) {
					showScreen(2, null, true, false, 22);
				} else if (message.what == 21) {
					showScreen(2, message.obj, true, false, 23);
				} else if (message.what == 41) {
					showScreen(41, message.obj, true, false, 24);
				} else if (message.what == 22) {
					// Code 22 asks to confirm removal of a Country, then shows list screen 1.
					Country country = null;
					if (message.obj != null && message.obj instanceof Country) country = (Country)message.obj;
					if (country != null) {
						showMessageDialog(12, message.obj);
					}
					showScreen(1, null, true, false, 25);
				} else if (message.what == 24) {
					// Codes 24 and 44 mark cached game data for reload before reopening list
					// screens 1 and 40, so the next game screen rebuilds its data.
					application.getCacheManager().setReloadRequired(true);
					application.getAdConsent().onNavigation();
					showScreen(1, null, true, true, 26);
				} else if (message.what == 44) {
					application.getCacheManager().setReloadRequired(true);
					application.getAdConsent().onNavigation();
					showScreen(40, null, true, true, 27);
				} else if (message.what == 25) {
					// Opens a content picker for any image type; the result arrives in
					// imageLauncher.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					imageLauncher.launch(intent);
				} else if (message.what == 30) {
					// Code 30 passes a picked city id to the game fragment, but only when a
					// GameFragment is what is shown.
					CityItem itemSelected = null;
					if (message.obj != null && message.obj instanceof CityItem) itemSelected = (CityItem)message.obj;
					if (itemSelected != null) {
						Fragment fragment = findCurrentFragment();
						if (fragment != null && fragment instanceof GameFragment) {
							GameFragment localFragment = (GameFragment)fragment;
							localFragment.onItemSelected(itemSelected.getCityId());
						}
					}
				} else if (message.what == 31) {
					Country country = null;
					if (message.obj != null && message.obj instanceof Country) country = (Country)message.obj;
					// Code 31 rebuilds the current screen with the given country. It calls
					// showScreenInternal directly with previousScreenIdReset false, so
					// previousScreen keeps its value, and with statisticsCollect true, which keeps
					// isFragmentForCountry false for screen 31.
					showScreenInternal(currentScreen, country, true, false, 28, true);
				} else if (message.what == 40) {
					showScreen(30, message.obj, true, false, 29);
				} else if (message.what == 45) {
					// Code 45 passes the task number from a TutorialDialogItem to the shown game
					// fragment.
					TutorialDialogItem localTutorial = null;
					if (message.obj != null && message.obj instanceof TutorialDialogItem) localTutorial = (TutorialDialogItem)message.obj;
					if (localTutorial != null) {
						Fragment fragment = findCurrentFragment();
						if (fragment != null && fragment instanceof GameFragment) {
							GameFragment localFragment = (GameFragment)fragment;
							localFragment.setTutorialTaskToShow(localTutorial.getTaskNo());
						}
					}
				} else if (message.what == 51) {
					// Starts database setup and gives it this handler for its replies.
					application.initDatabase(MainActivity.this, handler, null);
				} else if (message.what == 60) {
					// Codes 60 and 61 show or hide the shared progress bar, each time starting
					// from 0.
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);
				} else if (message.what == 61) {
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
				} else if (message.what == 100) {
					restartApp(1);
				} else if (message.what == 101) {
					showScreen(20, null, true, true, 30);
				} else if (message.what == 102) {
					// Code 102 shows an error built from a DebugInfo payload; any other non-null
					// obj shows the fixed placeholder text, and a null obj shows nothing.
					if (message.obj != null) {
						String debugInfo = "C=? M=?";
						if (message.obj instanceof DebugInfo) {
							DebugInfo localInfo = (DebugInfo)message.obj;
							debugInfo = "C="+ localInfo.className +" M="+ localInfo.message;
						}
						ImageUtils.showErrorDialog(MainActivity.this, getResources().getString(StringIds.ERROR), debugInfo);
					}
				} else if (message.what == 103) {
					// Codes 103 to 110 each read the layout views again; 108 also opens the ad
					// consent form after that.
					loadControls();
				} else if (message.what == 104) {
					loadControls();
				} else if (message.what == 105) {
					loadControls();
				} else if (message.what == 106) {
					loadControls();
				} else if (message.what == 107) {
					loadControls();
				} else if (message.what == 108) {
					loadControls();
					application.getAdConsent().showConsentForm(MainActivity.this);
				} else if (message.what == 109) {
					loadControls();
				} else if (message.what == 110) {
					loadControls();
				} else if (message.what == 112) {
					refreshControls();
				} else if (message.what == 113) {
					// Code 113 destroys the ad consent setup and builds it again with the same
					// steps that onCreate uses, against the current mainLayout.
					Display display = getWindowManager().getDefaultDisplay();
					application.getAdConsent().destroy();
					application = (TMApplication)getApplication();
					application.getAdConsent().setCallback(null);
					application.getAdConsent().setActivity(MainActivity.this);
					application.getAdConsent().setStatusListener(MainActivity.this);
					application.getAdConsent().setup(MainActivity.this, display, mainLayout, false, 0);
				} else if (message.what == 120) {
					// Code 120 opens game screen 30 with newGame set to 10 through the Integer
					// payload.
					showScreen(30, new Integer(10), true, false, 31);
				} else if (message.what == 201) {
					initScreen();
				}
			} catch (Exception e) {
				// The class and message are put into the dialog text, so the user sees where the
				// failure came from.
				ImageUtils.showErrorDialog(MainActivity.this, getResources().getString(StringIds.ERROR), "C=MainActivity.IncomingHandlerCallback M="+ e.getMessage());
			}
			return false;
		}
	}
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context that
        // LocaleContextWrapper returns.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }
	
	/**
	 * Empty hook; onCreate and onRestoreInstanceState both call it with the incoming bundle.
	 */
	protected void restoreSavedState(Bundle savedInstanceState) {}

	/**
	 * Sets up the first screen after resume. Screens 0 and 24 fall back to 30, and 31 falls back
	 * to 1, because screen 31 with no Country gets mapId 0 and builds no fragment. The screen is
	 * then shown without touching previousScreen's history flag.
	 */
	private void initScreen() {
		ImageUtils.initialize(this);
		recordInstallReferrer(this);
		if (currentScreen == 0 || currentScreen == 24) currentScreen = 30;
		if (currentScreen == 31) currentScreen = 1;
		setupNavigation();
		showScreen(currentScreen, null, false, false, 32);
	}
	
	/**
	 * Logs the event with the current time through the application's logger.
	 */
	private void trackEvent(EventTracker.EventType eventType) {
		application.getLogger().track(DateFormats.now(), eventType);
	}

	/**
	 * Reads a stored flag instead of asking the system. When it is false the user is told, and
	 * every caller skips its action.
	 */
	private boolean hasStorageAccess() {
		boolean ret = preferences.getBoolean(AppPreferences.KEY_STORAGE_ACCESS);
		if (!ret) {
			ImageUtils.showDialog(this, getResources().getString(StringIds.ATTENTION), getResources().getString(StringIds.PERMISSIONS_MISSING));
		}
		return ret;
	}

	/**
	 * Builds the texts for a dialog type. Unknown types, and typed dialogs whose item is null,
	 * leave the title empty, so nothing is shown. entityId goes into the dialog so onDialogAction
	 * can load the entity again by id. A wrong item type makes the cast throw, and the catch drops
	 * the request.
	 */
	void showMessageDialog(int dialogType, Object selectedItem) {
		try {
			String title = "", message = "", optionPositive = "", optionNegative = "", optionNeutral = "";
			long entityId = 0;
			if (dialogType == 1) {
				title = getResources().getString(StringIds.QUESTION);
				message = getResources().getString(StringIds.QUESTION_TEXT);
				optionPositive = getResources().getString(StringIds.YES);
				optionNegative = getResources().getString(StringIds.NO);
			} else if (dialogType == 9) {
				title = getResources().getString(StringIds.CONFIRMATION);
				message = getResources().getString(StringIds.CONFIRMATION_TEXT);
				optionPositive = getResources().getString(StringIds.YES);
				optionNegative = getResources().getString(StringIds.NO);
			} else if (dialogType == 10) {
				Article article = null;
				if (selectedItem != null) article = (Article)selectedItem;
				if (article != null) {
					entityId = article.getId();
					title = getResources().getString(StringIds.WARNING);
					message = getResources().getString(StringIds.REMOVE) +" "+ getResources().getString(StringIds.MAP) +" '"+ article.getName() +"'";
					optionPositive = getResources().getString(StringIds.YES);
					optionNegative = getResources().getString(StringIds.NO);
				}
			} else if (dialogType == 11) {
				Article article = null;
				if (selectedItem != null) article = (Article)selectedItem;
				if (article != null) {
					entityId = article.getId();
					title = getResources().getString(StringIds.WARNING);
					message = getResources().getString(StringIds.INSTALL) +" "+ getResources().getString(StringIds.MAP) +" '"+ article.getName() +"'";
					optionPositive = getResources().getString(StringIds.YES);
					optionNegative = getResources().getString(StringIds.NO);
				}
			} else if (dialogType == 12) {
				Country country = null;
				if (selectedItem != null) country = (Country)selectedItem;
				if (country != null) {
					entityId = country.getId();
					title = getResources().getString(StringIds.WARNING);
					message = getResources().getString(StringIds.REMOVE) +" "+ getResources().getString(StringIds.COUNTRY) +" '"+ country.getName() +"'";
					optionPositive = getResources().getString(StringIds.YES);
					optionNegative = getResources().getString(StringIds.NO);
				}
			} else if (dialogType == 13) {
				Article article = null;
				if (selectedItem != null) article = (Article)selectedItem;
				if (article != null) {
					entityId = article.getId();
					title = getResources().getString(StringIds.WARNING);
					message = getResources().getString(StringIds.CLEAR) +" "+ getResources().getString(StringIds.MAP) +" '"+ article.getName() +"'";
					optionPositive = getResources().getString(StringIds.YES);
					optionNegative = getResources().getString(StringIds.NO);
				}
			} else if (dialogType == 50) {
				title = getResources().getString(StringIds.CONSENT_TITLE);
				message = getResources().getString(StringIds.CONSENT_MESSAGE);
				optionPositive = getResources().getString(StringIds.YES);
				optionNegative = getResources().getString(StringIds.NO);
			} else if (dialogType == 51) {
				title = getResources().getString(StringIds.CONSENT_TITLE);
				message = getResources().getString(StringIds.ACCEPTANCE_MESSAGE) +" "+ getResources().getString(StringIds.ACCEPTANCE_QUESTION);
				optionPositive = getResources().getString(StringIds.ACCEPT);
				optionNegative = getResources().getString(StringIds.DECLINE);
				optionNeutral = getResources().getString(StringIds.DETAILS);
			} else if (dialogType == 52) {
				title = getResources().getString(StringIds.BACKUP);
				message = getResources().getString(StringIds.BACKUP_INFO);
				optionPositive = getResources().getString(StringIds.YES);
				optionNegative = getResources().getString(StringIds.NO);
			} else if (dialogType == 53) {
				title = getResources().getString(StringIds.RESTORE);
				message = getResources().getString(StringIds.RESTORE_MANUAL);
				optionPositive = getResources().getString(StringIds.YES);
				optionNegative = getResources().getString(StringIds.NO);
			} else if (dialogType == 54) {
				title = getResources().getString(StringIds.RESTORE_BACKUP);
				message = getResources().getString(StringIds.RESTORE_BACKUP_INFO);
				optionPositive = getResources().getString(StringIds.YES);
				optionNegative = getResources().getString(StringIds.NO);
			}
			// A second request while a dialog is open is dropped, not queued.
			if (!title.equals("") && dialog == null) {
				dialog = DialogFactory.create(dialogType, title, message, optionPositive, optionNegative, optionNeutral, entityId);
				dialog.show(getFragmentManager(), "dialog");
			}			
		} catch (Exception e) {}
	}

	/**
	 * Starts the package's launch intent with CLEAR_TOP and CLEAR_TASK, so the activities of the
	 * current task are dropped. StatusReporter is set to 2 just before. A null launch intent or a
	 * failing start is swallowed.
	 */
	public void restartApp(int restartDelay) {
		Intent intent = null;
		try {
			intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			StatusReporter.setState(this, 2);
			startActivity(intent);
		} catch (Exception e) {}
	}
	
	/**
	 * Clears the dialog slot. Closing type 51 finishes the activity, and closing type 53 drops the
	 * pending import URI, so that file is not imported later.
	 */
	public void onDialogClosed(int dialogType) {
		try {
			if (dialog != null) dialog = null;
			if (dialogType == 51) {
				finish();
			}
			if (dialogType == 53) pendingUri = null;
		} catch (Exception e) {}
	}
	
	/**
	 * Clears the dialog slot; for type 51 it only shows the SHARE_VIA text.
	 */
	public void onDialogAlert(int dialogType) {
		try {
			if (dialog != null) dialog = null;
			if (dialogType == 51) {
				ImageUtils.showText(MainActivity.this, getResources().getString(StringIds.SHARE_VIA));
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Runs the action of a confirmed dialog. Entities are loaded again by the id that
	 * showMessageDialog put into the dialog. Each map or country change resets currentCountryId
	 * and marks the cache for reload before a list screen is shown again. All exceptions are
	 * swallowed.
	 */
	public void onDialogAction(int dialogType, long entityId) {
		try {
			if (dialog != null) dialog = null;
			if (dialogType == 9) {
				ImageUtils.launch(getApplicationContext(), ImageUtils.createIntent(getApplicationContext(), true));
			} else if (dialogType == 10) {
				Article article = application.getDbHelper().getArticle(entityId);
				if (article != null) {
					// Type 10 removes the map off the main thread. A spinner dialog that cannot be
					// cancelled blocks input while runTaskInBackground works, and that method
					// posts the result and the dismissal back to the UI thread.
					ProgressBar progressBar = new ProgressBar(this);
					progressBar.setIndeterminate(true);
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.setMessage("Operacja w toku...")
							.setCancelable(false)
							.setView(progressBar)
							.create();
					alertDialog.show();
					new Thread(() -> runTaskInBackground(article, alertDialog)).start();
				}
			} else if (dialogType == 11) {
				Article article = application.getDbHelper().getArticle(entityId);
				String errMsg = "";
				if (article != null) {
					// Install, like clear and country removal below, runs on the UI thread. A
					// non-empty return string means the call failed.
					errMsg = BitmapLoader.installMap(application, article);
					currentCountryId = 0;
					application.getCacheManager().setReloadRequired(true);
				}
				if (!errMsg.equals("")) {
					ImageUtils.showDialog(this, getResources().getString(StringIds.ERROR), getResources().getString(StringIds.MESSAGE_SAVING_FAULT));
				}
				showScreen(10, null, true, true, 34);
			} else if (dialogType == 12) {
				Country localEntity = application.getDbHelper().getCountry(entityId);
				String errMsg = "";
				if (localEntity != null) {
					errMsg = BitmapLoader.removeCountry(application, localEntity);
					currentCountryId = 0;
					application.getCacheManager().setReloadRequired(true);
				}
				if (!errMsg.equals("")) {
					// Only the country branch adds the returned error text to the message.
					ImageUtils.showDialog(this, getResources().getString(StringIds.ERROR), getResources().getString(StringIds.MESSAGE_SAVING_FAULT) + errMsg);
				}
				showScreen(1, null, true, true, 35);
			} else if (dialogType == 13) {
				Article localEntity = application.getDbHelper().getArticle(entityId);
				String errMsg = "";
				if (localEntity != null) {
					errMsg = BitmapLoader.clearMap(application, localEntity);
					currentCountryId = 0;
					application.getCacheManager().setReloadRequired(true);
				}
				if (!errMsg.equals("")) {
					ImageUtils.showDialog(this, getResources().getString(StringIds.ERROR), getResources().getString(StringIds.MESSAGE_SAVING_FAULT));
				}
				showScreen(10, null, true, true, 36);
			} else if (dialogType == 50) {
				application.getAdConsent().showConsentOptions();
			} else if (dialogType == 51) {
				// Stores the acceptance time under dtAcceptance in the shared preferences file
				// that AppPreferences names.
				SharedPreferences prefs = getSharedPreferences(AppPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
				long dtNow = DateFormats.now();
				SharedPreferences.Editor updateValues = prefs.edit();
				updateValues.putLong("dtAcceptance", dtNow).apply();
			} else if (dialogType == 52) {
				AnalyticsHelper.logAction(this);
				exportDatabase();
			} else if (dialogType == 53) {
				AnalyticsHelper.logAction(this);
				// The URI is cleared here as well as in onDialogClosed, so each pick is imported
				// at most once.
				importDatabase(pendingUri);
				pendingUri = null;
			} else if (dialogType == 54) {
				AnalyticsHelper.logAction(this);
				restoreDatabaseBackup();
			}
		} catch (Exception e) {}
	}

	/**
	 * Any ad status change only refreshes the game fragment when it is shown; event and state are
	 * not checked.
	 */
	@Override
	public void onStatusChanged(GameEvent event, GameState state) {
		try {
			refreshFragment();
		} catch (Exception e) {}
	}
	
	/**
	 * Connects to the install referrer service until one connection succeeds. A successful
	 * response stores the time under dtInstallReferrerClient, and later calls then return at once.
	 * On other response codes nothing is stored, so the next initScreen tries again.
	 */
	public void recordInstallReferrer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(AppPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		long dtInstallReferrerClient = prefs.getLong("dtInstallReferrerClient", 0);
		if (dtInstallReferrerClient == 0) {
			try {
				InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
				referrerClient.startConnection(new InstallReferrerStateListener() {
					@Override
					public void onInstallReferrerSetupFinished(int responseCode) {
						if (responseCode == 0) {
							SharedPreferences prefs = MainActivity.this.getSharedPreferences(AppPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
							long dtNow = DateFormats.now();
							SharedPreferences.Editor updateValues = prefs.edit();
							updateValues.putLong("dtInstallReferrerClient", dtNow).apply();
						}
						// The connection is ended for every response code, so each attempt opens
						// and closes one connection.
						referrerClient.endConnection();
					}
					@Override
					public void onInstallReferrerServiceDisconnected() {}
				});
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Entries missing from this menu are skipped instead of throwing.
	 */
	private void setMenuItemVisible(Menu menu, int componentId, boolean isVisible) {
    	MenuItem localMenuItem = menu.findItem(componentId);
    	if (localMenuItem != null) localMenuItem.setVisible(isVisible);
	}
	
	private void setNavItemVisible(NavigationView navigationView, int componentId, boolean isVisible) {
    	MenuItem localMenuItem = navigationView.getMenu().findItem(componentId);
    	if (localMenuItem != null) localMenuItem.setVisible(isVisible);
	}
	
	/**
	 * The game id is written only when it is positive, so a game that was not created keeps the id
	 * stored before. A null game makes this throw, and the caller's catch drops the save.
	 */
	private void savePreferences() {
		preferences.putInt(AppPreferences.KEY_CURRENT_SCREEN, currentScreen);
		preferences.putLong(AppPreferences.KEY_CURRENT_MAP, currentCountryId);
		preferences.putLong(AppPreferences.KEY_SAVED_TIME, savedTimeMs);
		long gameId = application.getCacheManager().getGame().getId();
		if (gameId > 0) preferences.putLong(AppPreferences.KEY_GAME_ID, application.getCacheManager().getGame().getId());
	}
	
	/**
	 * Reads back what savePreferences wrote, except the game id.
	 */
	private void loadPreferences() {
		currentScreen = preferences.getInt(AppPreferences.KEY_CURRENT_SCREEN);
		currentCountryId = preferences.getLong(AppPreferences.KEY_CURRENT_MAP);
		savedTimeMs = preferences.getLong(AppPreferences.KEY_SAVED_TIME);
	}
	
	/**
	 * previousScreen starts equal to the restored screen, so the first back press has no earlier
	 * screen to return to.
	 */
	private void initState() {
		loadPreferences();		
    	previousScreen = currentScreen;
	}
	
	/**
	 * Must run again after each setContentView, because the old references would point at views of
	 * the replaced layout. Failures are only added to debugLog.
	 */
	protected void loadControls() {
		try {
			mainLayout = findViewById(ViewIds.MAIN_LAYOUT);
			progressBar = findViewById(ViewIds.PROGRESS_BAR);
		} catch (Exception e) {
			debugLog += " onLoadControls="+ e.getMessage();
		}
	}
	
	/**
	 * Returns true only when no step threw; onCreate shows an error dialog with debugLog when it
	 * gets false. The drawer toggle is added only when both the toolbar and the drawer exist.
	 */
	private boolean setupNavigation() {
		boolean initOk = false;
		try {
			debugLog += "6a";
			Toolbar toolbar = findViewById(ViewIds.TOOLBAR);
			if (toolbar != null) setSupportActionBar(toolbar);
			debugLog += "6b";
			DrawerLayout drawerLayout = findViewById(ViewIds.DRAWER_LAYOUT);
			if (drawerLayout != null && toolbar != null) {
				ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, StringIds.NAVIGATION_DRAWER_OPEN, StringIds.NAVIGATION_DRAWER_CLOSE);
				drawerLayout.addDrawerListener(toggle);
				toggle.syncState();
			}
			debugLog += "6c";
			NavigationView navigationView = findViewById(ViewIds.NAV_VIEW);
			if (navigationView != null) navigationView.setNavigationItemSelectedListener(this);
			debugLog += "6d";
			
			// the debug menu entry expires 150 seconds after it was enabled
			long dtMenuDebugEnableautEvent = preferences.getLong(AppPreferences.KEY_DEBUG_MENU_TIME);
			if (dtMenuDebugEnableautEvent == 0) {
				preferences.putString(AppPreferences.KEY_DEBUG_MENU, "");
			} else if ((DateFormats.now() - dtMenuDebugEnableautEvent) > 150000L) {
				preferences.putString(AppPreferences.KEY_DEBUG_MENU, "");
			}
			// The debug entry is shown only when the flag is "L". The share action sets that flag
			// with a timestamp, so, for example, an entry enabled at 0 s is still shown at 149 s
			// and is cleared on the first setup after 150 s.
			if (preferences.getString(AppPreferences.KEY_DEBUG_MENU, "").equals("L")) {
				setNavItemVisible(navigationView, ViewIds.NAV_DEBUG, true);
			} else {
				setNavItemVisible(navigationView, ViewIds.NAV_DEBUG, false);
			}

			// When BitmapLoader.isActive is false, only About is shown among these entries; when
			// it is true, About is hidden and the rest are shown. NAV_STATS and NAV_TUTORIAL keep
			// whatever the menu defines.
			boolean isActiveAds = BitmapLoader.isActive(application);
			setNavItemVisible(navigationView, ViewIds.NAV_ABOUT, !isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_MAPS, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_COUNTRIES, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_CITIES, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_BACKUP, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_RESTORE_FILE, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_RESTORE, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_SCORES, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_HELP, isActiveAds);
			setNavItemVisible(navigationView, ViewIds.NAV_CONSENT, isActiveAds);

			initOk = true;
		} catch (Exception e) {
			debugLog += e.getMessage();
		}
		return initOk;
	}
	
	/**
	 * Finds the menu position of the drawer entry for the screen and checks it. Screens without
	 * their own entry, such as 2, 10, 11, 30, 31 and 41, check the maps entry. If the entry is not
	 * a top-level item, currentId stays 0 and the first item is checked.
	 */
	private void updateNavCheckedItem(int screen) {
		try {
			NavigationView navigationView = findViewById(ViewIds.NAV_VIEW);
			// The screen number is turned back into the drawer entry that opens it.
			int menuItemId = screen == 1 ? ViewIds.NAV_COUNTRIES : screen == 40 ? ViewIds.NAV_CITIES : screen == 20 ? ViewIds.NAV_STATS : screen == 21 ? ViewIds.NAV_SCORES
					: screen == 22 ? ViewIds.NAV_HELP : screen == 23 ? ViewIds.NAV_DEBUG : screen == 24 ? ViewIds.NAV_ABOUT : ViewIds.NAV_MAPS;
			MenuItem currentItem = navigationView.getMenu().findItem(menuItemId);
			int currentId = 0;
			for (int i = 0; i < navigationView.getMenu().size(); i++) {
				if (currentItem == navigationView.getMenu().getItem(i)) {
					currentId = i;
					break;
				}
			}
			navigationView.getMenu().getItem(currentId).setChecked(true);
		} catch (Exception e) {}
    }
	
	/**
	 * Entries that set screen open it through showScreen. Tutorial, backup, restore and consent
	 * entries open a dialog or the file picker instead. The drawer is closed in every case, and
	 * returning true marks the item as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
    	int menuItemId = menuItem.getItemId();
		int screen = 0;
		if (menuItemId == ViewIds.NAV_ABOUT) {
			screen = 24;
		} else if (menuItemId == ViewIds.NAV_COUNTRIES) {
			screen = 1;
		} else if (menuItemId == ViewIds.NAV_CITIES) {
			screen = 40;
		} else if (menuItemId == ViewIds.NAV_MAPS) {
			screen = 10;
		} else if (menuItemId == ViewIds.NAV_TUTORIAL) {
			Fragment currentFragment = findCurrentFragment();
			if (currentFragment != null) {
				if (currentFragment instanceof GameFragment) {
					GameFragment localFragment = (GameFragment)currentFragment;
					// Tutorial status 1 blocks starting a second tutorial, and a warning is shown
					// instead.
					if (localFragment.getTutorialStatus() == 1) {
						ImageUtils.showDialog(MainActivity.this, getResources().getString(StringIds.ATTENTION), getResources().getString(StringIds.TOUR) +": "+ getResources().getString(StringIds.ALREADY_IN_PROCESS) +", "+ getResources().getString(StringIds.TRY_LATER));
					} else {
						showTutorialDialog();
					}
				} else {
					ImageUtils.showDialog(MainActivity.this, getResources().getString(StringIds.ATTENTION), getResources().getString(StringIds.TOUR));
				}
			}
		} else if (menuItemId == ViewIds.NAV_DEBUG) {
			screen = 23;
		} else if (menuItemId == ViewIds.NAV_BACKUP) {
			if (hasStorageAccess()) showMessageDialog(52, null);
		} else if (menuItemId == ViewIds.NAV_RESTORE_FILE) {
			if (hasStorageAccess()) launchFilePicker();
		} else if (menuItemId == ViewIds.NAV_RESTORE) {
			if (hasStorageAccess()) showMessageDialog(54, null);
		} else if (menuItemId == ViewIds.NAV_STATS) {
			screen = 20;
		} else if (menuItemId == ViewIds.NAV_SCORES) {
			screen = 21;
		} else if (menuItemId == ViewIds.NAV_CONSENT) {
			showMessageDialog(50, null);
		} else if (menuItemId == ViewIds.NAV_HELP) {
			screen = 22;
		}
		if (screen > 0) {
			showScreen(screen, null, true, true, 7);
		}
		DrawerLayout drawerLayout = findViewById(ViewIds.DRAWER_LAYOUT);
		if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
		return true;
	}
	
	/**
	 * Order matters. An open drawer takes the press first. Otherwise handleBackNavigation may
	 * switch screens, and only when it reports the press as unhandled does the two-press exit
	 * apply. For example, presses at 5000 and 5800 ms exit; presses at 5000 and 6200 ms only show
	 * the toast again and store 6200.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawerLayout = findViewById(ViewIds.DRAWER_LAYOUT);
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			boolean isBackPressHandled = handleBackNavigation();
			if (!isBackPressHandled) {
				long currentTime = DateFormats.now();
				if (currentTime - lastBackPressTime < 1000) {
					((TMApplication)getApplication()).onExit(this);
					super.onBackPressed();
				} else {
					ImageUtils.showToast(getApplicationContext(), Toast.LENGTH_SHORT, getResources().getString(StringIds.PRESS_ONE_MORE_TO_EXIT));
					lastBackPressTime = currentTime;
				}
			}
		}

	}
	
	/**
	 * With isActive true: screen 31 goes to 2, screen 2 goes to 1, screen 10 reports the press as
	 * unhandled, and any other screen goes to 10. When previousScreen is 1 or 40 the activity goes
	 * back there but still reports unhandled, so the press also counts toward exit. With isActive
	 * false, screen 24 is shown and the press is unhandled.
	 */
	private boolean handleBackNavigation() {
		boolean isBackPressHandled;
		boolean screenChanged = false;
		
		boolean adsEnabled = BitmapLoader.isActive(application);
		if (adsEnabled) {
			isBackPressHandled = true;
			if (previousScreen != 1 && previousScreen != 40) {
				if (currentScreen == 31) {
					showScreen(2, null, false, true, 37);
					screenChanged = true;
				} else if (currentScreen == 2) {
					showScreen(1, null, false, true, 38);
					screenChanged = true;
				} else if (currentScreen == 10) {
					isBackPressHandled = false;
				} else {
					showScreen(10, null, true, true, 9);
					screenChanged = true;
				}
			} else {
				showScreen(previousScreen, null, true, true, 8);
				screenChanged = true;
				isBackPressHandled = false;
			}
		} else {
			showScreen(24, null, true, true, 10);
			isBackPressHandled = false;
		}
		// Ad consent hears of navigation only when a screen change happened here; the isActive
		// false branch does not count.
		if (screenChanged) {
			application.getAdConsent().onNavigation();
		}
		
		updateNavCheckedItem(currentScreen);
		
		return isBackPressHandled;
	}
	
	/**
	 * Copies the database file into files/Exp under a timestamped name, after deleting every other
	 * file there, so only the newest export stays. It then offers the file through a share chooser
	 * using a FileProvider URI with read permission granted. The authority must match a provider
	 * that the app declares.
	 */
	private void exportDatabase() {
        try {
			File internal = new File(getFilesDir(), "");
			File sd = Environment.getDataDirectory();
			if (internal.canWrite()) {
				File currentDB = new File(sd, "//data//eu.valriza.game.asiamap//databases//asiamapdb");
				String backupFileName = "db_export_" + DateFormats.format("yyyy-MM-dd_hh-mm-ss") + ".db";
				File backupDir = new File(internal, "/Exp");
				if(!backupDir.exists()) backupDir.mkdirs();
				File backupDB = new File(backupDir, backupFileName);
				// listFiles returns null when the directory could not be created; the loop then
				// throws, and the catch shows the export error dialog.
				File[] files =  backupDir.listFiles();
				for (File file : files) {
					if (!file.isDirectory()) file.delete();
				}
				if (backupDB.exists()) {
					ImageUtils.showDialog(this, getResources().getString(StringIds.WARNING), getResources().getString(StringIds.FILE_ALREADY_EXISTS));
				} else {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Your subject");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "Your message");
					ArrayList<Uri> files1 = new ArrayList<>();
					Uri uri = FileProvider.getUriForFile(this, "eu.valriza.game.asiamap.fileprovider", backupDB);
					files1.add(uri);
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files1);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(shareIntent, "Share..."));
					ImageUtils.showDialog(this, "Export OK", backupDB.toString());
				}
			} else {
				ImageUtils.showDialog(this, "Export IMPOSSIBLE", "cannotWriteANY");
			}
   		} catch (Exception e) {
   			ImageUtils.showDialog(this, "Export Error", e.toString());
   		}
	}

	/**
	 * The steps run in a fixed order. First the picked file is copied into
	 * files/Imp/asiamapdb_tmp. Next the live database is copied to asiamapdb_backup, and only then
	 * is it overwritten with the temp copy, so restoreDatabaseBackup can undo the last import.
	 * Emptying Imp at the start also deletes the backup from the previous import.
	 */
	private void importDatabase(Uri uri) {
		if (!hasStorageAccess()) return;
		try {
        	File sd = Environment.getDataDirectory();
			File currentDB = new File(sd, "//data//eu.valriza.game.asiamap//databases//asiamapdb");
			File internal = new File(getFilesDir(), "");
			File backupDir = new File(internal, "/Imp");
			if (!backupDir.exists()) backupDir.mkdirs();
			File[] files =  backupDir.listFiles();
			for (File file : files) {
				if (!file.isDirectory()) file.delete();
			}
			File tmpDB = new File(backupDir, "asiamapdb_tmp");
			File backupDB = new File(backupDir, "asiamapdb_backup");
			// try-with-resources closes the input stream, because copyStreamToFile leaves it open.
			try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
				if (tmpDB.exists()) tmpDB.delete();
				copyStreamToFile(inputStream, tmpDB);
			}
			// copyStreamToFile swallows its own errors and deletes a partly written file, so this
			// check catches a failed copy.
			if (!tmpDB.exists()) {
				ImageUtils.showDialog(this, getResources().getString(StringIds.WARNING), getResources().getString(StringIds.FILE_NOT_FOUND));
				return;
			}
			if (backupDB.exists()) backupDB.delete();
			FileChannel backupDBChannel = new FileOutputStream(backupDB).getChannel();
			FileChannel currentDBChannel = new FileInputStream(currentDB).getChannel();
			backupDBChannel.transferFrom(currentDBChannel, 0, currentDBChannel.size());
			currentDBChannel.close();
			backupDBChannel.close();
			FileChannel src = new FileInputStream(tmpDB).getChannel();
			FileChannel dst = new FileOutputStream(currentDB).getChannel();
			dst.transferFrom(src, 0, src.size());
			dst.close();
			src.close();
			if (tmpDB.exists()) tmpDB.delete();
			ImageUtils.showDialog(this, "Import OK", "");
			// Reloads the application data with this handler and shows the maps screen.
			restartGame();
   		} catch (Exception e) {
   			ImageUtils.showDialog(this, "Import Error", e.toString());
   		}
	}

	/**
	 * Copies files/Imp/asiamapdb_backup over the live database and reloads. The backup exists only
	 * after an import got past its temp copy step. If the files directory cannot be written,
	 * nothing happens and no message is shown.
	 */
	private void restoreDatabaseBackup() {
		if (!hasStorageAccess()) return;
		try {
			File internal = new File(getFilesDir(), "");
			File sd = Environment.getDataDirectory();
			if (internal.canWrite()) {
				File currentDB = new File(sd, "//data//eu.valriza.game.asiamap//databases//asiamapdb");
				File backupDir = new File(internal, "/Imp");
				File backupDB = new File(backupDir, "asiamapdb_backup");
				if (!backupDB.exists()) {
					ImageUtils.showDialog(this, getResources().getString(StringIds.WARNING), getResources().getString(StringIds.FILE_NOT_FOUND));
				} else {
					FileChannel src = new FileInputStream(backupDB).getChannel();
					FileChannel dst = new FileOutputStream(currentDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					ImageUtils.showDialog(this, "Import OK", "");
					restartGame();
				}
			}
   		} catch (Exception e) {
   			ImageUtils.showDialog(this, "Import Error", e.toString());
   		}
	}

	/**
	 * A saved game here means the logger holds at least one event.
	 */
	private boolean hasSavedGame() {
		return application.getLogger().hasEvents();
	}

	/**
	 * Accepts any file type; the result is handled in importFileLauncher.
	 */
	private void launchFilePicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		importFileLauncher.launch(intent);
	}

	/**
	 * The cache is marked for reload before application.reload, so the next game screen rebuilds
	 * from the replaced database.
	 */
	private void restartGame() {
		application.getCacheManager().setReloadRequired(true);
		application.reload(this, handler);
		showScreen(10, null, true, true, 12);
	}

	/**
	 * Copies until read returns 0 or -1. The input stream is left open for the caller. Failures
	 * are printed and the output file is deleted, so the caller has to check that it exists.
	 */
	public static void copyStreamToFile(InputStream inputStream, File outputFile) {
		try (OutputStream out = new FileOutputStream(outputFile)) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = inputStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			outputFile.delete();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.MAIN, menu);
		return true;
	}
	
	/**
	 * Runs before the options menu is shown, so the visibility of these items follows the current
	 * isActive value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isActiveAds = BitmapLoader.isActive(application);
		setMenuItemVisible(menu, ViewIds.ACTION_HELP, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_SHARE, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_SCORES, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_COUNTRIES, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_CITIES, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_MAPS, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_BACKUP, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_RESTORE_FILE, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_RESTORE, isActiveAds);
		setMenuItemVisible(menu, ViewIds.ACTION_CONSENT, isActiveAds);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.ACTION_HELP) {
			showScreen(22, null, true, true, 2);
            return true;
        } else if (id == ViewIds.ACTION_SHARE) {
			// Share also turns on the debug drawer entry for 150 s when the logger has events;
			// setupNavigation reads that flag the next time it runs.
			trackEvent(EventTracker.EventType.B_TYPE_SECOND);
        	if (hasSavedGame()) {
				preferences.putString(AppPreferences.KEY_DEBUG_MENU, "L");
				preferences.putLong(AppPreferences.KEY_DEBUG_MENU_TIME, DateFormats.now());
        	}
			ImageUtils.launch(this, ImageUtils.createIntent(this, false));
            return true;
        } else if (id == ViewIds.ACTION_SCORES) {
			trackEvent(EventTracker.EventType.A_TYPE_FIRST);
			showScreen(21, null, true, true, 3);
            return true;
        } else if (id == ViewIds.ACTION_COUNTRIES) {
			showScreen(1, null, true, true, 4);
            return true;
        } else if (id == ViewIds.ACTION_CITIES) {
			showScreen(40, null, true, true, 5);
            return true;
        } else if (id == ViewIds.ACTION_MAPS) {
			showScreen(10, null, true, true, 6);
            return true;
        } else if (id == ViewIds.ACTION_BACKUP) {
        	if (hasStorageAccess()) showMessageDialog(52, null);
            return true;
        } else if (id == ViewIds.ACTION_RESTORE_FILE) {
			if (hasStorageAccess()) launchFilePicker();
            return true;
        } else if (id == ViewIds.ACTION_RESTORE) {
        	if (hasStorageAccess()) showMessageDialog(54, null);
            return true;
        } else if (id == ViewIds.ACTION_CONSENT) {
        	showMessageDialog(50, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Both orientation branches load the same layout. If inflation throws, the fallback layout is
	 * tried, and a second failure is only added to debugLog. An orientation that is neither
	 * portrait nor landscape sets no layout.
	 */
	private void setContentViewForOrientation() {
		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(LayoutIds.ACTIVITY_MAIN);
			}
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setContentView(LayoutIds.ACTIVITY_MAIN);
			}
		} catch (Exception e) {
			try {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					setContentView(LayoutIds.ACTIVITY_MAIN_FALLBACK);
				}
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setContentView(LayoutIds.ACTIVITY_MAIN_FALLBACK);
				}
			} catch (Exception e1) {
				debugLog += " serviceOnSetContentView="+ e1.getMessage();
			}
		}
	}
	
	/**
	 * commit is asynchronous, so the fragment can still be found by tag until the transaction
	 * runs.
	 */
	private void removeCurrentFragment() {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment removeFragment = fragmentManager.findFragmentByTag(fragmentTag);
			if (removeFragment != null) {
				fragmentManager.beginTransaction().remove(removeFragment).commit();
			}
		} catch (Exception e) {}		
	}
	
	/**
	 * Every caller except message code 31 comes through here, so statisticsCollect is false for
	 * all of them.
	 */
	private void showScreen(int screen, Object selectedItem, boolean backStackDefined, boolean previousScreenIdReset, int tag) {
		// the previous screen is always updated here
		showScreenInternal(screen, selectedItem, backStackDefined, true, tag, false);
	}
	
	/**
	 * Removes the shown fragment, records the new screen and builds its fragment. A screen with no
	 * branch, or a game screen whose data could not be created, leaves the container empty.
	 * backStackDefined is only passed to some fragments as a flag; no transaction is added to the
	 * back stack here.
	 */
	private void showScreenInternal(int screen, Object selectedItem, boolean backStackDefined, boolean previousScreenIdReset, int tag, boolean statisticsCollect) {
		try {
			boolean isFragmentForCountry = false;
			long countryId = -1;
			long mapId = 0;
			String countryIdentifier = "";
			long cityId = -1;
			int newGame = 1;
			Fragment fragment = null;
			// The old fragment is removed before the replace below, so only one fragment holds
			// fragmentTag.
			if (findCurrentFragment() != null) removeCurrentFragment();
			if (previousScreenIdReset) previousScreen = currentScreen;
			progressBar.setVisibility(View.GONE);
			currentScreen = screen;
			// Screen 0 is shown as game screen 30.
			if (screen == 0) currentScreen = 30;
			if (currentScreen == 1) {
				fragment = new ItemListFragment(getApplicationContext(), handler);
			} else if (currentScreen == 40) {
				fragment = new CityListFragment(getApplicationContext(), handler);
			} else if (currentScreen == 2) {
				long entityId = 0;
				if (selectedItem != null && selectedItem instanceof Country) {
					entityId = ((Country) selectedItem).getId();
				}
				// The picked image is handed over once; clearing it stops a later edit screen from
				// reusing it.
				fragment = new MapEditFragment(handler, backStackDefined, entityId, pendingUri);
				pendingUri = null;
			} else if (currentScreen == 41) {
				long entityId = 0;
				if (selectedItem != null && selectedItem instanceof City) {
					entityId = ((City) selectedItem).getId();
				}
				fragment = new CityFragment(handler, backStackDefined, entityId);
			} else if (currentScreen == 30 || currentScreen == 31) {
				if (selectedItem != null) {
					if (selectedItem instanceof Country) {
						Country localEntity = (Country)selectedItem;
						if (currentScreen == 30) countryId = BitmapLoader.findCountry(application, localEntity.getIdentifier()).getId();
						if (currentScreen == 31) {
							mapId = localEntity.getMapId();
							countryIdentifier = localEntity.getIdentifier();
							countryId = localEntity.getId();
							if (!statisticsCollect) isFragmentForCountry = true;
						}
					}
					if (selectedItem instanceof City) {
						City localCity = (City)selectedItem;
						cityId = BitmapLoader.findCity(application, localCity.getKey()).getId();
					}
					// An Article payload chooses which region map the game opens.
					if (selectedItem instanceof Article) {
						currentCountryId = ((Article) selectedItem).getId();
					}
					// An Integer payload replaces the default newGame value of 1.
					if (selectedItem instanceof Integer) {
						newGame = (Integer)selectedItem;
					}
				}
				Region region = null;
				boolean isSurcharged = false;
				// Screen 31 keeps the country's map id only when a region lookup with flag 1 finds
				// it. Other screens turn currentCountryId into an existing region, else the first
				// region, else a region newly created with the MAP string, and use that id as
				// mapId. For example, with currentCountryId 0 and no regions, createRegion returns
				// an id, say 7, and mapId becomes 7.
				if (currentScreen == 31) {
					if (BitmapLoader.findRegion(application, mapId, 1) == null) mapId = 0;
				} else {
					if (currentCountryId == 0) {
						region = BitmapLoader.findFirstRegion(application, 0);
						if (region != null) currentCountryId = region.getId();
					} else {
						region = BitmapLoader.findRegion(application, currentCountryId, 0);
					}
					if (region != null) {
						currentCountryId = region.getId();
					} else {
						currentCountryId = BitmapLoader.createRegion(application, getResources().getString(StringIds.MAP));
					}
					mapId = currentCountryId;
				}
				// isSurcharged is true for screen 30 and false for 31, and createData receives its
				// negation. GameFragment is built only when createData reports success.
				if (mapId > 0) {
					if (currentScreen != 31) isSurcharged = true;
					if (application.getCacheManager().createData(null, progressBar, mapId, countryId, true, isFragmentForCountry, !isSurcharged)) {
						fragment = new GameFragment(newGame, handler, application.getCacheManager().getGame(), countryId, cityId, isSurcharged, countryIdentifier);
					}
				}
			} else if (currentScreen == 10) {
				fragment = new MapFragment(getApplicationContext(), handler);
			} else if (currentScreen == 11) {
				long entityId = 0;
				if (selectedItem != null && selectedItem instanceof Article) {
					entityId = ((Article) selectedItem).getId();
				}
				fragment = new MapDetailsFragment(handler, backStackDefined, entityId);
			} else if (currentScreen == 20) {
				fragment = new StatsFragment();
			} else if (currentScreen == 21) {
				fragment = new ScoreFragment();
			} else if (currentScreen == 22) {
				fragment = new HelpFragment(handler);
			}
			// This chain is separate from the one above, but 23 and 24 match no earlier branch, so
			// only one fragment is chosen.
			if (currentScreen == 23) {
				fragment = new DebugFragment(handler);
			} else if (currentScreen == 24) {
				fragment = new AboutFragment(handler);
			}
			// The fragment is added under fragmentTag without the back stack, so back presses are
			// handled only by handleBackNavigation.
			if (fragment != null) {
				getSupportFragmentManager()
					.beginTransaction()
					.replace(ViewIds.FRAGMENT_CONTAINER, fragment, fragmentTag)
					.commit();
			}
			updateNavCheckedItem(currentScreen);
			// Views are read again after each screen change so progressBar and mainLayout stay
			// current.
			loadControls();
		} catch (Exception e) {}
	}
	
	private void refreshControls() {
		loadControls();
	}
	
	/**
	 * Only a shown GameFragment is refreshed; other screens ignore the call.
	 */
	private void refreshFragment() {
		try {
			Fragment fragmentRefresh = findCurrentFragment();
			if (fragmentRefresh != null && fragmentRefresh instanceof GameFragment) {
				GameFragment localFragment = (GameFragment)fragmentRefresh;
				localFragment.refresh(false, true);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Returns null when nothing is shown or when the lookup throws.
	 */
	private Fragment findCurrentFragment() {
		Fragment fragment = null;
		try {
			fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		} catch (Exception e) {}
		return fragment;
	}
	
	/**
	 * Skips a null dialog or one that is no longer showing.
	 */
	private static void dismissDialog(AlertDialog alertDialog) {
		if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
	}
	
	/**
	 * Runs on a plain thread. It waits 2 s, removes the map, then posts the result screen to the
	 * UI thread. The finally block posts the dismissal on every path, after the result if there is
	 * one. An interrupted sleep throws and skips the removal, but the spinner is still dismissed.
	 */
	private void runTaskInBackground(Article article, AlertDialog alertDialog) {
		try {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			TMApplication localInstance = application;
			if (localInstance != null) {
				if (article != null) {
					String result = BitmapLoader.removeMap(localInstance, article);
					runOnUiThread(() -> showRestoreResult(result));
				}
			}
		} finally {
			runOnUiThread(() -> dismissDialog(alertDialog));
		}
	}

	/**
	 * Same reset as the install and clear branches: currentCountryId goes back to 0, the cache is
	 * marked for reload, any error text is shown, then the maps screen opens.
	 */
	private void showRestoreResult(String errorMessage) {
		currentCountryId = 0;
		application.getCacheManager().setReloadRequired(true);
		if (!errorMessage.equals("")) {
			ImageUtils.showDialog(this, getResources().getString(StringIds.ERROR), getResources().getString(StringIds.MESSAGE_SAVING_FAULT) +" "+ errorMessage);
		}
		showScreen(10, null, true, true, 33);
	}

	/**
	 * Each item carries a tutorial type id and its text; the handler's code 45 expects a
	 * TutorialDialogItem back.
	 */
	private void showTutorialDialog() {
		ArrayList<TutorialDialogItem> items = new ArrayList<>();
		items.add(new TutorialDialogItem(Tutorial.TutorialType.TUTORIAL_CONQUERING_SINGLE_PROVINCE.getId(), getApplicationContext().getResources().getString(StringIds.CONQUERING_SINGLE_PROVINCE)));
		items.add(new TutorialDialogItem(Tutorial.TutorialType.TUTORIAL_CONQUERING_COUNTRY_PROVINCES.getId(), getApplicationContext().getResources().getString(StringIds.CONQUERING_COUNTRY_PROVINCES)));
		TutorialDialog.show(this, items, handler, 0);
	}

	/**
	 * Runs only for configuration changes the activity handles itself, so the activity is kept.
	 * State is saved before the layout is inflated again and read back after, then views and
	 * navigation are rebuilt and the fragment is reattached. Ads are paused first and resumed
	 * against the new mainLayout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			application.getAdConsent().pause();
			savePreferences();
			setContentViewForOrientation();
			initState();
			loadControls();
			setupNavigation();
			// The new layout has an empty container: the shown fragment builds its view again there.
			Fragment fragment = findCurrentFragment();
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
				getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
			}
			application.getAdConsent().resume(this, mainLayout);
		} catch (Exception e) {}
	}

	/**
	 * Sets up views, saved state, navigation and ad consent, then sets viewsReady so the next
	 * onResume does not repeat the view setup. No screen content is built here; onResume shows it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = new AppPreferences(this);
		super.onCreate(savedInstanceState);
		try {
			debugLog = "1";
			application = (TMApplication) getApplication();
			application.getCacheManager().setHandler(handler);
			setContentViewForOrientation();
			
			debugLog += "2";
			
			debugLog += "3";
			
			restoreSavedState(savedInstanceState);
			StatusReporter.setState(this, 1);
			
			debugLog += "4";
			initState();
			
			debugLog += "5";
			loadControls();
			
			debugLog += "6";
			boolean menuOK = setupNavigation();
			
			debugLog += "7";
			// Ad consent is given this activity, this status listener and the main layout so it
			// can report back to onStatusChanged.
			Display display = getWindowManager().getDefaultDisplay();
			application = (TMApplication)getApplication();
			application.getAdConsent().setCallback(null);
			application.getAdConsent().setActivity(MainActivity.this);
			application.getAdConsent().setStatusListener(MainActivity.this);
			application.getAdConsent().setup(MainActivity.this, display, mainLayout, false, 0);
			viewsReady = true;
			
			debugLog += "8";
			// A navigation setup failure is reported with the breadcrumbs in debugLog, so the user
			// sees which step failed.
			if (!menuOK) {
				ImageUtils.showErrorDialog(MainActivity.this, getResources().getString(StringIds.ERROR), debugLog +" "+ lastErrorInfo +" C=MainActivity.onCreate[2]");
			}
		} catch (Exception e) {
			lastErrorInfo = "C=MainActivity.onCreate M="+ e.getMessage();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			((TMApplication)getApplication()).attach(this, handler);
			restoreSavedState(savedInstanceState);
		} catch (Exception e) {}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Application state is saved before super.onSaveInstanceState, and failures do not stop
		// the framework save.
		try {
			((TMApplication)getApplication()).saveState(this);
		} catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * The fragment is removed on each pause and built again in onResume from currentScreen, so
	 * each resume shows a freshly built fragment.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			savePreferences();
			removeCurrentFragment();
			application.getAdConsent().pause();
		} catch (Exception e) {}
	}
	
	/**
	 * The view setup runs again only when viewsReady is false, which happens after onRestart or
	 * after a failed onCreate. With isActive true, initScreen applies the start screen fallbacks
	 * and the referrer check; otherwise currentScreen is shown directly, with 0 turned into 30.
	 */
	@Override
	protected void onResume() {
		boolean isActiveAds;
		super.onResume();
		try {
			debugLog += "A";
			StatusReporter.setState(this, 1);
			if (!viewsReady) {
				setContentViewForOrientation();
				initState();
				loadControls();
				setupNavigation();
			} else {
				viewsReady = false;
			}
			
			debugLog += "B";
			application.getAdConsent().resume(MainActivity.this, mainLayout);
			
			debugLog += "C";
			// A non-empty formatted ad error is shown as a short toast.
			String errMsg = ErrorFormatter.format(application.getAdConsent().getLastError());
			if (!errMsg.equals("")) {
				ImageUtils.showToast(getApplicationContext(), Toast.LENGTH_SHORT, errMsg);
			}
			
			isActiveAds = BitmapLoader.isActive(application);
			if (isActiveAds) {
				initScreen();
			} else {
				if (currentScreen == 0) currentScreen = 30;
				showScreen(currentScreen, null, false, false, 1);
			}
			viewsReady = true;
			
			debugLog += "E";
		} catch (Exception e) {
			ImageUtils.showErrorDialog(MainActivity.this, getResources().getString(StringIds.ERROR), debugLog +" "+ lastErrorInfo +" C=MainActivity.onResume M="+ e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			((TMApplication)getApplication()).attach(this, handler);
			// Clearing the flag makes the following onResume rebuild the layout, state and
			// navigation.
			viewsReady = false;
		} catch (Exception e) {}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A restart action of 2 keeps the reported state; any other value sets it to 0.
		try {
			AppPreferences preferences = new AppPreferences(this);
			long restartAction = preferences.getInt(AppPreferences.KEY_RESTART_ACTION);
			if (restartAction != 2) StatusReporter.setState(this, 0);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same restart action check as onStop, then ad consent is destroyed and the preferences
		// field is released.
		try {
			AppPreferences localPreferences = new AppPreferences(this);
			long restartAction = localPreferences.getInt(AppPreferences.KEY_RESTART_ACTION);
			if (restartAction != 2) StatusReporter.setState(this, 0);
			application.getAdConsent().destroy();
			preferences = null;
		} catch (Exception e) {}
	}
	
}
