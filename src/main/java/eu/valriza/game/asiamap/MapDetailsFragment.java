package eu.valriza.game.asiamap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import model.Article;

import util.BitmapLoader;
import util.DateFormats;
import util.ImageUtils;

/**
 * Shows one map (an Article) and saves an edit of its name. Id 0 stands for a new map, which is
 * inserted on save. After a save it sends 14, and MainActivity goes back to the maps list.
 */
public class MapDetailsFragment extends Fragment {
    // attached activity
    private Activity activity = null;
    // reference to application global data
    private TMApplication app = null;
    // receives the result message
    private Handler resultHandler = null;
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
        this.resultHandler = handler;
        this.backStackDefined = backStackDefined;
        this.articleId = articleId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(LayoutIds.fragment_map_details, container, false);
        // app must be set before the map is read through it.
        app = (TMApplication) activity.getApplication();
        bindViews(view);
        loadArticle();
        updateViews();
        return view;
    }

    /**
     * Restore the map entity; id 0 or a failed lookup leaves it null, which means a new map.
     */
    protected void loadArticle() {
        try {
            article = null;
            if (articleId > 0)
                article = app.getDbHelper().getArticle(articleId);
        } catch (Exception e) {}
    }

    /**
     * Views initialization
     * @param view
     */
    protected void bindViews(View view) {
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
    protected void updateViews() {
        try {
            if (article == null) {
                titleText.setText(activity.getResources().getString(StringIds.mapNewTitle));
                nameEdit.setText("");
                infoText.setText("");
            } else {
                titleText.setText(activity.getResources().getString(StringIds.mapDetailsTitle) + " '" + article.getName() + "'");
                nameEdit.setText(article.getName());
                // date and time as the maps list shows them, then the turn reached
                infoText.setText(ImageUtils.formatDate(article.getDate()) + " "
                        + DateFormats.format(article.getTime(), "yyyy-MM-dd HH:mm") + "\n"
                        + activity.getResources().getString(StringIds.turnLabel) + " " + article.getTurn());
            }
        } catch (Exception e) {}
    }

    /**
     * Save the map in the data base. An empty name is refused with a message and nothing is
     * written.
     * @return                   map db id, -1 when the name is refused, 0 when saving failed
     */
    public long saveMap() {
        long msgId = -1;
        String name = nameEdit.getText().toString();
        if (name.equals("")) {
            ImageUtils.showAlert(activity,
                    activity.getResources().getString(StringIds.alertTitle),
                    activity.getResources().getString(StringIds.requiredError) + ". "
                    + activity.getResources().getString(StringIds.nameLabel));
            return msgId;
        }
        try {
            msgId = 0;
            loadArticle();
            if (article == null) {
                // A new game map (type 0), inserted after the last map the way MainActivity
                // creates one when no map exists.
                msgId = BitmapLoader.createRegion(app, name);
                if (msgId > 0) articleId = msgId;
            } else {
                article.setName(name);
                msgId = app.getDbHelper().updateArticle(article);
            }
            // back to the maps list
            sendMessage(14, null);
        } catch (Exception e) {}
        return msgId;
    }

    public void sendMessage(int m, Object o) {
        try {
            // hide keyboard
            ImageUtils.hideKeyboard(activity);
            Message msg = resultHandler.obtainMessage();
            msg.what = m;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = o;
            resultHandler.sendMessage(msg);
        } catch (Exception e) {}
    }

}
