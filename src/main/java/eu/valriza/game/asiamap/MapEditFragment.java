/*
 * Edits one map entity (a Country record): its name, two- or three-letter code, color, image with
 * up to four tech slot colors, and its capital city. onCreateView binds the views, then setup
 * either copies the current country into the working fields and stores them in preferences, or
 * reloads the fields from preferences; it then loads the country by mapId and refreshes the
 * screen. Text watchers, dialog listeners and the spinner all write into the same working fields
 * (mapName, countryCode, colorHex, cityId, imagePath, parentId). Saving validates, merges into or
 * creates a Country, writes it to the database and reports back through resultHandler.
 */
package eu.valriza.game.asiamap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import settings.AppPreferences;

import model.Article;
import model.City;
import model.Country;
import model.Link;
import model.Region;
import model.RelationRecord;

import eu.valriza.game.asiamap.dialogs.CityDialogs;
import eu.valriza.game.asiamap.dialogs.CityFilterDialog;
import eu.valriza.game.asiamap.dialogs.CityItem;
import eu.valriza.game.asiamap.dialogs.ColorPickerDialog;
import eu.valriza.game.asiamap.dialogs.ColorPickerListener;
import eu.valriza.game.asiamap.dialogs.ImageListItem;

import image.ResourceBitmapDecoder;

import util.BitmapLoader;
import util.DateFormats;
import util.ImageUtils;
import util.LabelFormatter;
import util.TechSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The working fields, not the views, are the source of truth: saving, validation and preferences
 * read them, and the views are refreshed from them by updateUi and updatePreview.
 */
public class MapEditFragment extends Fragment {
// attached activity
private Activity activity;
// reference to application global data
    private TMApplication app;
// list of city image items
private ArrayList imageItems = new ArrayList<>();
// list of city items
private ArrayList cityItems = new ArrayList<>();
public TextView titleView;
private EditText nameEdit;
private EditText countryCodeEdit;
private ImageView imagePreview;
private ImageView colorPreview;
private Button saveButton;
private Button addTechButton;
private TextView techHeader;
private Button pickCityButton;
private TextView cityHeader;
private TextView cityNameText;
private TextView techCountText;
private ImageView slot1Swatch;
private ImageView slot2Swatch;
private ImageView slot3Swatch;
private ImageView slot4Swatch;
private TextView slot1Label;
private TextView slot2Label;
private TextView slot3Label;
private TextView slot4Label;
private Spinner techSpinner;
private TechSpinnerAdapter techAdapter;
private LinearLayout techRow;
private LinearLayout cityRow;
// active country object pointer
private Country country = null;
// active map entity id
public long mapId = 0;
// preferences
// - active map entity name
private String mapName = "";
// - active map entity country code
private String countryCode = "";
// - active map entity image path
private String imagePath = "";
// - active map entity color
private String colorHex = "";
// - active map entity city id
private long cityId = 0;
// active map entity image uri
public Uri imageUri = null;
// active map entity bitmap
private Bitmap imageBitmap = null;
// active map entity parent id
private long parentId = 0;
// active map entity filter category
private long filterId = 0;
// image width
private int thumbWidth;
// image height
private int thumbHeight;
/**
 * Chooses the setup branch: true copies fields from the country object, false reloads them from
 * preferences.
 */
public boolean restoring;
/**
 * Receives the result codes sent by sendMessage (19, 24, 25); it stays null after the no-argument
 * constructor.
 */
public Handler resultHandler;
/**
 * False until updateUi finds a country with non-zero status or no country at all; it gates the
 * tech and capital checks in validate and the code change in applyChanges.
 */
private boolean editable = false;
// handles messages sent back by the dialogs
Handler handler = new Handler(new MessageCallback());

/**
 * Leaves mapId 0, imageUri null and resultHandler null, so a fragment built this way treats the
 * map as new and its sendMessage calls fail silently.
 */
public MapEditFragment() {}
    
/**
 * Map views and handlers constructor
 * @param resultHandler handler receiving the result messages
 * @param restoring    restore fields from the stored map entity?
 * @param id           map entity id
 * @param uri          image uri
 */
public MapEditFragment(Handler resultHandler, boolean restoring, long id, Uri uri) {
    // These values are only stored here; views are created later, and onCreateView passes mapId
    // and restoring on to setup.
    this.restoring = restoring;
    mapId = id;
    this.resultHandler = resultHandler;
    imageUri = uri;
};

/**
 * Called when the Fragment is attached to its Activity.
 * @param context 
 */
@Override
public void onAttach(Context context) {
	super.onAttach(context);
	// The activity is needed later for resources, the application object and dialogs, so attaching
	// to any other kind of context fails at once.
	if (context instanceof Activity){
	activity = (Activity) context;
            } else {
	throw new IllegalStateException("Fragment must be attached to an Activity");
       }
};

@Override
public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The layout must be inflated and bound before setup, because updateUi and updatePreview write
    // into the bound views.
    View view = inflater.inflate(LayoutIds.mapEdit, container, false);
    // Relies on onAttach having set activity, which the fragment lifecycle runs before
    // onCreateView.
    app = (TMApplication) activity.getApplication();
    bindViews(view);
    // Runs after bindViews so the views setup refreshes already exist; it also reassigns mapId and
    // restoring from the same values.
    setup(mapId, restoring);
    return view;
}

/**
 * Restore active map entity
 */
protected void loadCountry() {
    // Clearing first means a failed or zero-id lookup leaves country null, which the rest of the
    // class reads as a new, unsaved map.
    try {
        country = null;
        if (mapId > 0)
            country = BitmapLoader.findCountryById(app, mapId);
    } catch (Exception e) {}
}

/**
 * Validate fields
 * @param isTech           check tech?
 * @param isCity           check city?
 * @return                 validation is success or not
 */
