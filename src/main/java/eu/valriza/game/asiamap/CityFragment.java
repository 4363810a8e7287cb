/*
 * Shows one stored city, found by its id, in a title, an info line and two edit fields, and writes
 * edits of its two names back to the data base. The base class drives the calls. loadItems puts
 * the entity in the city field, and bindViews finds the views and wires the save button. initViews
 * then fills the views from that field, so it needs both earlier steps. saveCity reads the entity
 * again before changing it, saves it through the data context's db helper, then hides the keyboard
 * and passes message 44 with the city to notifyAction.
 */
package eu.valriza.game.asiamap;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import model.City;
import model.Country;

import util.BitmapLoader;
import util.ImageUtils;
import util.LabelFormatter;

/**
 * Shows one city and saves an edit of its name and local name, the counterpart of the country
 * editor. After a save it sends 44, and MainActivity reloads the cache and goes back to the city
 * list.
 */
public class CityFragment extends BaseFragment {
    // kept as MainActivity passes it; the fields always come from the stored city
    private boolean backStackDefined = false;
    // city entity id
    private long cityId = 0;
    // city entity, null when the id names no city
    private City city = null;

    private TextView titleText = null;
    private TextView infoText = null;
    private EditText nameEdit = null;
    private EditText localNameEdit = null;
    private Button saveButton = null;

    /**
     * With this form cityId stays 0, so loadItems finds no city and the screen shows only the
     * plain title.
     */
    public CityFragment() {}

    /**
     * City screen constructor
     * @param handler           handler receiving the result messages
     * @param backStackDefined  back stack flag of MainActivity
     * @param cityId            city entity id
     */
    public CityFragment(Handler handler, boolean backStackDefined, long cityId) {
        super(null, LayoutIds.fragment_city, handler);
        this.backStackDefined = backStackDefined;
        this.cityId = cityId;
    }

    /**
     * Restore the city entity; an unknown id leaves it null.
     */
    @Override
    protected void loadItems() {
        try {
            // Cleared first, so an id of 0 or below, or a lookup that throws, leaves null rather
            // than an entity kept from an earlier load.
            city = null;
            if (cityId > 0)
                city = BitmapLoader.findCityById(dataContext, cityId);
        } catch (Exception e) {}
    }

    /**
     * Views initialization
     */
    @Override
    protected void bindViews(View view, Bundle savedInstanceState) {
        titleText = (TextView) view.findViewById(ViewIds.city_details_title_text);
        infoText = (TextView) view.findViewById(ViewIds.city_details_info_text);
        nameEdit = (EditText) view.findViewById(ViewIds.city_details_name_edit);
        localNameEdit = (EditText) view.findViewById(ViewIds.city_details_local_name_edit);
        saveButton = (Button) view.findViewById(ViewIds.city_details_save_button);
        // The click handler ignores saveCity's result; a refused name has already shown its alert
        // inside saveCity.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCity();
            }
        });
    }

    /**
     * Fill the views from the city entity: its names, its code and its country
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        try {
            // The plain title is set before the null check, so an unknown city still gets a title
            // while the edits and the info line keep their layout text.
            titleText.setText(getResources().getString(StringIds.cityDetailsTitle));
            if (city != null) {
                titleText.setText(getResources().getString(StringIds.cityDetailsTitle) + " '"
                        + LabelFormatter.formatName(city.getName(), city.getLocalName()) + "'");
                nameEdit.setText(city.getName());
                localNameEdit.setText(city.getLocalName());
                // A missing country leaves the code with a trailing space, for example "BKK "
                // instead of "BKK Thailand".
                String countryName = "";
                Country country = BitmapLoader.findCountryById(dataContext, city.getCountryId());
                if (country != null) countryName = country.getName();
                infoText.setText(city.getCode() + " " + countryName);
            }
        } catch (Exception e) {}
    }

    /**
     * Save the city in the data base. An empty name is refused with a message and nothing is
     * written; the local name may stay empty.
     * @return                   city db id, -1 when the name is refused, 0 when nothing was saved
     */
    public long saveCity() {
        long msgId = -1;
        String name = nameEdit.getText().toString();
        // Only the exact empty string is refused; a name made of spaces passes and is saved as
        // typed.
        if (name.equals("")) {
            ImageUtils.showAlert(context,
                    getResources().getString(StringIds.alertTitle),
                    getResources().getString(StringIds.requiredError) + ". "
                    + getResources().getString(StringIds.nameLabel));
            return msgId;
        }
        try {
            msgId = 0;
            // The entity is read again so the edit lands on the record as it is stored now, not as
            // it was when the screen opened; a city that can no longer be found yields null,
            // nothing is saved and 0 is returned.
            loadItems();
            // Only a stored city is edited; the city list offers no way to add one.
            if (city != null) {
                city.setName(name);
                city.setLocalName(localNameEdit.getText().toString());
                // msgId takes the db helper's result. If the save throws, 0 is returned. If only
                // the message step throws, the saved id is still returned.
                msgId = dataContext.getDbHelper().saveCity(city);
                // back to the city list
                sendMessage(44, city);
            }
        } catch (Exception e) {}
        return msgId;
    }

    /**
     * Every message sent through here first hides the soft keyboard, then goes to notifyAction
     * with the id and the payload unchanged.
     */
    public void sendMessage(int m, Object o) {
        // hide keyboard
        ImageUtils.hideKeyboard(context);
        notifyAction(m, o);
    }

}
