/*
 * Edit screen for one saved map. loadItems fetches the Article by id and leaves it null for a new
 * map or a failed lookup. bindViews finds the views and wires the save button, and initViews fills
 * them from the Article. saveMap checks the name, reloads the entity, then either inserts a new
 * map or renames the stored one. It reports back through notifyAction after hiding the keyboard,
 * and articleId is the state these steps share and that an insert updates.
 */
package eu.valriza.game.asiamap;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import model.Article;

import util.BitmapLoader;
import util.DateFormats;
import util.ImageUtils;

/**
 * Shows one map (an Article) and saves an edit of its name. Id 0 stands for a new map, which is
 * inserted on save. After a save it sends 14, and MainActivity goes back to the maps list.
 */
public class MapDetailsFragment extends BaseFragment {
    // kept as MainActivity passes it; the fields always come from the stored map
    private boolean backStackDefined = false;
    // map entity id, 0 for a new map
    private long articleId = 0;
    // map entity, null for a new map
    private Article article = null;

    private TextView titleText = null;
    private EditText nameEdit = null;
    private TextView infoText = null;
    private Button saveButton = null;

    public MapDetailsFragment() {}

    /**
     * Map details constructor
     * @param handler           handler receiving the result messages
     * @param backStackDefined  back stack flag of MainActivity
     * @param articleId         map entity id, 0 for a new map
     */
    public MapDetailsFragment(Handler handler, boolean backStackDefined, long articleId) {
        super(null, LayoutIds.fragment_map_details, handler);
        this.backStackDefined = backStackDefined;
        this.articleId = articleId;
    }

    /**
     * Restore the map entity; id 0 or a failed lookup leaves it null, which means a new map.
     */
    @Override
    protected void loadItems() {
        try {
            // Reset first so an entity from an earlier load never survives when the id is 0 or the
            // lookup throws.
            article = null;
            if (articleId > 0)
                article = dataContext.getDbHelper().getArticle(articleId);
        } catch (Exception e) {}
    }

    /**
     * Views initialization
     */
    @Override
    protected void bindViews(View view, Bundle savedInstanceState) {
        titleText = (TextView) view.findViewById(ViewIds.map_details_title_text);
        nameEdit = (EditText) view.findViewById(ViewIds.map_details_name_edit);
        infoText = (TextView) view.findViewById(ViewIds.map_details_info_text);
        saveButton = (Button) view.findViewById(ViewIds.map_details_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMap();
            }
        });
    }

    /**
     * Fill the views from the map entity, or leave them empty for a new map
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        try {
            if (article == null) {
                titleText.setText(getResources().getString(StringIds.mapNewTitle));
                nameEdit.setText("");
                infoText.setText("");
            } else {
                titleText.setText(getResources().getString(StringIds.mapDetailsTitle) + " '" + article.getName() + "'");
                nameEdit.setText(article.getName());
                // date and time as the maps list shows them, then the turn reached
                infoText.setText(ImageUtils.formatDate(article.getDate()) + " "
                        + DateFormats.format(article.getTime(), "yyyy-MM-dd HH:mm") + "\n"
                        + getResources().getString(StringIds.turnLabel) + " " + article.getTurn());
            }
        } catch (Exception e) {}
    }

    /**
     * Save the map in the data base. An empty name is refused with a message and nothing is
     * written.
     * @return                   map db id, -1 when the name is refused, 0 when saving failed
     */
    public long saveMap() {
        // -1 is kept only on the refusal path; it becomes 0 before the database work, so a thrown
        // exception returns 0.
        long msgId = -1;
        String name = nameEdit.getText().toString();
        // Only the exact empty string is refused; a name made of spaces passes.
        if (name.equals("")) {
            ImageUtils.showAlert(context,
                    getResources().getString(StringIds.alertTitle),
                    getResources().getString(StringIds.requiredError) + ". "
                    + getResources().getString(StringIds.nameLabel));
            return msgId;
        }
        try {
            msgId = 0;
            // Reload so the branch below depends on what is stored for articleId now, not on what
            // was loaded when the screen opened.
            loadItems();
            if (article == null) {
                // A new game map (type 0), inserted after the last map the way MainActivity
                // creates one when no map exists.
                msgId = BitmapLoader.createRegion(dataContext, name);
                // Keeping the new id makes a second tap on save take the update branch: with
                // articleId 7, loadItems finds the map and renames it instead of inserting another
                // one.
                if (msgId > 0) articleId = msgId;
            } else {
                article.setName(name);
                // Here the result is whatever updateArticle returns.
                msgId = dataContext.getDbHelper().updateArticle(article);
            }
            // back to the maps list
            sendMessage(14, null);
        } catch (Exception e) {}
        // Message 14 goes out unless a step above throws, whatever value createRegion or
        // updateArticle returned.
        return msgId;
    }

    /**
     * Every message this screen sends passes through here, so the keyboard opened by nameEdit is
     * hidden each time.
     */
    public void sendMessage(int m, Object o) {
        // hide keyboard
        ImageUtils.hideKeyboard(context);
        notifyAction(m, o);
    }

}