public boolean validate(boolean isTech, boolean isCity) {
    // Checks run in a fixed order and the first failure shows one alert and returns false: name,
    // empty code, code length, image, tech count, capital, then duplicates.
    if (nameEdit.getText().toString().equals("")) {
        showValidationError(1, activity.getString(StringIds.nameLabel), nameEdit.getText().toString());
        return false; }
    if (countryCodeEdit.getText().toString().equals("")) {
        showValidationError(1,
                activity.getResources().getString(StringIds.codeLabel),
                countryCodeEdit.getText().toString());
        return false; }
    // The code field's input filter caps input at three characters and the empty case is caught
    // above, so only a one-letter code reaches this alert; for example "N" fails here while "NP"
    // and "NPL" pass.
    if (countryCodeEdit.getText().toString().length() != 2
               && countryCodeEdit.getText().toString().length() != 3) {
        showValidationError(3,
                activity.getResources().getString(StringIds.codeLabel),
                countryCodeEdit.getText().toString());
        return false; }
    if (imagePath.equals("")) {
        showValidationError(1, activity.getResources().getString(StringIds.imageLabel), "");
        return false; }
    // Computed before the flags are checked, so the database lookup in countTechs runs even when
    // isTech is false.
    int techCount = countTechs();
    // Tech and capital are only required when the map is editable; for a protected country (status
    // 0) both checks are skipped.
    if (isTech && editable && techCount == 0) {
        showValidationError(1, activity.getResources().getString(StringIds.techLabel), "");
        return false; }
    if (isCity && editable && cityId == 0) {
        showValidationError(1, activity.getResources().getString(StringIds.capitalLabel), "");
        return false; }
    if (!checkDuplicates()) return false;
    return true;
};

/**
 * Check duplicates
 * @return                true if no other map has the same name or code
 */
public boolean checkDuplicates() {
    Locale current = Locale.getDefault();
    Country duplicate1 = BitmapLoader.findCountryByName(app, nameEdit.getText().toString());
    // The code is looked up upper-cased first and, when nothing matches, as typed, so stored codes
    // in either case are found.
    Country duplicate2 = BitmapLoader.findCountryByCode(app, countryCodeEdit.getText().toString().toUpperCase());
    if (duplicate2 == null)
        duplicate2 = BitmapLoader.findCountryByCode(app, countryCodeEdit.getText().toString());
    // A name match counts as a duplicate when this is a new map, or when the typed name differs
    // from the edited country's own name ignoring case in the default locale; for example editing
    // "Nepal" and typing "nepal" passes, because the match is the country itself.
    if ((duplicate1 != null && country == null) ||
        (duplicate1 != null && country != null
            && !nameEdit.getText().toString().toUpperCase(current)
            .equals(country.getName().toUpperCase(current))))
    {
        showValidationError(2, activity.getResources().getString(StringIds.duplicateNameLabel), nameEdit.getText().toString()); return false;
    };
    if ((duplicate2 != null && country == null) ||
        (duplicate2 != null && country != null
            && !countryCodeEdit.getText().toString().toUpperCase(current)
            .equals(country.getCode().toUpperCase(current))))
    {
        showValidationError(2, activity.getResources().getString(StringIds.duplicateCodeLabel), countryCodeEdit.getText().toString()); return false;
    };
    return true;
}

/**
 * Load preferences
 */
protected void loadPreferences() {
    // Reads the eight working values written by savePreferences; imageUri and imageBitmap are not
    // stored. Note that mapId is replaced here too, so setup's id argument does not survive this
    // branch.
    AppPreferences pref = new AppPreferences(activity.getApplicationContext());
    mapId = pref.getLong(AppPreferences.KEY_MAP_ID);
    mapName = pref.getString(AppPreferences.KEY_NAME, "");
    countryCode = pref.getString(AppPreferences.KEY_COUNTRY_CODE, "");
    colorHex = pref.getString(AppPreferences.KEY_COLOR, "");
    cityId = pref.getLong(AppPreferences.KEY_CITY_ID);
    filterId = pref.getLong(AppPreferences.KEY_FILTER_ID);
    imagePath = pref.getString(AppPreferences.KEY_IMAGE_PATH, "");
    parentId = pref.getLong(AppPreferences.KEY_PARENT_ID);
    }

/**
 * Save preferences of the active map entity
 */
protected void savePreferences() {
    // Persists the working values so that a later setup with restoring false, or a return after
    // onPause, shows the same unsaved edits.
    AppPreferences pref = new AppPreferences(activity.getApplicationContext());
    pref.putLong(AppPreferences.KEY_MAP_ID, mapId);
    pref.putString(AppPreferences.KEY_NAME, mapName);
    pref.putString(AppPreferences.KEY_COUNTRY_CODE, countryCode);
    pref.putString(AppPreferences.KEY_COLOR, colorHex);
    pref.putLong(AppPreferences.KEY_CITY_ID, cityId);
    pref.putLong(AppPreferences.KEY_FILTER_ID, filterId);
    pref.putString(AppPreferences.KEY_IMAGE_PATH, imagePath);
    pref.putLong(AppPreferences.KEY_PARENT_ID, parentId);
}

/** 
 * Update fields on the views by the active country values
 */
