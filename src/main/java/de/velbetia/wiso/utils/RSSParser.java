/*
 * Downloads or reads an RSS document and turns it into an RSSFeed holding the build date and one
 * RSSItem per item element. parseFromUrlAsync opens the connection on an AsyncTask background
 * thread, hands the stream to parse, and reports either the feed or an error code through a
 * Handler. parse sets up a pull parser and walks the tree with readFeed, which calls readItem for
 * each item; both use readText for leaf values and skip to pass over any element they do not read.
 * A date that does not match the expected pattern aborts the whole parse with a ParseException.
 */
package de.velbetia.wiso.utils;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class RSSParser
{

  private RSSParser()
  {
  }

  /**
   * Results arrive through run on success or through abort with an error code, and both are called
   * on the AsyncTask background thread, not the main thread.
   */
  public abstract static class Handler
  {
    public abstract void run(RSSFeed feed);

    public abstract void abort(Error error);

    public enum Error
    {
      MalformedURLException, IOException, XmlPullParserException, ParseException, Timeout
    }
  }

  public static void parseFromUrlAsync(final String strUrl, final Handler handler, long timeout)
  {
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        try
        {
          URL url = new URL(strUrl);
          URLConnection urlConnection = url.openConnection();
          // Both timeouts take the same millisecond value narrowed from long to int; under
          // URLConnection's rules zero means waiting without limit.
          urlConnection.setConnectTimeout((int) timeout);
          urlConnection.setReadTimeout((int) timeout);
          urlConnection.connect();

          // The stream is closed only after handler.run returns, so the feed is fully built before
          // the connection is released.
          try (InputStream stream = urlConnection.getInputStream())
          {
            handler.run(parse(stream));
          }
        }
        catch (MalformedURLException e)
        {
          handler.abort(Handler.Error.MalformedURLException);
        }
        catch (SocketTimeoutException e)
        {
          // SocketTimeoutException is an IOException, so its catch must come before the general
          // one; connect and read timeouts are reported as Timeout.
          handler.abort(Handler.Error.Timeout);
        }
        catch (IOException e)
        {
          handler.abort(Handler.Error.IOException);
        }
        catch (XmlPullParserException e)
        {
          handler.abort(Handler.Error.XmlPullParserException);
        }
        catch (ParseException e)
        {
          handler.abort(Handler.Error.ParseException);
        }

        return null;
      }
    }.execute();
  }

  public static RSSFeed parse(InputStream stream) throws XmlPullParserException, IOException, ParseException
  {
    XmlPullParser parser = Xml.newPullParser();
    // With namespace processing off, getName returns names with any prefix as written; nextTag
    // then moves past the prolog to the root start tag.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    parser.setInput(stream, null);
    parser.nextTag();
    return readFeed(parser);
  }

  private static RSSFeed readFeed(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
  {
    RSSFeed feed = new RSSFeed();
    // Throws unless the root element is rss; the outer loop then ends at the rss end tag.
    parser.require(XmlPullParser.START_TAG, null, "rss");

    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String name = parser.getName();

      if (name.equals("channel"))
      {
        // Inside channel only item and lastBuildDate are read; every other child, such as title or
        // link, is skipped. Items are added in document order.
        while (parser.next() != XmlPullParser.END_TAG)
        {
          if (parser.getEventType() != XmlPullParser.START_TAG)
            continue;

          if (parser.getName().equals("item"))
          {
            RSSItem item = readItem(parser);
            feed.add(item);
          }
          else if (parser.getName().equals("lastBuildDate"))
          {
            // The pattern is the RSS date form, with English day and month names fixed so the
            // device locale cannot change parsing; an empty or differently formatted value throws
            // ParseException.
            feed.date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(readText(parser));
          }
          else
          {
            skip(parser);
          }
        }

      }
      else if (name.equals("lastBuildDate"))
      {
        // A lastBuildDate directly under rss is accepted as well; whichever of the two is read
        // last sets feed.date.
        String dateString = readText(parser);
        SimpleDateFormat dateParser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        feed.date = dateParser.parse(dateString);
      }
      else
      {
        skip(parser);
      }
    }

    return feed;
  }

  private static RSSItem readItem(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
  {
    parser.require(XmlPullParser.START_TAG, null, "item");
    RSSItem item = new RSSItem();

    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String name = parser.getName();

      if (name.equals("title"))
      {
        // Removes every ">> " marker, escaped or plain, anywhere in the title: ">> News" becomes
        // "News".
        item.title = readText(parser).replace("&gt;&gt; ", "").replace(">> ", "");
      }
      else if (name.equals("pubDate"))
      {
        // A missing pubDate leaves date null, but an empty one reaches the parser as an empty
        // string and throws ParseException.
        String dateString = readText(parser);
        SimpleDateFormat dateParser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        item.date = dateParser.parse(dateString);
      }
      else if (name.equals("link"))
      {
        item.link = readText(parser);
      }
      else if (name.equals("description"))
      {
        String text = readText(parser);
        // The description keeps the text with all tags stripped, while the image comes from the
        // untouched text: for "<p><img src='a.jpg'>Hi</p>" description is "Hi" and image is
        // "a.jpg". Only the first img counts; without one, image stays null.
        item.description = text.replaceAll("<[^>]+>", "");
        Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"](.*?)['\"][^>]*>");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
          item.image = matcher.group(1);
        }
      }
      else
      {
        skip(parser);
      }
    }

    return item;
  }

  private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
  {
    String result = "";
    // Either way the parser ends on the element's end tag: after text, nextTag moves there; for an
    // empty element the first next already landed on it and "" is returned.
    if (parser.next() == XmlPullParser.TEXT)
    {
      result = parser.getText();
      parser.nextTag();
    }
    return result;
  }

  private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
  {
    if (parser.getEventType() != XmlPullParser.START_TAG)
    {
      throw new IllegalStateException();
    }
    // Counting nesting makes the whole subtree be consumed: for <a><b/></a> depth goes 1, 2, 1, 0
    // and the loop stops on the end tag of a.
    int depth = 1;
    while (depth != 0)
    {
      switch (parser.next())
      {
      case XmlPullParser.END_TAG:
        depth--;
        break;
      case XmlPullParser.START_TAG:
        depth++;
        break;
      }
    }
  }

  public static class RSSItem
  {
    public String title;
    public Date date;
    public String link;
    public String description;
    public String image;
  }

  public static class RSSFeed
  {
    /**
     * Items stay in insertion order, which readFeed makes document order; date is written directly
     * by readFeed and stays null when the feed has no lastBuildDate.
     */
    private Vector<RSSItem> vectorItem;
    private Date date;

    public RSSFeed()
    {
      vectorItem = new Vector<RSSItem>();
      date = null;
    }

    public void add(RSSItem item)
    {
      vectorItem.add(item);
    }

    public Date getDate()
    {
      return date;
    }

    public int getCount()
    {
      return vectorItem.size();
    }

    public RSSItem getItem(int index)
    {
      // An index out of range yields null instead of an exception.
      RSSItem item = null;
      try
      {
        item = vectorItem.get(index);
      }
      catch (Exception e)
      {
      }
      return item;
    }

    public RSSItem[] getItems()
    {
      // Returns a new array in insertion order; items added to the feed afterwards do not appear
      // in it.
      return vectorItem.toArray(new RSSItem[vectorItem.size()]);
    }
  }
}
