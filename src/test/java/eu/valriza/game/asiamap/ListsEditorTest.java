/*
 * Drives the country editor: creating a country with a picked image, storing it through the tech
 * step, saving new colours for a user-made and a built-in country, and each refusal of validation.
 * The image pick is answered by stopping the activity and delivering a result whose content URI
 * serves PNG bytes registered on the shadow content resolver. The activity is then restarted and
 * resumed. Colours are picked from the grid inside the latest dialog, which findGrid locates by a
 * depth-first search of its views.
 */
package eu.valriza.game.asiamap;

import static eu.valriza.game.asiamap.ListsDriver.centre;
import static eu.valriza.game.asiamap.ListsDriver.open;
import static eu.valriza.game.asiamap.ListsDriver.pickFromContextMenu;
import static eu.valriza.game.asiamap.ListsDriver.refusal;
import static eu.valriza.game.asiamap.ListsDriver.shown;
import static eu.valriza.game.asiamap.ListsDriver.tap;
import static eu.valriza.game.asiamap.ListsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import model.Country;
import util.BitmapLoader;

/**
 * The country editor (screen 2), and its validation rules (MapEditFragment.validate and
 * checkDuplicates).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsEditorTest {

    @Test
    public void createsACountryWithAPickedImageAndSavesIt() throws Exception {
        // The controller is kept because delivering the image result needs pause, stop, restart
        // and resume.
        ActivityController<? extends Activity> controller = ListsDriver.start();
        MainActivity main = (MainActivity) controller.get();
        TMApplication app = (TMApplication) main.getApplication();
        tap(open(main, ViewIds.NAV_COUNTRIES, ItemListFragment.class), ViewIds.ADD_BUTTON);
        View editor = shown(main, MapEditFragment.class);
        ((EditText) editor.findViewById(ViewIds.nameEdit)).setText("Laos");
        ((EditText) editor.findViewById(ViewIds.codeEdit)).setText("LA");
        // Colour index 4 of the picker grid; the country later reads back with #D32F2F.
        pickColour(editor, 4);

        // tech type "Picture"; the preview asks for an image (25), and the picked one comes back
        ((Spinner) editor.findViewById(ViewIds.techSpinner)).setSelection(8);
        AppDriver.idleFor(300);
        tap(editor, ViewIds.imagePreview);
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result arrives while the activity is stopped and is handled on restart; the editor
        // must keep the typed name through this.
        controller.pause().stop();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(servedPng(main, Color.GREEN)));
        controller.restart().resume();
        AppDriver.idleFor(300);
        editor = shown(main, MapEditFragment.class);
        assertEquals("Laos", text(editor, ViewIds.nameEdit));
        // The preview shows the served PNG, so its centre pixel is green.
        assertEquals(Color.GREEN, centre((ImageView) editor.findViewById(ViewIds.imagePreview)));

        // the tech step stores the country and opens its own map (19, screen 31)
        tap(editor, ViewIds.addTechButton);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.currentFragment(main) instanceof GameFragment, 10000));
        // The tech step stored the country with the typed code, the picked colour and the current
        // game's id as its parent.
        Country laos = BitmapLoader.findCountryByName(app, "Laos");
        assertEquals("LA", laos.getCode());
        assertEquals("#D32F2F", laos.getColor());
        assertEquals(laos.getParentId(), app.getCacheManager().getGame().getId());

        // back in the editor a new colour is saved (24), and the list shows the country and its image
        main.onBackPressed();
        AppDriver.idleFor(300);
        // Colour index 9 is stored as #1976D2 once saved.
        pickColour(shown(main, MapEditFragment.class), 9);
        tap(shown(main, MapEditFragment.class), ViewIds.saveButton);
        assertEquals("#1976D2", BitmapLoader.findCountryById(app, laos.getId()).getColor());
        ListView list = shown(main, ItemListFragment.class).findViewById(ViewIds.ITEM_LIST);
        // Laos is the last adapter item; its flag must show the picked green image once the row is
        // laid out.
        int last = list.getAdapter().getCount() - 1;
        assertEquals("Laos", ((Country) list.getAdapter().getItem(last)).getName());
        list.setSelection(last);
        AppDriver.idleFor(100);
        ImageView flag = list.getChildAt(last - list.getFirstVisiblePosition()).findViewById(ViewIds.item_icon);
        assertTrue(AppDriver.idleUntil(() -> centre(flag) == Color.GREEN, 5000));

        // a built-in country saved with a new colour keeps its code, the key of its provinces
        pickFromContextMenu(list, 1, "Edit");
        pickColour(shown(main, MapEditFragment.class), 9);
        tap(shown(main, MapEditFragment.class), ViewIds.saveButton);
        Country vietnam = BitmapLoader.findCountryByName(app, "Vietnam");
        assertEquals("#1976D2", vietnam.getColor());
        assertEquals("L_VN", vietnam.getCode());
    }

    @Test
    public void refusesAnEmptyNameABadCodeAMissingImageOrTechAndDuplicates() throws Exception {
        MainActivity main = (MainActivity) ListsDriver.start().get();
        TMApplication app = (TMApplication) main.getApplication();
        // Laos with the code LA exists before the editor opens, so the code check below has
        // something to clash with.
        app.getDbHelper().saveCountry(new Country(0, "L_09", 3, "", 1, 0, "Laos", "", "#112233", "LA", "", "",
                0, null, "", "", "", null, null, "", "", 0, 0));
        tap(open(main, ViewIds.NAV_COUNTRIES, ItemListFragment.class), ViewIds.ADD_BUTTON);
        View editor = shown(main, MapEditFragment.class);
        EditText name = editor.findViewById(ViewIds.nameEdit);
        EditText code = editor.findViewById(ViewIds.codeEdit);

        // Each refusal names the first field still failing, so every step fixes one field and then
        // expects the next one.
        assertEquals("Required. Name", refusal(editor, ViewIds.saveButton));
        name.setText("Cambodia");
        assertEquals("Required. Code", refusal(editor, ViewIds.saveButton));
        code.setText("K");
        // A one-letter code is refused as invalid.
        assertEquals("Invalid value K. Code", refusal(editor, ViewIds.saveButton));
        code.setText("KHMR");
        // The code field keeps at most three characters: KHMR is cut to KHM.
        assertEquals("KHM", code.getText().toString());
        assertEquals("Required. Image", refusal(editor, ViewIds.saveButton));
        ((Spinner) editor.findViewById(ViewIds.techSpinner)).setSelection(2);
        AppDriver.idleFor(300);
        // a new country needs its tech first; the tech step itself does not
        assertEquals("Required. Technology", refusal(editor, ViewIds.saveButton));
        name.setText("Thailand");
        // Duplicates are checked on the tech step, and the name Thailand clashes.
        assertEquals("Already exists. This name is already used:", refusal(editor, ViewIds.addTechButton));
        name.setText("thailand");
        code.setText("la");
        // With the name "thailand" and the code "la" the refusal names the code, which matches
        // Laos's LA regardless of case.
        assertEquals("Already exists. This code is already used:", refusal(editor, ViewIds.addTechButton));
        // No refusal stored anything: the count is still the four built-in countries plus Laos.
        assertEquals(5, BitmapLoader.loadCountries(app).size());
        // shown asserts that the editor is still the current screen.
        shown(main, MapEditFragment.class);
    }

    /**
     * Opens the colour dialog from the preview and clicks the grid child at the index, which must
     * therefore be laid out.
     */
    private static void pickColour(View editor, int index) {
        tap(editor, ViewIds.colorPreview);
        GridView colours = findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        colours.performItemClick(colours.getChildAt(index), index, index);
        AppDriver.idleFor(300);
    }

    /**
     * Depth-first search of the view tree, returning the first GridView or null when there is
     * none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = findGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A one-colour PNG the test serves under a content URI, as a picker returns one. */
    private static Uri servedPng(Activity activity, int colour) {
        // The bitmap is compressed to PNG once, and the supplier returns a new stream over the
        // same bytes each time the URI is opened, so repeated reads all succeed.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test.images/picked.png");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }
}