protected void updateUi() {
    // Any exception, for example from Color.parseColor on a malformed hex string, ends the method
    // silently and skips the remaining steps below it.
    try {
        if (country != null) {
            // name
                if (mapName.equals("") || mapName.equals(country.getName().toString()))
            {
                mapName = buildLabel();
                nameEdit.setText(mapName);
            }
                else { nameEdit.setText(mapName); }
            // code
            if (countryCode.equals("") || countryCode.equals(country.getCode().toString()))
            {
                countryCode = country.getCode();
                countryCodeEdit.setText(countryCode);
            }
                else { countryCodeEdit.setText(countryCode);    }
            // Status 0 marks a protected map: the name and code cannot be edited, and the tech and
            // capital controls are hidden.
            if (country.getStatus() == 0) {
                // protected map
                // disable fields
                nameEdit.setEnabled(false);
                countryCodeEdit.setEnabled(false);
                // hide buttons
                pickCityButton.setEnabled(false);
                pickCityButton.setVisibility(View.GONE);
                addTechButton.setEnabled(false);
                addTechButton.setVisibility(View.GONE);
                // hide labels
                techHeader.setVisibility(View.GONE);
                techCountText.setVisibility(View.GONE);
                cityHeader.setVisibility(View.GONE);
                cityNameText.setVisibility(View.GONE);
                cityRow.setVisibility(View.GONE);
                } else {
                    // not protected map
                    // enable fields
                    nameEdit.setEnabled(true);
                    countryCodeEdit.setEnabled(true);
                    // show buttons
                    pickCityButton.setEnabled(true);
                    pickCityButton.setVisibility(View.VISIBLE);
                    addTechButton.setEnabled(true);
                    addTechButton.setVisibility(View.VISIBLE);
                    // show labels
                    techHeader.setVisibility(View.VISIBLE);
                    techCountText.setVisibility(View.VISIBLE);
                    cityHeader.setVisibility(View.VISIBLE);
                    cityNameText.setVisibility(View.VISIBLE);
                    cityRow.setVisibility(View.VISIBLE);
                };
            // color
            if (colorHex.equals("") || colorHex.equals(country.getColor().toString()))
            {
                int color = 0;
                if (!country.getColor().equals("")) {
                    color = Color.parseColor(country.getColor());
                };
                colorPreview.setBackgroundColor(color);
                colorHex = country.getColor();
            }
            else {
                int color = 0;
                if (!colorHex.equals("")) {
                    color = Color.parseColor(colorHex);
                };
                colorPreview.setBackgroundColor(color);
            };
            // city
            cityId = getRegionId(country.getRegionCode());
            // editable
            if (country.getStatus() == 0) editable = false; else editable = true;
            // image
            // if restoring or first creating set image to country image
            if (imagePath.equals("") || imagePath.equals(country.getImagePath().toString()))
            {
                ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
                if (country.getImagePath().equals(""))
                {
                    // map w/o image
                    imagePath = decoder.buildColorsPath(ResourceBitmapDecoder.MODE_COLORS, 1, new String[]{"#ffffffff"});
                }
                    else
                {
                    // map with image
                    imagePath = country.getImagePath();
                    // The stored image for the country is tried first; only when that yields null
                    // is the bitmap decoded from the image path.
                    imageBitmap = BitmapLoader.loadCountryImage(app, country.getId(), thumbWidth, thumbHeight, true);
                    if (imageBitmap == null) {
                        imageBitmap = decoder.loadBitmap(country.getImagePath(), null, null, thumbWidth, thumbHeight);
                    };
                    // A picked image, if any, is checked and folded into imagePath here; errors
                    // are shown as alerts of type 4.
                    validateImageUri();
                };
            };
            // parent id
            parentId = country.getParentId();
            } else {
                // no country info yet
                nameEdit.setText(mapName);
                countryCodeEdit.setText(countryCode);
                // A new map with no stored color starts opaque black, so parseColor below always
                // has a value.
                if (colorHex.equals("")) colorHex = "#ff000000";
                editable = true;
                int color = Color.parseColor(colorHex);
                colorPreview.setBackgroundColor(color);
                validateImageUri();
            }
            // city field
        City city = null;
        // The capital is looked up by its id; with cityId 0 the city fields are cleared by
        // updateCityFields.
        if (cityId > 0) city = BitmapLoader.findCityById(app, cityId);
        updateCityFields(city);
        // tech type spinner
        setupTechSpinner();
        // update image
        updatePreview();
        } catch (Exception e) {
        }
}

/**
 * Update the tech count and the city fields
 * @param city               selected city or null
 */
private void updateCityFields(City city) {
    try {
        int count = countTechs();
        if (count > 0) {
            // With a count of 3 the line reads "<label> = 3"; with 0 the line is left empty.
            String s = String.format("%s = %d",
                    activity.getResources().getString(StringIds.techCountLabel),
                    count);
            techCountText.setText(s);
        } else {
            techCountText.setText("");
        };
        if (city != null) {
            cityId = city.getId();
            cityNameText.setText(LabelFormatter.formatTypeLabel(city.getRegionIndex(), city.getStatus()));
        } else {
            cityId = 0;
            cityNameText.setText("");
            };
        } catch (Exception e) {}
}

/**
 * Copy from country to user input fields
 */
protected void copyFromCountry() {
    if (country != null) {
        mapName = buildLabel();
        countryCode = country.getCode();
        colorHex = country.getColor();
        cityId = getRegionId(country.getRegionCode());
        imagePath = country.getImagePath();
        parentId = country.getParentId();
        } else {
            mapName = "";
            countryCode = "";
            colorHex = "";
            cityId = 0;
            imagePath = "";
            parentId = 0;
        }
}

/**
 * Build the display label of the active country
 * @return               label text
 */
private String buildLabel() {
    return LabelFormatter.formatLabel(activity, country.getStatus(), country.getCategory(),
            country.getName(), country.getDescription());
}

/**
 * Apply changes to the active country object
 * @return               true if the country object has to be written to the data base
 */
private boolean applyChanges() {
    // Bytes exist only when a picked image URI decodes; a path change without a URI keeps the
    // country's old image bytes.
    byte[] image = getImageBytes();
    boolean countryToSave = false;
    if (country != null) { countryToSave = true;
        boolean changed = false;
        if (!mapName.equals(country.getName())) {
            country.setName(mapName);
            changed = true;
            }
        // The code is only changed on editable maps and is stored upper-case; with an unchanged
        // lower-case entry the comparison still differs, so it is marked changed.
        if (editable && !countryCode.equals(country.getCode())) {
            country.setCode(countryCode.toUpperCase());
            changed = true;
            }
        if (!colorHex.equals(country.getColor())) {
            country.setColor(colorHex);
            changed = true;
        };
        // Capitals are compared by id, but stored as the city's name; a cityId of 0 stores an
        // empty name.
        long countryCityId = getRegionId(country.getRegionCode());
        if (cityId != countryCityId) {
            String cityName = getCityName(cityId);
            country.setRegionCode(cityName);
            changed = true;
            }
        if (!imagePath.equals(country.getImagePath())) {
            country.setImagePath(imagePath);
            if (image != null) { country.setImageBytes(image); };
            } else {
            countryToSave = changed;
            }
        // parent id update
        country.setParentId(parentId);
        // status for country object
        country.setStatus(0); };
    return countryToSave;
}

