/*
 * Provides a second news module that fetches one RSS feed as an RSSParser.RSSFeed and shows it as
 * a dashboard preview card, a list fragment and an article detail view. updateFeed runs one fetch
 * at a time behind updatingFeed and swaps feed on the main thread before refreshing the preview
 * and the list. The inner FragmentNews owns a ListView backed by AdapterRSS, which reads feed
 * directly through the outer instance. Tapping a row stores the item in selected and presents
 * FragmentNewsArticle, which renders that item. Images load through storage.getFileAsync and are
 * set on the UI thread through View.post.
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
import android.widget.LinearLayout;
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

public final class ModuleNewsEconomy extends ContentModule {
    /**
     * Set while a fetch is running; volatile because the background callback clears it on the
     * non-feed path while updateFeed reads it under the monitor.
     */
    private volatile boolean updatingFeed = false;

    /**
     * Latest parsed feed, null until the first fetch that yields an RSSFeed; it is replaced only
     * on the main thread.
     */
    private RSSParser.RSSFeed feed = null;

    /**
     * Created lazily by getFragment; the fetch callback refreshes it only once it exists.
     */
    private FragmentNews fragment = null;

    /**
     * Uses a fixed title, starts an immediate forced fetch, and marks faculty with 1 at index 2
     * and 0 at the other indices from 0 to 5.
     */
    public ModuleNewsEconomy() {
        super();
        title = "News aus dem Fachbereich";
        updateFeed(true);

        // Setze Fakultät aus News auf wiwi
        this.faculty[0] = 0;
        this.faculty[1] = 0;
        this.faculty[2] = 1;
        this.faculty[3] = 0;
        this.faculty[4] = 0;
        this.faculty[5] = 0;
    }

    /**
     * A thread safe method that starts a new thread for updating the feed if none is already running.
     */
    private synchronized void updateFeed(final boolean forceUpdate) {
        // A refresh requested while a fetch is running is ignored, not queued.
        if (!updatingFeed) {
            updatingFeed = true;
            storage.getRSSFeedAsync("http://blogs.example/wiwi/feed/", new AsyncHandler() {
                @Override
                protected void doFinally(Object run, Object abort) {
                    // Either result is accepted if it is an RSSFeed. Anything else, including
                    // null, only clears the flag, so a later call can try again.
                    Object result = run != null ? run : abort;
                    if (result instanceof RSSParser.RSSFeed) {
                        final RSSParser.RSSFeed newFeed = (RSSParser.RSSFeed) result;
                        // The feed swap, the preview and list refreshes, and finally the flag
                        // reset all run on the main thread, in that order.
                        Handler mainThreadHandler = new Handler(app.getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                feed = newFeed;
                                if (preview != null)
                                    updatePreview(app.shouldAnimate());
                                if (fragment != null)
                                    fragment.update(app.shouldAnimate());
                                updatingFeed = false;
                            }
                        });
                    } else
                        updatingFeed = false;
                }
            }, Config.DEFAULT_TIMEOUT, forceUpdate);
        }
    }

    /**
     * Fills one row from an RSSItem, reusing convertView when the list supplies one and resetting
     * its picture to the placeholder so a recycled row does not show the old image. Returns null
     * for a null item. The title uses color f3, and the date line is formatted as weekday, day,
     * short month, year and 24-hour time in the default locale.
     */
    private View createListItem(final RSSParser.RSSItem item, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (item != null) {
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.listitem_rss, parent, false);
            } else {
                ((ImageView)itemView.findViewById(R.id.rssitem_image)).setImageResource(R.drawable.placeholder_rssitem_image);
            }

            TextView title = itemView.findViewById(R.id.rssitem_title);
            title.setText(item.title);
            title.setTextColor(app.getResources().getColor(R.color.f3));

            ((TextView)itemView.findViewById(R.id.rssitem_description)).setText(item.description);
            ((TextView)itemView.findViewById(R.id.rssitem_datetime)).setText(new SimpleDateFormat("E, d MMM yyyy, HH:mm", Locale.getDefault()).format(item.date));
            final ImageView image = itemView.findViewById(R.id.rssitem_image);
            // The tag holds the wanted URL, so a bitmap that arrives after the row was reused for
            // another item is dropped.
            image.setTag(item.image);
            // Only non-null URLs are fetched; with a null URL the picture stays as inflated or as
            // the placeholder set above.
            if(item.image != null){

                storage.getFileAsync(item.image, new AsyncHandler() {
                    // Shared by both outcomes. A decode failure leaves bitmap null, and the posted
                    // runnable only sets a non-null bitmap whose URL still matches the row tag,
                    // fading it in over 300 ms when animations are enabled.
                    private void handle(Object result) {
                        Bitmap decoded = null;
                        try {
                            decoded = BitmapFactory.decodeFile(((File) result).getAbsolutePath());
                        } catch (Exception e) {}
                        final Bitmap bitmap = decoded;
                        image.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null && item.image.equals(image.getTag())) {
                                    image.setImageBitmap(bitmap);
                                    if (app.shouldAnimate()) {
                                        AlphaAnimation alpha = new AlphaAnimation(0, 1);
                                        alpha.setDuration(300L);
                                        alpha.setFillAfter(true);
                                        image.startAnimation(alpha);
                                    }
                                }
                            }
                        });
                    }

                    // Success and abort both go through handle, so a file delivered on abort is
                    // shown in the same way.
                    @Override
                    public void doRun(Object run) { handle(run); }

                    @Override
                    public void doAbort(Object abort) { handle(abort); }
                }, Config.DEFAULT_TIMEOUT, true);
            }
        } else {
            itemView = null;
        }
        return itemView;
    }

    /**
     * Builds the dashboard card from item 0 of feed and tints the background and body text with
     * color f3. With a dated, titled item it shows the date with the suffix Uhr and the title, and
     * loads the image when the URL is not blank. Otherwise it shows the placeholder image and the
     * module icon.
     */
    @Override
    protected View createPreview(ViewGroup container) {
        // When feed is null every value below is null, which sends the card to the fallback
        // branch.
        RSSParser.RSSItem item = feed != null ? feed.getItem(0) : null;
        String imgURL = item != null ? item.image : null;
        String itemTitle = item != null ? item.title : null;
        Date updateDate = item != null ? item.date : null;

        LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_full, container, false);
        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView imageAlt = preview.findViewById(R.id.imageAlt);
        ImageView iconTitle = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);
        TextView textTitle2 = preview.findViewById(R.id.textTitle2);
        TextView textBody = preview.findViewById(R.id.textBody);

        LinearLayout linearLayout = preview.findViewById(R.id.preview_full);
        ImageView cornerIcon = preview.findViewById(R.id.cornerIcon);
        cornerIcon.setImageResource(R.drawable.corner);

        textBody.setTextColor(app.getResources().getColor(R.color.f3));

        linearLayout.setBackgroundColor(app.getResources().getColor(R.color.f3));

        ImageView titleIcon = preview.findViewById(R.id.titleIcon);
        titleIcon.setImageResource(R.drawable.rss_small);
        textTitle.setText("News aus dem Fachbereich");
        iconTitle.setImageResource(R.drawable.wiwi_icon_nachrichten);
        if (updateDate != null && itemTitle != null) {
            textTitle2.setText(new SimpleDateFormat("E, d MMM yyyy, HH:mm", Locale.getDefault()).format(updateDate) + " Uhr");
            textBody.setText(itemTitle);

            // A URL of only whitespace shows the module icon instead of starting a download.
            if (imgURL != null && imgURL.trim().length() > 0) {
                storage.getFileAsync(imgURL, new AsyncHandler() {
                    @Override
                    protected void doFinally(Object run, Object abort) {
                        // Decode failures are ignored, leaving the inflated default image in
                        // place; only a non-null bitmap is applied.
                        Object result = run == null ? abort : run;
                        Bitmap decoded = null;
                        try {
                            decoded = BitmapFactory.decodeFile(((File) result).getAbsolutePath());
                        } catch (Exception e) {
                        }
                        final Bitmap bitmap = decoded;
                        imageBody.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    imageBody.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }, Config.DEFAULT_TIMEOUT, true);
            } else {
                imageBody.setImageResource(R.drawable.wiwi_icon_nachrichten);
            }
        } else {
            imageBody.setImageResource(R.drawable.placeholder_rssitem_image);
            textTitle2.setText("");
            textBody.setText("");
            imageAlt.setVisibility(View.VISIBLE);
            imageAlt.setImageResource(R.drawable.wiwi_icon_nachrichten);
        }
        return preview;
    }

    @Override
    public Fragment getFragment() {
        // Lazily creates the inner list fragment once and returns the same instance afterwards.
        if (fragment == null)
            fragment = new FragmentNews();
        return fragment;
    }

    @Override
    protected String moduleId() {
        // Same identifier that ModuleNews returns.
        return "news";
    }

    /**
     * List screen for this module. It holds the selected item that the nested article fragment
     * reads.
     */
    private class FragmentNews extends Fragment {
        private FragmentNewsArticle fragmentNewsArticle;
        private RSSParser.RSSItem selected = null;
        private ListView list;

        public FragmentNews() {
            super();
            title = "News aus dem Fachbereich";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // Each new view resets the selection and creates a fresh article fragment and adapter,
            // so no state carries over from an earlier view.
            selected = null;
            fragmentNewsArticle = new FragmentNewsArticle();
            View view = inflater.inflate(R.layout.fragment_news, container, false);
            list = view.findViewById(R.id.news_list);
            list.setAdapter(new AdapterRSS());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes feed directly, matching AdapterRSS.getView. The
                    // article is updated before it is presented, and its onCreateView calls update
                    // again once its view exists.
                    selected = feed.getItem(position);
                    fragmentNewsArticle.update();
                    presentFragment(fragmentNewsArticle);
                }
            });
            // Enables the options menu, so onCreateOptionsMenu adds the refresh action.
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
                // A manual refresh passes forceUpdate false, while the constructor's fetch passes
                // true.
                ModuleNewsEconomy.this.updateFeed(false);
                return true;
            } else
                return super.onOptionsItemSelected(item);
        }

        /**
         * Called from the fetch callback on the main thread and does nothing before the list
         * exists. notifyDataSetChanged makes the adapter re-query getCount and getView against the
         * new feed.
         */
        private void update(boolean animation) {
            if (list == null) return;
            list.invalidate();
            ((AdapterRSS)list.getAdapter()).notifyDataSetChanged();
        }

        /**
         * Detail screen showing the outer fragment's selected item.
         */
        private class FragmentNewsArticle extends Fragment {
            View view;

            public FragmentNewsArticle() {
                super();
                title = "News aus dem Fachbereich";
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
                super.onCreateView(inflater, container, savedInstanceState);
                view = inflater.inflate(R.layout.fragment_newsarticle, container, false);
                // Fills the view at once, because an earlier update call may have found view still
                // null.
                update();
                return view;
            }

            private void update() {
                // Needs both a selection and an inflated view. Otherwise it does nothing and
                // relies on the later call from onCreateView.
                if (selected != null && view != null) {
                    final TextView title = view.findViewById(R.id.rssitem_title);
                    title.setText(selected.title);
                    title.setTextColor(app.getResources().getColor(R.color.f3));
                    ((TextView)view.findViewById(R.id.rssitem_description)).setText(selected.description);
                    ((TextView)view.findViewById(R.id.rssitem_datetime)).setText(new SimpleDateFormat("E, d MMM yyyy, HH:mm", Locale.getDefault()).format(selected.date));

                    final ImageView image = view.findViewById(R.id.rssitem_image);
                    // Loads the selected item's image. Decode failures are swallowed, and only a
                    // non-null bitmap is shown, faded in over 300 ms when animations are enabled.
                    ModuleNewsEconomy.this.storage.getFileAsync(selected.image, new AsyncHandler() {
                        @Override
                        protected void doFinally(Object run, Object abort) {
                            Object result = run == null ? abort : run;
                            Bitmap decoded = null;
                            try {
                                decoded = BitmapFactory.decodeFile(((File) result).getAbsolutePath());
                            } catch (Exception e) {
                            }
                            final Bitmap bitmap = decoded;
                            image.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        image.setImageBitmap(bitmap);
                                        if (FragmentNewsArticle.this.app.shouldAnimate()) {
                                            AlphaAnimation alpha = new AlphaAnimation(0, 1);
                                            alpha.setDuration(300L);
                                            alpha.setFillAfter(true);
                                            image.startAnimation(alpha);
                                        }
                                    }
                                }
                            });
                        }
                    }, Config.DEFAULT_TIMEOUT, true);
                }
            }
        }
    }

    /**
     * Adapter that keeps no list of its own. Count and rows come straight from the outer feed, so
     * a new feed appears after notifyDataSetChanged.
     */
    private class AdapterRSS extends ArrayAdapter<RSSParser.RSSItem> {
        public AdapterRSS() {
            super(ModuleNewsEconomy.this.context(), R.layout.listitem_rss);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Yields a null view when feed is null; getCount then reports 0, so the list has no
            // rows to request.
            if (ModuleNewsEconomy.this.feed != null)
                view = ModuleNewsEconomy.this.createListItem(ModuleNewsEconomy.this.feed.getItem(position), convertView, parent);
            return view;
        }

        @Override
        public int getCount() {
            return ModuleNewsEconomy.this.feed != null ? ModuleNewsEconomy.this.feed.getCount() : 0;
        }
    }
}
