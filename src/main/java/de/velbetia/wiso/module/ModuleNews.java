/*
 * Provides the news content module. It fetches a list of NewsItem objects in the background, keeps
 * the latest list in feed, and renders that list both as a dashboard preview card and as rows for
 * the news fragment. updateFeed allows one fetch at a time, guarded by updatingFeed, and hands the
 * result to the main thread. There it swaps feed and refreshes the preview and fragment if they
 * exist. createListItem and createPreview read feed and load item images asynchronously through
 * storage, then set the bitmaps on the UI thread.
 */
package de.velbetia.wiso.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.velbetia.wiso.Config;
import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.ui.FragmentNews;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.JSONPars;
import de.velbetia.wiso.utils.NewsItem;
import de.velbetia.wiso.utils.NewsSourceItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class ModuleNews extends ContentModule {

    public static Storage.Entity data;

    /**
     * Thread safe flag that is used to avoid that multiple updates are run at the same time.
     */
    private volatile boolean updatingFeed = false;

    /**
     * The feed that is also shown to the user
     */
    public ArrayList<NewsItem> feed = null;

    private ArrayList<NewsSourceItem> SourceList = null; // quellen

    /**
     * The fragment that shows all news items of the module.
     */
    private FragmentNews fragment = null;

    /**
     * Sets the title from the string resource and starts a forced feed fetch right away, so
     * loading begins before any view asks for data. The faculty array is then marked with 1 at
     * index 0 and 0 at indices 1 to 5.
     */
    public ModuleNews() {
        super();
        title = app.getResources().getString(R.string.module_title_news);
        updateFeed(true);

        this.faculty[0] = 1;
        this.faculty[1] = 0;
        this.faculty[2] = 0;
        this.faculty[3] = 0;
        this.faculty[4] = 0;
        this.faculty[5] = 0;
    }

    @Override
    protected String moduleId() {
        // Module identifier handed to ContentModule; ModuleNewsEconomy returns the same value.
        return "news";
    }

    /**
     * A thread safe method that starts a new thread for updating the feed if none is already running.
     */
    public synchronized void updateFeed(final boolean forceUpdate) {
        // While a fetch is in flight the whole call is skipped, so a refresh requested during a
        // running update is dropped rather than queued. The flag is cleared only by the callback
        // below.
        if (!updatingFeed) {
            updatingFeed = true;
            new JSONPars();

            // forceUpdate is passed through to storage unchanged. The handler receives either a
            // run result or an abort result and treats both the same way.
            storage.getRSSFeedAsync("https://news.example/category/news/feed/", new AsyncHandler() {
                @Override
                protected void doFinally(Object run, Object abort) {
                    // Prefers the run result but falls back to the abort value, so whatever the
                    // abort path delivers is also used as the feed as long as it is an ArrayList.
                    Object result = run != null ? run : abort;
                    if (result instanceof ArrayList) {
                        final ArrayList<NewsItem> newFeed = (ArrayList<NewsItem>) result;

                        // Views may only be touched on the main thread, so the feed swap and the
                        // refresh calls are posted to the main looper. updatingFeed is reset
                        // there, after the refreshes, so a new fetch cannot start before the UI
                        // has taken in this one.
                        Handler mainThreadHandler = new Handler(app.getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                feed = newFeed;
                                // The preview is rebuilt only if it was already created and a
                                // context is available; the fragment is updated only once
                                // getFragment has created it.
                                if (preview != null && context() != null)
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
     * Builds or recycles one list row for item, following the adapter convertView pattern. A null
     * convertView inflates listitem_rss; a recycled row first has its picture reset to the
     * placeholder so the previous item's image does not linger. Returns null for a null item.
     * Title, faculty icon, source title and source icon are set at once; the picture is fetched
     * asynchronously.
     */
    public View createListItem(final NewsItem item, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (item != null) {

            if (itemView == null) {

                LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.listitem_rss, parent, false);
            } else {

                ((ImageView) itemView.findViewById(R.id.rssitem_image)).setImageResource(R.drawable.placeholder_rssitem_image);
            }

            ((TextView) itemView.findViewById(R.id.rssitem_title)).setText(item.getTitle());

            ImageView sourceIcon = itemView.findViewById(R.id.sourcepng);
            ImageView facultyIcon = itemView.findViewById(R.id.fakicon);
            // Default source icon, replaced below when the source code is 0, 1 or 2; any other
            // code keeps this one.
            sourceIcon.setImageResource(R.drawable.icon_nachrichten);

            // The faculty code from -1 to 5 picks the faculty icon, and codes 1 and 2 share the
            // same drawable. Any other value leaves whatever icon the view already shows, which
            // for a recycled row is the previous item's icon.
            switch (item.getFaculty()) {
                case -1:
                    facultyIcon.setImageResource(R.drawable.icon_fakultaet_fau);
                    break;
                case 0:
                    facultyIcon.setImageResource(R.drawable.icon_fakultaet_phil);
                    break;
                case 1:
                    facultyIcon.setImageResource(R.drawable.icon_fakultaet_wiwi);
                    break;
                case 2:
                    facultyIcon.setImageResource(R.drawable.icon_fakultaet_wiwi);
                    break;
                case 3:
                    facultyIcon.setImageResource(R.drawable.icon_fakultaet_med);
                    break;
                case 4:
                    facultyIcon.setImageResource(R.drawable.icon_fakultaet_nat);
                    break;
                case 5:
                    facultyIcon.setImageResource(R.drawable.icon_fakultaet_tech);
                    break;

            }

            ((TextView) itemView.findViewById(R.id.rssitem_datetime)).setText(item.sourceTitle);

            int source = item.getSource();   // 0 rss, 1 facebook, 2 twitter

            switch (source) {
                case 0:
                    sourceIcon.setImageResource(R.drawable.icon_mini_rss);
                    break;
                case 1:
                    sourceIcon.setImageResource(R.drawable.icon_mini_facebook);
                    break;
                case 2:
                    sourceIcon.setImageResource(R.drawable.icon_mini_twitter);
                    break;

            }

            final ImageView image = itemView.findViewById(R.id.rssitem_image);
            // The tag records which image URL this row currently wants. The async callback
            // compares against it so that a late download for a row since reused for another item
            // is discarded.
            image.setTag(item.getImage());
            System.out.println(item.getImage());

            // Only a non-blank URL that is not the literal text "null" triggers a download;
            // otherwise the generic news thumbnail is shown.
            if (image != null && !"null".equals(item.getImage()) && item.getImage().trim().length() > 0)
                storage.getFileAsync(item.getImage(), new AsyncHandler() {
                    @Override
                    protected void doFinally(Object run, Object abort) {

                        try {
                            // Uses the abort result when run is null. If neither is a File, the
                            // cast or decode throws, the exception is printed, and the placeholder
                            // stays.
                            Object result = run == null ? abort : run;
                            final Bitmap bitmap = BitmapFactory.decodeFile(((File) result).getAbsolutePath());

                            image.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: a row shows item A, is scrolled away and reused for
                                    // item B before A's image arrives. The tag now holds B's URL,
                                    // so A's bitmap is not applied.
                                    if (bitmap != null && item.getImage().equals(image.getTag())) {
                                        image.setImageBitmap(bitmap);
                                        // Fades the image in over 300 ms and keeps the final
                                        // opacity, only when the app allows animations.
                                        if (app.shouldAnimate()) {
                                            AlphaAnimation alpha = new AlphaAnimation(0, 1);
                                            alpha.setDuration(300L);
                                            alpha.setFillAfter(true);
                                            image.startAnimation(alpha);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            System.err.println(e);
                        }
                    }
                }, Config.DEFAULT_TIMEOUT, true);
            else
                image.setImageResource(R.drawable.thumb_news);
        } else {
            itemView = null;
        }
        return itemView;
    }

    /**
     * Builds the dashboard card from the first item of feed. With a null or empty feed it shows
     * the thumbnail and icon fallback and returns at once. Otherwise it fills the source and
     * faculty icons, the date and the title, and starts loading the item image. Any exception
     * along this path resets the card to the same fallback state.
     */
    @Override
    protected View createPreview(ViewGroup container) {

        // Created in code rather than taken from the layout because it is inserted into the
        // imgitems container below.
        ImageView sourceIcon = new ImageView(context());

        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_full, container, false);

        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView imageAlt = preview.findViewById(R.id.imageAlt);
        ImageView cornerIcon = preview.findViewById(R.id.cornerIcon);
        ImageView iconTitle = preview.findViewById(R.id.iconTitle);
        TextView titleText = preview.findViewById(R.id.textTitle);
        TextView titleText2 = preview.findViewById(R.id.textTitle2);
        TextView body = preview.findViewById(R.id.textBody);

        titleText.setText("News");

        try {

            // Reads feed once into a local, so the size check and get(0) use the same list even if
            // feed is replaced in between.
            ArrayList<NewsItem> aFeed = feed;
            if (aFeed == null || aFeed.size() == 0) {
                imageBody.setImageResource(R.drawable.thumb_news);
                titleText2.setText("");
                body.setText("");
                imageAlt.setVisibility(View.VISIBLE);
                imageAlt.setImageResource(R.drawable.icon_nachrichten);
                return preview;
            }

            NewsItem item = aFeed != null ? aFeed.get(0) : null;
            String imgURL = item != null ? item.getImage() : null;
            String titletxt = item != null ? item.getTitle() : null;
            Date updateDate = item != null ? item.date : null;

            cornerIcon.setImageResource(R.drawable.corner);

            // Icon selection has its own try, so a failure here only logs and the title, date and
            // image below are still filled.
            try
            {
                int source = item.getSource();   // 0 rss, 1 facebook, 2 twitter

                switch (source) {
                    case 0:
                        sourceIcon.setImageResource(R.drawable.icon_mini_rss);
                        break;
                    case 1:
                        sourceIcon.setImageResource(R.drawable.icon_mini_facebook);
                        break;
                    case 2:
                        sourceIcon.setImageResource(R.drawable.icon_mini_twitter);
                        break;
                }

                LinearLayout linearLayout = preview.findViewById(R.id.imgitems);
                // Clears the container first, so the card shows exactly one source icon however
                // often the preview is rebuilt.
                linearLayout.removeAllViews();
                linearLayout.addView(sourceIcon);
                // Replaces the plain corner drawable set above when the faculty code is -1 to 5;
                // any other code keeps the corner.
                switch (item.getFaculty())
                {
                    case -1:
                        cornerIcon.setImageResource(R.drawable.icon_fakultaet_fau);
                        break;
                    case 0:
                        cornerIcon.setImageResource(R.drawable.icon_fakultaet_phil);
                        break;
                    case 1:
                        cornerIcon.setImageResource(R.drawable.icon_fakultaet_wiwi);
                        break;
                    case 2:
                        cornerIcon.setImageResource(R.drawable.icon_fakultaet_wiwi);
                        break;
                    case 3:
                        cornerIcon.setImageResource(R.drawable.icon_fakultaet_med);
                        break;
                    case 4:
                        cornerIcon.setImageResource(R.drawable.icon_fakultaet_nat);
                        break;
                    case 5:
                        cornerIcon.setImageResource(R.drawable.icon_fakultaet_tech);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            titleText.setText("News");
            iconTitle.setVisibility(View.VISIBLE);
            iconTitle.setImageResource(R.drawable.icon_nachrichten);

            if (updateDate != null && titletxt != null) {
                // The pattern gives day, short month name, four-digit year and 24-hour time in the
                // default locale, followed by the suffix Uhr.
                titleText2.setText(new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(updateDate) + " Uhr");

                body.setText(titletxt);

                // Same URL rule as the list rows: a blank URL or the literal "null" falls back to
                // the thumbnail.
                if (imgURL != null && !"null".equals(imgURL) && imgURL.trim().length() > 0) {
                    storage.getFileAsync(imgURL, new AsyncHandler() {
                        @Override
                        protected void doFinally(Object run, Object abort) {
                            // Decode errors, including a result that is not a File, are swallowed,
                            // and only a non-null bitmap is posted, so a failed load keeps the
                            // layout's default image.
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
                                    if (bitmap != null)
                                        imageBody.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }, Config.DEFAULT_TIMEOUT, true);
                } else {
                    imageBody.setImageResource(R.drawable.thumb_news);
                }
            } else {
                // Reached when the first item lacks a date or a title; the card then looks the
                // same as for an empty feed.
                imageBody.setImageResource(R.drawable.thumb_news);
                titleText2.setText("");
                body.setText("");
                imageAlt.setVisibility(View.VISIBLE);
                imageAlt.setImageResource(R.drawable.icon_nachrichten);

            }
        } catch (Exception e) {
            // Fallback for any exception above, matching the empty-feed layout so the card is
            // never left half-filled.
            imageBody.setImageResource(R.drawable.thumb_news);
            titleText2.setText("");
            body.setText("");
            imageAlt.setVisibility(View.VISIBLE);
            imageAlt.setImageResource(R.drawable.icon_nachrichten);
            e.printStackTrace();
        }
        return preview;
    }

    /**
     * Called when news is shown first time after start
     */

    public void checkFirstRun() {          // update the news when the setting flag is set

        // Reads the isNewsChanger flag from the private PREFERENCE file, treating an absent key as
        // true, and forces a feed update when the flag is set. The update is still skipped if a
        // fetch is already running.
        app.global();
        SharedPreferences preferences = app.getSharedPreferences(
                "PREFERENCE", Context.MODE_PRIVATE);

        boolean updateNews = preferences.getBoolean(
                "isNewsChanger", true);


        if (updateNews) {

            updateFeed(true);
        }
    }

    @Override
    public Fragment getFragment() {
        // The fragment is created only once, so the first-run check also runs only on the first
        // call, before FragmentNews.getInstance supplies the fragment.
        if (fragment == null) {
            checkFirstRun();
            fragment = FragmentNews.getInstance(this);
        }
        return fragment;
    }

}