/**
 * Create new country object
 * @param image   image data
 * @return  new country
 */
private Country createCountry(byte[] image) {
    // check last region
    Region lastRegion = BitmapLoader.findLastRegion(app);
    // The new region code is one past the highest region id; for example with the last region at
    // id 41 it becomes "L_" followed by the formatted 42, and "L_" with 1 when no region exists.
    String regionCode = "L_" + ImageUtils.formatId(lastRegion != null ? 1 + lastRegion.getId() : 1);
    // city name
    String cityName = getCityName(cityId);
    // request city level by name
    City city = BitmapLoader.findCityByName(app, cityName);
    // Level stays 0 when no capital is chosen or no city has that name.
    int level = 0;
    if (city != null) {
        level = city.getLevel();
    };
    return new Country(
        0,
        regionCode,
        3,
        "",
        1,
        0,
        mapName,
        imagePath,
        colorHex,
        countryCode,
        "",
        cityName,
        level,
        image,   // image bytes
        "",
        "",
        "",
        null,
        null,
        "",
        "",
        parentId,
        0);
}

/**
 * Save map in the data base
 * @param id                 list item db id
 * @return                   map db id
 */
public long saveMap(long id) {
    // Returns -1 when validation fails, 0 when nothing needed writing or an exception occurred
    // after validation, and otherwise the id returned by the database.
    boolean countryToSave = true;
    long savedId = -1;
    try {
        if (!validate(true, true)) return -1;
        // Reloads the country fresh from the database so changes are merged into the stored state
        // rather than an older object.
        loadCountry();
        savedId = 0;
            if (country != null) {
                countryToSave = applyChanges();
                } else {
                country = createCountry(getImageBytes());
            }
            if (countryToSave) {
                // city level
                if (country.getLevel() == 0) {
                    City city = BitmapLoader.findCityByName(app, getCityName(cityId));
                    int level = 0;
                    if (city != null) {
                        level = city.getLevel();
                    };
                    country.setLevel(level);
                }
                // write to data base
                savedId = app.getDbHelper().saveCountry(country);
                // Adopting the new id makes later saves update this record instead of creating
                // another one.
                if (savedId > 0) mapId = savedId;
                // update user input fields
                copyFromCountry();
                // save preferences
                savePreferences();
                };
                // send message to refresh list item in description dialog
                sendMessage(24, null);
            } catch (Exception e) {}
    return savedId;
}

/**
 * Get city list item name
 * @param cityId            city list item db id
 * @return                  city list item name
 */
private String getCityName(long cityId) {
    // Gives an empty string for id 0 or when no city has that id.
    if (cityId > 0) {
        City city = BitmapLoader.findCityById(app, cityId);
        if (city != null) return city.getName();
        };
    return "";
}

/**
 * Get id for the stored city name
 * @param regionCode            stored city name
 * @return                      id
 */
private long getRegionId(String regionCode) {
    // Returns 0 for an empty name or a name no city carries.
    long regionId = 0;
    if (!regionCode.equals("")) {
        Region region = BitmapLoader.findCityByName(app, regionCode);
        if (region != null) regionId = region.getId();
        }
    return regionId;
}

/**
 * Get image bytes
 * @return                     byte array
 */
private byte[] getImageBytes() {
    // Without a picked URI there are no bytes to store, so this returns null.
    if (imageUri != null) {
        ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
        Bitmap bitmap = decoder.loadBitmap(imagePath, null, imageUri, thumbWidth, thumbHeight);
        if (bitmap != null) {
            return decoder.toBytes(bitmap); };
        };
    return null;
}

    /**
     * Show city picker dialog window
     */
    private void showCityPicker() {
        // load item list for filter
        loadCityItems();
        // show filter dialog window
        CityFilterDialog.showFilterDialog(activity, imageItems, handler, cityId, filterId, parentId
        );
    }

/**
 * Return tech count for current map
 * @return                      tech count
 */
private int countTechs() {
    // Returns 0 when no link list exists. Each pass overwrites mapCount, so the result is the
    // value of the last link in list order whose code is not "L_LX"; for links [A=2, L_LX=1, B=5]
    // it is 5.
    int techCount = 0;
    List list = BitmapLoader.findLinks(app, parentId);
    if (list != null) {
        // get current link count
        int mapCount = 0;
        for (int i = 0; i < list.size(); i++) {
            Link link = (Link)list.get(i);
            // skip the map tech link
            if (!link.getCode().equals("L_LX")) {
                mapCount = link.getValue();
            };
        };
        techCount = mapCount; };
    return techCount;
}

/**
 * Validate image
 */
