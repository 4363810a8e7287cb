/*
 * Builds and drives the game map screen. onCreateView takes the game it was given, or the one
 * cached by the application, then sizes and centres a MapView on it and applies any country or
 * city selection passed to the constructor. Taps on the map come back through MapClickListener,
 * which handles pinch steps, forwards overlay buttons to onButton and moves a running tutorial on.
 * onButton changes the view through its setters and keeps three fields that applyModeParams pushes
 * to the view together. The public methods expect onCreateView to have built mapView; before that
 * their calls throw and are caught, and getTutorialStatus returns 0.
 */
package eu.valriza.game.asiamap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.track.CityUnit;
import app.track.ItemClickListener;
import app.track.Lane;
import app.track.MapView;
import util.BitmapLoader;
import widgets.MapButton;
import widgets.Tutorial;

/**
 * The game map screen (30, and 31 for one country's own map): a MapView on the loaded game. The
 * buttons of the map overlay come back through the ItemClickListener and are answered here with
 * the MapView setters they name.
 */
public class GameFragment extends Fragment {

    private int        newGame           = 1;
    private Handler    handler           = null;
    private GameMap    gameMap           = null;
    private long       countryId         = -1;
    private long       cityId            = -1;
    private boolean    isSurcharged      = false;
    private String     countryIdentifier = "";

    /**
     * Null until onCreateView has built it; every other method reads it.
     */
    private MapView    mapView           = null;
    private String     mapName           = "";
    /**
     * These three fields are the screen's own state. onButton changes them and applyModeParams
     * sends all three to the view at once, so changing one field alone shows nothing until that
     * call.
     */
    private int        modeType          = MapView.MODE_SELECT;
    private int        showValues        = 0;
    private int        turnShown         = 0;

    /**
     * Used when the fragment is created again by the framework; the game is then taken from the
     * application's cache manager.
     */
    public GameFragment() {
        super();
    }

    public GameFragment(int newGame, Handler handler, GameMap gameMap, long countryId, long cityId, boolean isSurcharged, String countryIdentifier) {
        super();
        this.newGame = newGame;
        this.handler = handler;
        this.gameMap = gameMap;
        this.countryId = countryId;
        this.cityId = cityId;
        this.isSurcharged = isSurcharged;
        this.countryIdentifier = countryIdentifier;
    }

    /**
     * Builds the map view. The map starts filling the screen and centred on it, in select mode on
     * the game's current turn; a country id selects that country, a city id selects and centres
     * its region.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            Activity activity = this.getActivity();
            TMApplication app = (TMApplication) activity.getApplication();
            // Null after the no-argument constructor, as when the framework recreates the
            // fragment, or when null was passed in.
            if (this.gameMap == null)
                this.gameMap = app.getCacheManager().getGame();

            try {
                // A failed lookup, including a null article whose getName throws, leaves an empty
                // map name, so the title starts with " (".
                this.mapName = BitmapLoader.findArticle(app, this.gameMap.getId()).getName();
            } catch (Exception ex) {
                this.mapName = "";
            }
            // The view opens on the game's latest turn; the previous and next buttons then move
            // within 0 and this value.
            this.turnShown = this.gameMap.getTurn();

            // Screen = (map - pan) * scale + pan + offset. The pan is the screen centre and the
            // offset puts the map centre on it; the scale is the larger of the two that fit the
            // map's width and height to the screen, so the map covers the whole screen.
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            float mapWidth = this.gameMap.getMapSizeX();
            float mapHeight = this.gameMap.getMapSizeY();
            // Fallback for a map with no border points: its size is 0, and dividing by it would
            // make the scale infinite.
            float scale = 5f;
            // For a 1080 by 1920 screen and a 400 by 600 map, scale = max(2.7, 3.2) = 3.2. The map
            // height then fills the screen and its width runs past both edges.
            if (mapWidth > 0 && mapHeight > 0)
                scale = Math.max(metrics.widthPixels / mapWidth, metrics.heightPixels / mapHeight);
            float panX = metrics.widthPixels / 2f;
            float panY = metrics.heightPixels / 2f;
            // Continuing the example, pan = (540, 960) and offset = ((540 - 200) * 3.2, (960 -
            // 300) * 3.2) = (1088, 2112). The map centre x of 200 then lands at (200 - 540) * 3.2
            // + 540 + 1088 = 540, the screen centre.
            float offsetX = (panX - mapWidth / 2f) * scale;
            float offsetY = (panY - mapHeight / 2f) * scale;

            this.mapView = new MapView(activity, activity, this.gameMap, "", scale, offsetX, offsetY, false, 1, panX, panY, this.buildTitle(), 0,
                    MapButton.MAP_LEVEL_DEFAULT, MapButton.FLAG_LEVEL_PANEL, 0, 0, 0, 1, true);
            this.mapView.setOnItemClickListener(new MapClickListener());
            // The mode, turn and values flag come from the fields, so a view built again by this
            // same fragment keeps them; status map 0 is the plain map.
            this.mapView.setModeParams(this.modeType, MapView.SELECT_TYPE_B, this.turnShown, 0, false, this.showValues, 0);

            // The country id is an owner id: its lane's code selects that country on the status
            // map, and an id without a lane leaves the plain map.
            if (this.countryId > 0) {
                Lane lane = this.gameMap.getLane(this.countryId);
                if (lane != null) {
                    this.mapView.setStatusMap(1, false);
                    this.mapView.setCountrySelection(lane.getInfo().getCode(), 1, false, true, false);
                }
            }
            // This runs only after the view exists, since onItemSelected reads the view's offsets,
            // scale and pan.
            if (this.cityId > 0)
                this.onItemSelected(this.cityId);
        } catch (Exception ex) {
        }

        // Still null if anything threw before the MapView was built.
        return this.mapView;
    }

    /**
     * The map name followed by the turn shown, for example "Asia (Turn 3)".
     */
    private String buildTitle() {
        // Reads the resources, so the fragment must be attached; onButton calls it again whenever
        // turnShown changes.
        return this.mapName + " (" + this.getResources().getString(StringIds.TEXT_PROGRESS) + " " + this.turnShown + ")";
    }

