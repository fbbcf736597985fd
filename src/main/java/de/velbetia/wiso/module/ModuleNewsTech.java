/*
 * Keeps one RSS feed for the module and presents it in two places: a summary card built from the
 * newest entry, and a list screen whose rows open a detail page. A download begins when the module
 * is constructed and again on a refresh tap. Its result replaces the feed on the main looper and
 * refreshes whichever of preview and list already exist. Views never copy entries; they read the
 * shared feed field, and the detail page reads the entry last tapped in the list. Images come from
 * storage as files, are decoded in the download callback, and are posted to the target ImageView.
 */
package de.velbetia.wiso.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.velbetia.wiso.Config;
import de.velbetia.wiso.R;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.RSSParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ModuleNewsTech extends ContentModule {

    /**
     * True while a download is outstanding. It is volatile because the main-thread runnable or the
     * callback clears it while updateFeed sets it under the object lock.
     */
    private volatile boolean updatingFeed = false;
    /**
     * Null until a download first succeeds; the preview then falls back to placeholders and the
     * adapter reports no rows.
     */
    private RSSParser.RSSFeed feed = null;
    /**
     * Created on the first getFragment call, so the download callback skips the list refresh until
     * then.
     */
    private FragmentNews fragment = null;

    public ModuleNewsTech() {
        title = app.getResources().getString(R.string.module_title_news) + " Tech";
        // The constructor triggers the initial download with forceRefresh true.
        updateFeed(true);

        // Of the six inherited faculty slots, only slot 5 gets 1; slots 0 to 4 are set to 0.
        faculty[0] = 0;
        faculty[1] = 0;
        faculty[2] = 0;
        faculty[3] = 0;
        faculty[4] = 0;
        faculty[5] = 1;
    }

    /**
     * Because the method is synchronized, only one caller can see the flag false and set it. A
     * later call returns immediately until the callback clears the flag again.
     */
    private synchronized void updateFeed(boolean forceRefresh) {
        if (updatingFeed) return;
        updatingFeed = true;
        storage.getRSSFeedAsync("http://blogs.university.example/techfak/feed/", new AsyncHandler() {
            @Override
            protected void doFinally(Object result, Object reason) {
                // If the result is null, the failure reason is checked as well. A feed in either
                // is used, and any other value keeps the old feed and just releases the flag.
                if (result == null) result = reason;
                if (!(result instanceof RSSParser.RSSFeed)) {
                    updatingFeed = false;
                    return;
                }
                final RSSParser.RSSFeed newFeed = (RSSParser.RSSFeed)result;
                // The swap and the refreshes are posted to the main looper, so feed changes and
                // view updates happen on the UI thread.
                new Handler(app.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        feed = newFeed;
                        if (preview != null) updatePreview(app.shouldAnimate());
                        if (fragment != null) fragment.update(app.shouldAnimate());
                        // Released last, so another refresh cannot overlap the swap that is still
                        // being applied.
                        updatingFeed = false;
                    }
                });
            }
        }, Config.DEFAULT_TIMEOUT, forceRefresh);
    }

    /**
     * Returns null for a null item. A fresh row is inflated when none is offered; a reused row
     * first has its image reset to the placeholder.
     */
    private View createListItem(RSSParser.RSSItem item, View v, ViewGroup parent) {
        if (item == null) return null;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.listitem_rss, parent, false);
        } else {
            ((ImageView)v.findViewById(R.id.rssitem_image)).setImageResource(R.drawable.placeholder_rssitem_image);
        }
        ((TextView)v.findViewById(R.id.rssitem_title)).setText(item.title);
        ((TextView)v.findViewById(R.id.rssitem_description)).setText(item.description);
        ((TextView)v.findViewById(R.id.rssitem_datetime)).setText(
                new SimpleDateFormat("E, d MMM yyyy, HH:mm", Locale.getDefault())
                .format(item.date));

        final ImageView image = v.findViewById(R.id.rssitem_image);
        // The tag records the URL this row now expects. The download callback compares against it
        // before setting a bitmap.
        image.setTag(item.image);
        if (item.image != null)
            storage.getFileAsync(item.image, new AsyncHandler() {
                private void handle(Object result) {
                    Bitmap decoded = null;
                    // A cast or decode failure is caught and leaves bitmap null, so nothing is
                    // drawn.
                    try {decoded = BitmapFactory.decodeFile(((File) result).getAbsolutePath());} catch (Exception e) {}
                    final Bitmap bitmap = decoded;
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            // This drops stale downloads: if the row was rebound to a new entry
                            // while the old image loaded, the tag holds the new URL and the old
                            // bitmap is ignored.
                            if (bitmap != null && item.image.equals(image.getTag())) {
                                image.setImageBitmap(bitmap);
                                if (app.shouldAnimate()) {
                                    // The 300 ms fade from alpha 0 to 1 keeps its end state
                                    // because fillAfter is set.
                                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                                    animation.setDuration(300);
                                    animation.setFillAfter(true);
                                    image.startAnimation(animation);
                                }
                            }
                        }
                    });
                }

                // Both completion paths decode the value they receive, so a file handed over as an
                // abort reason is still shown.
                @Override
                public void doRun(Object result) {handle(result);}

                @Override
                public void doAbort(Object reason) {handle(reason);}
            }, Config.DEFAULT_TIMEOUT, true);
        return v;
    }

    /**
     * Uses only entry 0 of the feed. When there is no feed, or the entry lacks a date or title,
     * the body gets the placeholder, the texts are cleared and the alternate icon is made visible.
     */
    @Override
    protected View createPreview(ViewGroup parent) {
        RSSParser.RSSItem item = (feed != null) ? feed.getItem(0) : null;
        String urlImage   = (item != null) ? item.image : null;
        String itemTitle  = (item != null) ? item.title : null;
        Date date         = (item != null) ? item.date : null;
        LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view         = inflater.inflate(R.layout.template_preview_full, parent, false);
        final ImageView imageBody = view.findViewById(R.id.imageBody);
        final ImageView imageAlt = view.findViewById(R.id.imageAlt);
        ImageView iconTitle       = view.findViewById(R.id.iconTitle);
        TextView textTitle        = view.findViewById(R.id.textTitle);
        TextView textTitle2       = view.findViewById(R.id.textTitle2);
        TextView textBody         = view.findViewById(R.id.textBody);

        textTitle.setText(title);
        iconTitle.setImageResource(R.drawable.icon_nachrichten);
        if (date == null || itemTitle == null) {
            imageBody.setImageResource(R.drawable.placeholder_rssitem_image);
            textTitle2.setText("");
            textBody.setText("");
            imageAlt.setVisibility(View.VISIBLE);
            imageAlt.setImageResource(R.drawable.icon_nachrichten);
        } else {
            // The date line is the localized weekday, day, month, year and hour:minute pattern,
            // followed by " Uhr".
            textTitle2.setText(new SimpleDateFormat("E, d MMM yyyy, HH:mm", Locale.getDefault()).format(date) + " Uhr");
            textBody.setText(itemTitle);
            // A null or whitespace-only URL shows the news icon instead of starting a download.
            if (urlImage != null && urlImage.trim().length() > 0)
                storage.getFileAsync(urlImage, new AsyncHandler() {
                    @Override
                    protected void doFinally(Object result, Object reason) {
                        // Falls back to the reason when there is no result. Without a tag check,
                        // whatever decodes is set on this card's body image.
                        if (result == null) result = reason;
                        Bitmap decoded = null;
                        try {decoded = BitmapFactory.decodeFile(((File)result).getAbsolutePath());} catch (Exception e) {}
                        final Bitmap bitmap = decoded;
                        imageBody.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) imageBody.setImageBitmap(bitmap);
                            }
                        });
                    }
                }, Config.DEFAULT_TIMEOUT, true);
            else
                imageBody.setImageResource(R.drawable.icon_nachrichten);
        }
        return view;
    }

    @Override
    public Fragment getFragment() {
        // Lazily created once and reused, which keeps the reference that updateFeed refreshes.
        if (fragment == null) fragment = new FragmentNews();
        return fragment;
    }

    @Override
    protected String moduleId() {
        return "news";
    }

    /**
     * The list screen. It holds the ListView, the last tapped entry and its detail fragment.
     */
    private class FragmentNews extends Fragment {
        private ListView list;
        private RSSParser.RSSItem selected;
        private FragmentNewsArticle fragmentNewsArticle;

        public FragmentNews() {
            title = app.getResources().getString(R.string.fragment_title_news);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
            super.onCreateView(inflater, container, savedInstance);
            // Recreating the view clears the selection and replaces the detail fragment.
            selected = null;
            fragmentNewsArticle = new FragmentNewsArticle();
            View view = inflater.inflate(R.layout.fragment_news, container, false);
            list = view.findViewById(R.id.news_list);
            list.setAdapter(new AdapterRSS());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The selection is stored first. update then fills an already inflated article
                    // view or returns early, and the article's onCreateView fills a new one.
                    selected = feed.getItem(position);
                    fragmentNewsArticle.update();
                    presentFragment(fragmentNewsArticle);
                }
            });
            setHasOptionsMenu(true);
            return view;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_fragment_news, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.action_refresh) {
                // The refresh action requests a download with forceRefresh false; a download
                // already in progress makes this a no-op.
                updateFeed(false);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Returns while the list view is not created yet. Otherwise the adapter is told to
         * re-query getCount and getView against the current feed.
         */
        private void update(boolean animated) {
            if (list == null) return;
            list.invalidate();
            ((AdapterRSS)list.getAdapter()).notifyDataSetChanged();
        }

        /**
         * Shows one entry, taken from the outer fragment's selected field.
         */
        private class FragmentNewsArticle extends Fragment {
            View viewArticle;

            public FragmentNewsArticle() {
                title = app.getResources().getString(R.string.fragment_title_news);
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
                super.onCreateView(inflater, container, savedInstance);
                viewArticle = inflater.inflate(R.layout.fragment_newsarticle, container, false);
                update();
                return viewArticle;
            }

            private void update() {
                // Both callers can reach this before the other condition holds; the call made once
                // both the selection and the view exist fills the page.
                if (selected == null || viewArticle == null) return;
                ((TextView)viewArticle.findViewById(R.id.rssitem_title)).setText(selected.title);
                ((TextView)viewArticle.findViewById(R.id.rssitem_description)).setText(selected.description);
                ((TextView)viewArticle.findViewById(R.id.rssitem_datetime)).setText(
                        new SimpleDateFormat("E, d MMM yyyy, HH:mm", Locale.getDefault())
                                .format(selected.date));
                final ImageView image = viewArticle.findViewById(R.id.rssitem_image);
                // Fetches the selected entry's image and fades it into the article's ImageView
                // after decoding.
                ModuleNewsTech.this.storage.getFileAsync(selected.image, new AsyncHandler() {
                    @Override
                    protected void doFinally(Object result, Object reason) {
                        if (result == null) result = reason;
                        Bitmap decoded = null;
                        try {decoded = BitmapFactory.decodeFile(((File) result).getAbsolutePath());} catch (Exception e) {}
                        final Bitmap bitmap = decoded;
                        image.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    image.setImageBitmap(bitmap);
                                    if (app.shouldAnimate()) {
                                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                                        animation.setDuration(300);
                                        animation.setFillAfter(true);
                                        image.startAnimation(animation);
                                    }
                                }
                            }
                        });
                    }
                }, Config.DEFAULT_TIMEOUT, true);
            }
        } // end class FragmentNewsArticle

    } // end class FragmentNews

    /**
     * The ArrayAdapter's own item list is never filled. Row count and row views come straight from
     * the module's feed field.
     */
    private class AdapterRSS extends ArrayAdapter<RSSParser.RSSItem> {

        public AdapterRSS() {
            super(context(), R.layout.listitem_rss);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // Delegates row building to createListItem, passing the recycled view through.
            if (feed != null) v = createListItem(feed.getItem(position), convertView, parent);
            return v;
        }

        @Override
        public int getCount() {
            // Reports zero rows until a feed has been received.
            return (feed != null) ? feed.getCount() : 0;
        }
    } // end class AdapterRSS

} // end class ModuleNewsTech