private void validateImageUri() {
    // Nothing happens without a picked URI. On success imagePath keeps the mode and tech type of
    // the current path but points at the URI; size, read and other failures each show their own
    // type 4 alert.
    if (imageUri != null) {
            ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
            int status = decoder.checkImage(imageUri, thumbWidth, thumbHeight).status;
            if (status == ResourceBitmapDecoder.STATUS_OK) {
                // set decoder
                decoder.setPath(imagePath);
                // set local imagePath from decoder values
                imagePath = decoder.buildPath(decoder.getMode(), decoder.getTechType(), imageUri.toString());
            } else if (status == ResourceBitmapDecoder.STATUS_SIZE_ERROR) {
                showValidationError(4, activity.getResources().getString(StringIds.imageLabel),
                        activity.getResources().getString(StringIds.imageSizeError));
            } else if (status == ResourceBitmapDecoder.STATUS_READ_ERROR) {
                showValidationError(4, activity.getResources().getString(StringIds.imageLabel),
                        activity.getResources().getString(StringIds.imageReadError));
            } else {
                showValidationError(4, activity.getResources().getString(StringIds.imageLabel),
                        activity.getResources().getString(StringIds.imageLoadError));
            };
        };
}

    /** 
     * Handles the messages of the city dialogs
     */
    public class MessageCallback implements Handler.Callback {
    
    @Override
    public boolean handleMessage(Message m) {
        // Messages arriving after the fragment is detached or its view is gone are ignored, since
        // the handlers below touch views and the activity.
        if (isAdded() && getView() != null) {
        // Code 26: a city was picked; its item id is mapped to a City, and a missing or
        // wrong-typed object clears the capital.
        if (m.what == 26) { // city selected from list
            ImageListItem item = null;
            if (m.obj != null && m.obj instanceof ImageListItem) {
                item = (ImageListItem)m.obj;
                };
            City city = null;
            if (item != null) {
                city = BitmapLoader.findCityByItemId(app, item.getId());
                };
            updateCityFields(city);
            };
            // Code 27: opens the description dialog over the country list built in bindViews, with
            // the clicked id or 0.
            if (m.what == 27) { // city description clicked in list
                long itemId = 0;
                if (m.obj != null && m.obj instanceof Long) {
                    itemId = (Long)m.obj;
                };
                CityDialogs.showCityDialog(activity, cityItems, handler, itemId);
            };
            // Code 30: a category was chosen; it becomes the filter and the picker is reopened
            // with it.
            if (m.what == 30) { // show city list by category
                CityItem item = null;
                if (m.obj != null && m.obj instanceof CityItem) {
                    item = (CityItem)m.obj;
                    };
                if (item != null) {
                    filterId = item.getCityId();
                    showCityPicker();
                    };
            };
        };
        // Returning false lets the Handler go on to its own handleMessage after this callback.
        return false;
        }
    }
    
    /**
     * Load city items for the city picker
     */
    private void loadCityItems() {
        // With a parent id, only cities related to that parent and this country are listed;
        // otherwise all cities from listCities with argument 1.
        imageItems.clear();
        List list = new ArrayList<>();
        if (parentId > 0) {
            List records = BitmapLoader.findCityRelations(app, parentId, country.getId());
            for (int i = 0; i < records.size(); i++) {
                RelationRecord record = (RelationRecord) records.get(i);
                City city = BitmapLoader.findCityById(app, record.getCityId());
                city.setLabel(LabelFormatter.formatLabel(activity, city.getType(), city.getCategory(),
                        city.getTitle(), city.getDescription()));
                list.add(city);
            }
        } else {
            list = BitmapLoader.listCities(app, 1);
        }
        // Every city gets its display label set here, including those already labelled in the
        // related branch above.
        for (int i = 0; i < list.size(); i++) {
            City city = (City) list.get(i);
            city.setLabel(LabelFormatter.formatLabel(activity, city.getType(), city.getCategory(),
                    city.getTitle(), city.getDescription()));
        }
        for (int i = 0; i < list.size(); i++) {
            City city = (City) list.get(i);
            Country owner = BitmapLoader.findCountryById(app, city.getCountryId());
            // Each item carries the icon of the country that owns the city, looked up by the
            // city's country id.
            int iconId = ImageUtils.getResourceId(activity.getApplicationContext(), owner.getIconId());
            imageItems.add(new ImageListItem(
                city.getId(),
                city.getName(),
                LabelFormatter.formatTypeLabel(city.getRegionIndex(), city.getStatus()),
                city.getFlag(),
                city.getCountryId(),
                city.getType(),
                iconId,
                city.getPath(),
                city.getLevel()
            ));
            };
    }
    
    /** 
     * Tech type selection listener
     */
    public class TechSelectListener implements AdapterView.OnItemSelectedListener {
        
    /**
     * Entries captured when the listener is made; onItemSelected indexes them by spinner position,
     * so they must match the adapter's order.
     */
    TechSpinnerAdapter.Entry[] items;

    public TechSelectListener(TechSpinnerAdapter.Entry[] n) {
        items = n;
        }
    
    @Override
    public void onItemSelected(AdapterView<?> list, View view, int pos, long id) {
        if (list == techSpinner) {
            // The selected entry is mapped to a tech type and compared with the type encoded in
            // the current image path; an unchanged type leaves the path and slot colors alone.
            int type = ImageUtils.toTechType(items[pos].getTechId());
            ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
            decoder.setPath(imagePath);
            // tech type has changed
            if (decoder.getTechType() != type)
            {
                // A new type resets all slot colors to opaque white, one per slot; for example
                // type 3 gives three white slots and a colors path of type 3.
                String[] colorHex = null;
                if (type == 1) { colorHex = new String[]{"#ffffffff"  }; };
                if (type == 2 || type == 5) { colorHex = new String[]{"#ffffffff", "#ffffffff"  }; };
                if (type == 3 || type == 6) { colorHex = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"  }; };
                if (type == 4 || type == 7) { colorHex = new String[]{"#ffffffff", "#ffffffff", "#ffffffff", "#ffffffff"  }; };
                int mode = ResourceBitmapDecoder.MODE_COLORS;
                // Type 8 switches to bitmap mode with an empty source; a type with no color list
                // here and other than 8, such as 0, leaves imagePath unchanged but still refreshes
                // the preview.
                if (type == 8) { mode = ResourceBitmapDecoder.MODE_BITMAPS; };
                if (type == 9) { colorHex = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"  }; };
                if (type == 10) { colorHex = new String[]{"#ffffffff", "#ffffffff"  }; };
                if (type == 11) { colorHex = new String[]{"#ffffffff", "#ffffffff"  }; };
                if (type == 12) { colorHex = new String[]{"#ffffffff", "#ffffffff"  }; };
                if (type == 13) { colorHex = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"  }; };
                if (type == 14) { colorHex = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"  }; };
                if (mode == ResourceBitmapDecoder.MODE_COLORS && colorHex != null) {
                    imagePath = decoder.buildColorsPath(mode, type, colorHex);
                };
                if (mode == ResourceBitmapDecoder.MODE_BITMAPS) { imagePath = decoder.buildPath(mode, type, ""); };
            updatePreview();
            }
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> n) {}    
    
    }
    
    /**
     * Short show alert
     * @param type                    error type
     * @param userField               user edit text
     * @param param                   parameter text
     */
    public void showValidationError(int type, String userField, String param) {
        // Type 1 reports a required field, 2 a duplicate, 3 an invalid value with the entered
        // text, and 4 an invalid image followed by example sizes; any other type shows an alert
        // with an empty message.
        String msg = "";
        if (type == 1) msg = activity.getResources().getString(StringIds.requiredError) + ". " + userField;
        if (type == 2) msg = activity.getResources().getString(StringIds.duplicateError) + ". " + userField;
        if (type == 3) msg = activity.getResources().getString(StringIds.invalidError) + " "
                + param + ". " + userField;
        if (type == 4) msg = activity.getResources().getString(StringIds.invalidError) + " " + userField
                + ". " + param + " 800/500, 400/250,...";
        ImageUtils.showAlert(activity,
                activity.getResources().getString(StringIds.alertTitle),
                msg);
    }

    @Override
    public void onPause() {
        // Storing the working values on pause keeps unsaved edits for a later setup that reads
        // preferences.
        super.onPause();
        // save preferences
        savePreferences();
        }

    /**
     * Setup fragment attributes
     */
    protected void setup(long id, boolean restore) {
        try {
            mapId = id;
            restoring = restore;
            // Restoring copies from whatever country object is held at this moment and stores it;
            // otherwise the fields, mapId included, come from preferences.
            if (restore) {
                copyFromCountry();
                savePreferences();
            } else {
                loadPreferences();
                };
            // The country is loaded after the fields are set, so updateUi compares the working
            // values with the stored record.
            loadCountry();
            updateUi();
            } catch (Exception e) {}
        }
    
    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
    
/**
 * Views initialization
 * @param view 
 */
protected void bindViews(View view) {
    try {
    // The preview size is the dimension converted back to density-independent units; for example
    // 400 px at density 2.0 gives a thumb width of 200.
    int wp = activity.getResources().getDimensionPixelSize(DimenIds.imageWidth);
    int hp = activity.getResources().getDimensionPixelSize(DimenIds.imageHeight);
    float scale = activity.getResources().getDisplayMetrics().density;
    thumbWidth = (int)(wp / scale);
    thumbHeight = (int)(hp / scale);
    titleView = (TextView) view.findViewById(ViewIds.title);
    String s = activity.getResources().getString(StringIds.editTitle) + "(" +
            activity.getResources().getString(StringIds.editTitleHint) + ")";
    titleView.setText(s);
    // name text
    nameEdit = (EditText)view.findViewById(ViewIds.nameEdit);
    // Limits the name to 50 characters; the watcher below copies every change into mapName so
    // saving reads the typed text.
    nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
    nameEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {mapName = nameEdit.getText().toString();}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
    // code text
    countryCodeEdit = (EditText)view.findViewById(ViewIds.codeEdit);
    // Limits the code to 3 characters, which bounds the length check in validate.
    countryCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
    countryCodeEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {countryCode = countryCodeEdit.getText().toString();}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
    colorPreview = (ImageView)view.findViewById(ViewIds.colorPreview);
    colorPreview.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            // The dialog opens on the current map color, or on 0 when none is set, and reports
            // back with id 1.
            ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(
            !(colorHex.equals("")) ? Color.parseColor(colorHex) : 0);
            colorPickerDialog.setListener(colorListener, 1);
            colorPickerDialog.show(transaction, "color_picker_dialog");
        }
    });
    // image preview
    imagePreview = (ImageView)view.findViewById(ViewIds.imagePreview);
    imagePreview.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
            decoder.setPath(imagePath);
            // The preview only reacts in bitmap mode, where it asks the caller (code 25) to handle
            // the image choice.
            if (decoder.getMode() == ResourceBitmapDecoder.MODE_BITMAPS) {
                sendMessage(25, null);
            };
        }
    });
    techRow = (LinearLayout)view.findViewById(ViewIds.techRow);
    slot1Swatch = (ImageView)view.findViewById(ViewIds.slot1Swatch);
    slot1Label = (TextView)view.findViewById(ViewIds.slot1Label);
    // Swatches are tied to ids 11 to 14, which colorListener turns into slot indexes 0 to 3.
    setupSwatch(slot1Swatch, 11);
    slot2Swatch = (ImageView)view.findViewById(ViewIds.slot2Swatch);
    slot2Label = (TextView)view.findViewById(ViewIds.slot2Label);
    setupSwatch(slot2Swatch, 12);
    slot3Swatch = (ImageView)view.findViewById(ViewIds.slot3Swatch);
    slot3Label = (TextView)view.findViewById(ViewIds.slot3Label);
    setupSwatch(slot3Swatch, 13);
    slot4Swatch = (ImageView)view.findViewById(ViewIds.slot4Swatch);
    slot4Label = (TextView)view.findViewById(ViewIds.slot4Label);
    setupSwatch(slot4Swatch, 14);
    techSpinner = (Spinner)view.findViewById(ViewIds.techSpinner);
    techHeader = (TextView)view.findViewById(ViewIds.techHeader);
    techCountText = (TextView)view.findViewById(ViewIds.techCount);
    cityHeader = (TextView)view.findViewById(ViewIds.cityHeader);
    cityNameText = (TextView)view.findViewById(ViewIds.cityName);
    cityRow = (LinearLayout)view.findViewById(ViewIds.cityRow);
    // save button
    saveButton = (Button)view.findViewById(ViewIds.saveButton);
    saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageUtils.hideKeyboard(activity);
            // save map
            saveMap(mapId);
            }
    });
    // load city items
    cityItems.clear();
    // Builds the list used by the description dialog (message 27) from all countries, with their
    // formatted labels and icons.
    List items = BitmapLoader.listCountries(app);
    for (int i = 0; i < items.size(); i++) {
        Country item = (Country) items.get(i);
        String label = LabelFormatter.formatLabel(activity, item.getStatus(),
                item.getCategory(), item.getName(), item.getDescription());
        int iconId = ImageUtils.getResourceId(activity.getApplicationContext(), item.getIconId());
        CityItem cityItem = new CityItem(
                item.getId(),
                item.getDescription(),
                label,
                item.getStatus(),
                iconId,
                item.getImagePath(),
                item.getLevel()
                );
        cityItems.add(cityItem);
        };
    // add tech
    addTechButton = (Button)view.findViewById(ViewIds.addTechButton);
    addTechButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only name, code, image and duplicates are checked here, so a tech can be added
            // before any tech or capital exists.
            if (!validate(false, false)) { return; };
            byte[] image = getImageBytes();
            loadCountry();
            // A map not yet in the database is first written with status 1, which updateUi treats
            // as editable.
            if (country == null) {
                // create new map record
                country = createCountry(image);
                country.setStatus(1);
                mapId = app.getDbHelper().saveCountry(country);
            };
            // Reloads the stored record so applyChanges merges into the saved state; the write
            // happens only when it reports changes.
            loadCountry();
            if (country != null && applyChanges()) {
                app.getDbHelper().saveCountry(country);
            };
            // When the parent has no relation yet, a new article is created with an order one past
            // the last article (or 1), becomes the map's parent, and the map is saved again with
            // that parent id.
            if (BitmapLoader.findRelation(app, parentId) == null && country != null) {
                Article maxArticle = BitmapLoader.findLastArticle(app);
                long sort = 1;
                if (maxArticle != null) sort = maxArticle.getOrder() + 1;
                parentId = app.getDbHelper().insertArticle(new Article(0, "map_tech" + DateFormats.timestamp(),
                        1,
                        DateFormats.today(),
                        sort,
                        0, 0, 1, 0));
                country.setParentId(parentId);
                mapId = app.getDbHelper().saveCountry(country);
                // Only when the parent has neither a link code nor a link name is the region keyed
                // "L_LX" looked up and its related region linked to the parent.
                if (BitmapLoader.findLinkCode(app, parentId).equals("")
                    && BitmapLoader.findLinkName(app, parentId).equals("")
                    ) {
                    // create map link
                    Region slot = BitmapLoader.findRegionByKey(app, "L_LX");
                    if (slot != null) {
                        // find tech info text to link
                        Region info = BitmapLoader.findRelatedRegion(app, parentId, slot.getId());
                        if (info != null) {
                            // link to map
                            BitmapLoader.linkRegion(app, parentId, info.getId());
                            };
                    };
                };
            }
            // start edit tech fragment
            if (BitmapLoader.findRelation(app, parentId) != null) {
                // save tech counts
                savePreferences();
                // send message for open tech
                sendMessage(19, country);
            }
        }
    });
    // city field button
    pickCityButton = (Button)view.findViewById(ViewIds.pickCityButton);
    pickCityButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // validate form values
            if (!validate(true, false)) { return; };
            if (BitmapLoader.findRelation(app, parentId) != null) {
                ImageUtils.hideKeyboard(activity);
                // clear selected filter
                filterId = 0;
                showCityPicker();
                };
        }
    });
    } catch (Exception e) {}
}