    /**
     * Selects the region with the given id (a city id is its region's id) and centres the map on
     * it.
     */
    public void onItemSelected(long id) {

        try {
            this.modeType = MapView.MODE_SELECT;
            // The view's own offset, scale and pan are passed back, so only the selected region
            // changes. modeType goes back to select here, but the view gets it only at the next
            // applyModeParams.
            this.mapView.restoreView(this.mapView.offsetX, this.mapView.offsetY, this.mapView.getScale(), this.mapView.panX, this.mapView.panY, id, false);
            this.mapView.refreshOverlay(false);
        } catch (Exception ex) {
        }
    }

    /**
     * 1 while a tutorial runs, else 0.
     */
    public int getTutorialStatus() {
        // Also 0 when the view has not been built yet.
        if (this.mapView != null && !this.mapView.getActualTutorial().isInactive())
            return 1;
        return 0;
    }

    /**
     * Starts the tutorial with the given TutorialType id.
     */
    public void setTutorialTaskToShow(int tutorialTypeId) {

        try {
            this.mapView.startTutorial(tutorialTypeId);
            // Rebuilds the overlay buttons once the tutorial has started, as refresh does when
            // rebuildPanel is true.
            this.mapView.refreshOverlay(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Redraws the map; resetSelection clears the region marks first, rebuildPanel makes the
     * overlay buttons again.
     */
    public void refresh(boolean resetSelection, boolean rebuildPanel) {

        try {
            if (resetSelection)
                this.mapView.resetSelection(0, 0);
            this.mapView.refreshOverlay(rebuildPanel);
        } catch (Exception ex) {
        }
    }

    /**
     * The lane code of the owner of the selected region, or "" with no selection.
     */
    private String selectedOwnerCode() {
        // The selected polygon id is used as a region id. A region without a unit, or whose owner
        // has no lane, also gives "".
        CityUnit unit = this.gameMap.getCityUnit(this.mapView.getSelectedPolygon());
        if (unit == null)
            return "";
        Lane lane = this.gameMap.getLane(unit.getOwnerId());
        return lane != null ? lane.getInfo().getCode() : "";
    }

    private void applyModeParams() {
        // Keeps the view's current status map and configure type, so changing the mode, turn or
        // values flag never leaves the status map or changes its level.
        this.mapView.setModeParams(this.modeType, MapView.SELECT_TYPE_B, this.turnShown, this.mapView.getStatusMap(), true, this.showValues, this.mapView.getConfigureMapSetType());
    }

    /**
     * Answers a button of the overlay.
     */
    private void onButton(int id) {
        if (id == MapButton.ID_MAP) {
            // The map button shows "Values" in the values view, where it turns to the log layer;
            // otherwise it switches between the map and the status map.
            if (this.showValues == 1)
                this.mapView.setMapLayer(MapButton.LAYER_LOG, true);
            else
                this.mapView.setStatusMap(this.mapView.getStatusMap() == 1 ? 0 : 1, true);
        } else if (id == MapButton.ID_STATUS) {
            // On the status map: all countries, or the selected one.
            if (this.mapView.getStatusMap() == 1) {
                // A toggle: with a country selected the result is status 0 with no code, and with
                // none it is status 1. The code is the view's own code if it has one, else the
                // owner of the selected region. For example, with nothing selected and a region
                // held by L_VN tapped, L_VN is selected.
                int status = this.mapView.getPolygonSelectedStatusMap() == 0 ? 1 : 0;
                String code = this.mapView.getPolygonCountryCodeSetMap();
                if (status == 1 && code.equals(""))
                    code = this.selectedOwnerCode();
                this.mapView.setCountrySelection(status == 1 ? code : "", status, false, true, false);
                this.mapView.refreshOverlay(true);
            }
        } else if (id == MapButton.ID_LEVEL) {
            // Cycles the configure type 0, 1, 2 and back to 0; off the status map the button does
            // nothing.
            if (this.mapView.getStatusMap() == 1)
                this.mapView.setConfigureFlag((this.mapView.getConfigureMapSetType() + 1) % 3, true);
        } else if (id == MapButton.ID_SET) {
            // The owner of the selected region becomes the selected country of the status map.
            String code = this.selectedOwnerCode();
            if (!code.equals("")) {
                // Switches to the status map first, so the selection shows even when the button is
                // tapped on the plain map.
                this.mapView.setStatusMap(1, false);
                this.mapView.setCountrySelection(code, 1, false, true, false);
                this.mapView.refreshOverlay(true);
            }
        } else if (id == MapButton.ID_VALUES) {
            // The flag and the layer change together: showValues 1 with the values layer here, and
            // 0 with the default layer in the next branch. The map button reads this flag to
            // choose its action.
            this.showValues = 1;
            this.applyModeParams();
            this.mapView.setMapLayer(MapButton.LAYER_VALUES, false);
            this.mapView.refreshOverlay(true);
        } else if (id == MapButton.ID_VALUES_NEXT) {
            this.showValues = 0;
            this.applyModeParams();
            this.mapView.setMapLayer(MapButton.LAYER_DEFAULT, false);
            this.mapView.refreshOverlay(true);
        } else if (id == MapButton.ID_MODE_SELECT) {
            this.modeType = MapView.MODE_SELECT;
            this.applyModeParams();
        } else if (id == MapButton.ID_MODE_CONQUER) {
            this.modeType = MapView.MODE_CONQUER;
            this.applyModeParams();
        } else if (id == MapButton.ID_PREVIOUS || id == MapButton.ID_NEXT) {
            // The turn shown stays between 0 and the game's turn.
            int turn = this.turnShown + (id == MapButton.ID_NEXT ? 1 : -1);
            // At turnShown 0, previous gives -1 and is ignored; at the game's turn of 5, next
            // gives 6 and is ignored.
            if (turn >= 0 && turn <= this.gameMap.getTurn()) {
                this.turnShown = turn;
                // mapTitle is a static field of MapView, so the new title is set on the class, not
                // only on this view.
                MapView.mapTitle = this.buildTitle();
                this.applyModeParams();
            }
        } else if (id == MapButton.ID_MAP_MODE) {
            // Any level below bars jumps to bars; bars or above goes back to the default level.
            this.mapView.setModeMapShow(this.mapView.getModeMapShow() < MapButton.MAP_LEVEL_BARS ? MapButton.MAP_LEVEL_BARS : MapButton.MAP_LEVEL_DEFAULT, true);
        } else if (id == MapButton.ID_FLAG_MODE) {
            // Steps through the flag levels from 0 up to FLAG_LEVEL_LABELS, then wraps back to 0.
            this.mapView.setModeFlagShow((this.mapView.getModeFlagShow() + 1) % (MapButton.FLAG_LEVEL_LABELS + 1), true);
        }
    }

    /**
     * Taps and zoom steps of the map view.
     */
    class MapClickListener implements ItemClickListener {

        @Override
        public void onItemClick(View v, int id, boolean zoom, boolean click, float zoomFactor, int statusMap, long polygonId, int polygonStatus, String regionCode, String countryCode, int showValues, int configureFlag) {

            try {
                // Pinch steps: 1 zooms in, 2 zooms out.
                if (zoom) {
                    // Zoom steps never reach onButton or the tutorial.
                    mapView.zoomBy(id == 1, true, zoomFactor);
                    return;
                }
                // The first centring (1000000) and the map leaving the view (1000001) need no
                // answer.
                if (!click)
                    return;

                // The tutorial state is read before onButton runs, so the advance check compares
                // against the step that was active when the tap happened.
                Tutorial tutorial = mapView.getActualTutorial();
                boolean running = !tutorial.isInactive();
                int activeButton = tutorial.getActiveButton();

                // An id of 0 is a tap on the map rather than on a button, and the tutorial's
                // continue button has no map action of its own, so neither goes to onButton.
                if (id != 0 && id != MapButton.ID_TUTORIAL_NEXT)
                    onButton(id);

                // A running tutorial moves on with its continue button, with the button of the
                // current step, or with a tap on a province in a province step. Passing the last
                // step ends it and gives the buttons back.
                if (running) {
                    boolean advance = id == MapButton.ID_TUTORIAL_NEXT || (id != 0 && id == activeButton)
                            || (id == 0 && activeButton == MapButton.ID_PROVINCE && polygonId > 0);
                    if (advance) {
                        // next() returns false once the last step has been passed.
                        if (tutorial.next())
                            mapView.refreshOverlay(false);
                        else
                            mapView.resetTutorial(true);
                    }
                }
            } catch (Exception ex) {
            }
        }

    }

}
