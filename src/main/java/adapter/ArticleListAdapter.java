/*
 * Binds a list of Article objects to rows inflated from a layout resource, showing each article's
 * date, title and time. getView takes the RowHolder stored in a recycled row's tag to reach its
 * text views, or inflates a new row and tags it with a fresh holder. It then fills the three views
 * and tags each with the row's position. Any exception during binding is printed, and whatever
 * view was at hand is returned.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.Article;

import eu.valriza.game.asiamap.ViewIds;

import util.DateFormats;
import util.ImageUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ArticleListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList items;
    public boolean enabled = false;
    private int layoutId;
    private LayoutInflater inflater;
    private Drawable placeholder = null;
    private ThreadPoolExecutor executor;

    public ArticleListAdapter(Context context, int layoutId, ArrayList items) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // v starts as the recycled view and is replaced only when the else branch inflates a new
        // row; whichever it holds at the end is returned.
        View v = convertView;
        try {

            RowHolder holder = null;
            if (convertView != null) {
                // The tag is cast to RowHolder without a type check, so a recycled row tagged with
                // anything else throws and ends in the catch below.
                holder = (RowHolder) convertView.getTag();
            }

            Article article = (Article) items.get(position);

            TextView dateView;
            TextView titleView;
            TextView timeView;

            // The old row is reused only when it was created for a different article
            if (holder != null && article.getId() != holder.article.getId()) {

                dateView = holder.dateView;
                titleView = holder.titleView;
                timeView = holder.timeView;

            } else {

                v = inflater.inflate(layoutId, null);

                dateView = v.findViewById(ViewIds.article_date);
                titleView = v.findViewById(ViewIds.article_title);
                timeView = v.findViewById(ViewIds.article_time);
                // The holder records the article the row was built for, and the reuse test
                // compares against it on the next call with this row.
                v.setTag(new RowHolder(dateView, titleView, timeView, article));
            }

            if (article != null) {
                dateView.setText(ImageUtils.formatDate(article.getDate()));
                dateView.setTag(position);

                titleView.setText(article.getTitle());
                titleView.setTag(position);

                // The time is formatted to minute precision by the given pattern.
                timeView.setText(DateFormats.format(article.getTime(), "yyyy-MM-dd HH:mm"));
                timeView.setTag(position);

            }

        } catch (Exception ex) {
            // A failure anywhere above is only printed; the caller still gets v, which may be the
            // recycled view or a partly filled new row.
            ex.printStackTrace();
        }

        return v;
    }

    public class RowHolder {
        public TextView dateView;
        public TextView titleView;
        public TextView timeView;
        public Article article;

        private RowHolder(TextView dateView, TextView titleView, TextView timeView, Article article) {
            this.dateView = dateView;
            this.titleView = titleView;
            this.timeView = timeView;
            this.article = article;
        }
    }

}