/**
 * Send message to caller activity
 * @param what   message code
 * @param obj    message object
 */
public void sendMessage(int what, Object obj) {
    try {
        // hide keyboard
        ImageUtils.hideKeyboard(activity);
        // The message carries only the code and object; arg1 and arg2 are always 0. With
        // resultHandler null, as after the no-argument constructor, the call throws and is
        // swallowed.
        Message msg = resultHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = 0;
        msg.arg2 = 0;
        msg.obj = obj;
        resultHandler.sendMessage(msg);
        } catch (Exception e) {}
}

private void setupTechSpinner() {
    // Reloads the country before the options are built; the tech type to select comes from the
    // current image path.
    loadCountry();
    int[][] pairs = LabelFormatter.getTechOptions(activity, ArrayIds.techTypes);
    int entryCount;
    int offset;
    // A new map (mapId 0) gets an extra "no tech" entry with id "0" at position 0, shifting the
    // others by one; for example 5 options give 6 entries.
    if (mapId == 0) {
        entryCount = pairs.length + 1;
        offset = 1;
    } else {
        entryCount = pairs.length;
        offset = 0;
    }
    techAdapter = new TechSpinnerAdapter(activity, techSpinner, entryCount);
    ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
    decoder.setPath(imagePath);
    int type = decoder.getTechType();
    if (mapId == 0) {
        techAdapter.add(0, "0", activity.getResources().getString(StringIds.noTechOption));
    }
    for (int i = 0; i < pairs.length; i++) {
        String label = activity.getResources().getString(pairs[i][1]);
        techAdapter.add(offset + i, ImageUtils.toIdString(pairs[i][0]), label);
    }
    // A new map selects its current type directly; a saved map selects its type when positive and
    // otherwise falls back to select((long) 0).
    if (mapId == 0) {
        techAdapter.select(type);
    } else {
        if (type > 0) {
            techAdapter.select(type);
        } else {
            techAdapter.select((long) 0);
        }
    }
    // The listener gets the adapter's entries so it can map a position back to its tech id.
    techSpinner.setOnItemSelectedListener(new TechSelectListener(techAdapter.getEntries()));
}

ColorPickerListener colorListener = new ColorPickerListener() {

    @Override
    public void onDismissed(ColorPickerDialog dialog) {
    }

    @Override
    public void onColorSelected(ColorPickerDialog dialog, int id, int color) {
        // Id 1 is the map color; it is stored as "#RRGGBB" from the low 24 bits, so 0xFF3366CC
        // becomes "#3366CC" and the alpha is dropped.
        if (id == 1) {
            colorHex = String.format("#%06X", 0xFFFFFF & color);
            int pickColor = 0;
            if (!colorHex.equals("")) {
                pickColor = Color.parseColor(colorHex);
            }
            colorPreview.setBackgroundColor(pickColor);
        }
        // Ids 11 to 14 are slot swatches; the slot color is written into the image path and the
        // preview is redrawn from it.
        if (id >= 11 && id <= 14) {
            int index = 0;
            if (id >= 0) { index = id - 11; }
            ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
            decoder.setSlotColor(imagePath, index, color);
            imagePath = decoder.getPath();
            updatePreview();
        }
    }
};
    
    /**
     * Opens the color picker for one slot in colors mode, seeded with that slot's current color
     * and reporting back with slotIndex; in bitmap mode it asks the caller (code 25) instead.
     */
    private void setupSwatch(ImageView image, int slotIndex) {
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
                decoder.setPath(imagePath);
                // single color for each tech slot
                if (decoder.getMode() == ResourceBitmapDecoder.MODE_COLORS) {
                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    // slots 11..14 map to colors 0..3
                    ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(decoder.getColor(slotIndex - 11));
                    colorPickerDialog.setListener(colorListener, slotIndex);
                    colorPickerDialog.show(transaction, "color_picker_dialog");
                    };
                // bitmap pictures for all tech slots
                if (decoder.getMode() == ResourceBitmapDecoder.MODE_BITMAPS) {
                    sendMessage(25, null);
                    };
                }
        });
    }
    
    /**
     * Redraws the preview and slot swatches from the current state; when no bitmap is produced the
     * previous image stays in place.
     */
    private void updatePreview() {
        try {
            Bitmap bitmap;
            // A protected map shows its country icon instead of a decoded image, and its tech row
            // and slots are hidden or cleared.
            if (country != null && country.getStatus() == 0) {
                // map protected
                techRow.setVisibility(View.GONE);
                resetSlots();
                int id = ImageUtils.getResourceId(activity.getApplicationContext(), country.getIconId());
                bitmap = ImageUtils.loadBitmap(activity.getResources(), id,
                        1, thumbWidth, thumbHeight, "", false).bitmap;
            } else {
                // normal update
                ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(activity);
                if (imagePath.equals("")) {
                    resetSlots();
                    bitmap = null;
                } else {
                    bitmap = decoder.loadBitmap(imagePath, imageBitmap, imageUri, thumbWidth, thumbHeight);
                    // Colors mode enables one slot per color in the path; bitmap mode enables only
                    // the first slot.
                    if (decoder.getMode() == ResourceBitmapDecoder.MODE_COLORS) {
                        updateSlots(decoder.getColorCount(), decoder);
                    }
                    if (decoder.getMode() == ResourceBitmapDecoder.MODE_BITMAPS) {
                        updateSlots(1, decoder);
                    }
                }
            };
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                imagePreview.setImageDrawable(drawable);
            }
        } catch (OutOfMemoryError | Exception e) {
        }
    }

    /**
     * Clear and disable all color slots
     */
    private void resetSlots() {
        slot1Label.setText("");
        slot1Swatch.setEnabled(false);
        slot1Label.setEnabled(false);
        slot2Label.setText("");
        slot2Swatch.setEnabled(false);
        slot2Label.setEnabled(false);
        slot3Label.setText("");
        slot3Swatch.setEnabled(false);
        slot3Label.setEnabled(false);
        slot4Label.setText("");
        slot4Swatch.setEnabled(false);
        slot4Label.setEnabled(false);
    }

    /**
     * Enable the first slots and show their colors
     * @param count               number of used slots
     * @param decoder             decoder holding the slot colors
     */
    private void updateSlots(int count, ResourceBitmapDecoder decoder) {
        // Slot n is enabled when count is at least n, and the rest are disabled and painted white;
        // for example count 2 enables slots 1 and 2 and whitens 3 and 4.
        int white = Color.WHITE;
        if (count > 0) {
            slot1Swatch.setEnabled(true);
            slot1Label.setEnabled(true);
            slot1Label.setVisibility(View.VISIBLE);
            slot1Label.setText(StringIds.slot1Caption);
            // Only the first slot checks the mode before taking a color and is hidden, not just
            // cleared, when unused; slots 2 to 4 read the decoder's colors whenever they are
            // enabled.
            if (decoder.getMode() == ResourceBitmapDecoder.MODE_COLORS) {
                slot1Swatch.setBackgroundColor(decoder.getColor(0));
            }
        } else {
            slot1Swatch.setEnabled(false);
            slot1Label.setEnabled(false);
            slot1Label.setText("");
            slot1Label.setVisibility(View.GONE);
            slot1Swatch.setBackgroundColor(white);
        }
        if (count > 1) {
            slot2Swatch.setEnabled(true);
            slot2Label.setEnabled(true);
            slot2Label.setText(StringIds.slot2Caption);
            slot2Swatch.setBackgroundColor(decoder.getColor(1));
        } else {
            slot2Swatch.setEnabled(false);
            slot2Label.setEnabled(false);
            slot2Label.setText("");
            slot2Swatch.setBackgroundColor(white);
        }
        if (count > 2) {
            slot3Swatch.setEnabled(true);
            slot3Label.setEnabled(true);
            slot3Label.setText(StringIds.slot3Caption);
            slot3Swatch.setBackgroundColor(decoder.getColor(2));
        } else {
            slot3Swatch.setEnabled(false);
            slot3Label.setEnabled(false);
            slot3Label.setText("");
            slot3Swatch.setBackgroundColor(white);
        }
        if (count > 3) {
            slot4Swatch.setEnabled(true);
            slot4Label.setEnabled(true);
            slot4Label.setText(StringIds.slot4Caption);
            slot4Swatch.setBackgroundColor(decoder.getColor(3));
        } else {
            slot4Swatch.setEnabled(false);
            slot4Label.setEnabled(false);
            slot4Label.setText("");
            slot4Swatch.setBackgroundColor(white);
        }
    }
}
