/*
 * Queries the UnivIS search service for persons, rooms or lectures and turns the XML answer into
 * Storage entities grouped in a Univis result. Each search fills in the current semester when none
 * is given, builds the query URL through get, and parses the stream with parse and readUnivis,
 * which hand each top-level element to readLecture, readPerson or readRoom. Those readers copy
 * known child elements into the entity through readText and pass over the rest with skip. Lecture
 * searches make two requests, by short name and by full name, and merge them by id. All calls
 * block on the network.
 */
package de.velbetia.wiso.utils;

import android.util.Xml;

import de.velbetia.wiso.Config;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.Storage.Entity;
import de.velbetia.wiso.Storage.Node;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class UnivisProvider
{

  private static final String ACTION_SEARCH_PERSON = "prg?search=persons";
  private static final String ACTION_SEARCH_ROOM = "prg?search=rooms";
  private static final String ACTION_SEARCH_LECTURE = "prg?search=lectures";

  /**
   * Appends each name/value pair as &name=value after the action: for action "prg?search=rooms"
   * and pairs show/xml and name/A B the tail is "prg?search=rooms&show=xml&name=A%20B". Only
   * spaces are encoded here.
   */
  private static InputStream get(String action, String[] fieldsArray) throws IOException
  {
    // An odd number of entries cannot be split into pairs, so null is returned instead of a
    // stream.
    if ((fieldsArray.length & 1) != 0)
      return null;

    StringBuilder urlBuilder = new StringBuilder("http://univis.uni-erlangen.de/" + action);

    for (int i = 0; i < fieldsArray.length; i += 2)
    {
      urlBuilder.append("&" + fieldsArray[i] + "=" + fieldsArray[i + 1]);
    }
    
    String urlString = urlBuilder.toString().replace(" ", "%20");
    InputStream inputStream = null;

    try
    {
      HttpClient httpClient = new DefaultHttpClient();
      HttpGet httpGet = new HttpGet(urlString);
      HttpResponse httpResponse = httpClient.execute(httpGet);

      inputStream = new BufferedInputStream(httpResponse.getEntity().getContent());
    }
    catch (Exception e)
    {
      // Any exception from building or running the request, runtime ones included, is rethrown as
      // an IOException that keeps the cause.
      throw new IOException(e);
    }

    return inputStream;
  }

  // the semester asked for; none (empty) leaves it to the server
  private static String sem(String semester)
  {
    return semester.length() > 0 ? "&sem=" + semester : "";
  }

  public static Univis searchPerson(String name, AsyncHandler handler, String semester) throws XmlPullParserException, IOException, ParseException
  {
    // Null means the current semester; an empty string instead omits the sem parameter altogether.
    if (semester == null)
      semester = currentSemester();

    InputStream inputStream = get(ACTION_SEARCH_PERSON + sem(semester), new String[]
      {
          "show", "xml", "fullname", Utils.replaceSpecialCharacters(name)
      });

    // Each person is passed to handler as it is read; with parseUntilCount true, a false from
    // handler.progress makes parsing return at the next element with the persons gathered so far.
    return parse(inputStream, handler, null, true);
  }

  public static Univis searchRoom(String name, String semester) throws XmlPullParserException, IOException, ParseException
  {
    if (semester == null)
      semester = currentSemester();

    InputStream inputStream = get(ACTION_SEARCH_ROOM + sem(semester), new String[]
      {
          "show", "xml", "name", Utils.replaceSpecialCharacters(name)
      });

    // Without a handler or early return, after 100 rooms any further Room elements are skipped.
    return parse(inputStream, null, null, false);
  }

  public static Univis searchLecture(String name, AsyncHandler handler, String semester) throws XmlPullParserException, IOException, ParseException
  {
    if (semester == null)
      semester = currentSemester();

    // The name is converted once and reused for both requests.
    name = Utils.replaceSpecialCharacters(name);
    
    InputStream inputStream = get(ACTION_SEARCH_LECTURE + sem(semester), new String[]
      {
          "show", "xml", "shortname", name
      });
    // The short-name and full-name searches run as separate requests; merge keeps every short-name
    // hit first and adds full-name hits whose id was not already seen.
    Univis univisShort = parse(inputStream, null, null, false);

    inputStream = get(ACTION_SEARCH_LECTURE + sem(semester), new String[]
      {
          "show", "xml", "name", name
      });
    Univis univisFull = parse(inputStream, null, null, false);

    return Univis.merge(univisShort, univisFull);
  }

  private static Univis parse(InputStream in, AsyncHandler personHandler, AsyncHandler lectureHandler, boolean parseUntilCount) throws XmlPullParserException,
      IOException, ParseException
  {
    XmlPullParser parser = Xml.newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    parser.setInput(in, null);
    parser.nextTag();
    return readUnivis(parser, personHandler, lectureHandler, parseUntilCount);
  }

  private static Univis readUnivis(XmlPullParser parser, AsyncHandler personHandler, AsyncHandler lectureHandler, boolean parseUntilCount)
      throws XmlPullParserException, IOException, ParseException
  {
    Univis univis = new Univis();

    // The root must be UnivIS; its version and semester attributes are copied and are null when
    // absent.
    parser.require(XmlPullParser.START_TAG, null, "UnivIS");
    univis.version = parser.getAttributeValue(null, "version");
    univis.semester = parser.getAttributeValue(null, "semester");

    // counts down per lecture and room; at zero only persons are still read, or parsing stops if parseUntilCount
    int entriesLeft = 100;
    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String name = parser.getName();

      // Once the count reaches zero, parseUntilCount returns what was read so far; otherwise only
      // Person elements are still read and all others are skipped.
      if (entriesLeft <= 0)
      {
        if (parseUntilCount)
          return univis;

        if (!name.equals("Person"))
        {
          skip(parser);
          continue;
        }
      }

      if (name.equals("Lecture"))
      {
        Entity entity = readLecture(parser);

        if (lectureHandler != null)
        {
          // A false from the handler forces the count to zero at once; the entity just read is
          // still added.
          if (!lectureHandler.progress(entity))
          {
            entriesLeft = 0;
          }
        }

        univis.vectorLecture.add(entity);

      }
      else if (name.equals("Person"))
      {
        Entity entity = readPerson(parser);

        if (personHandler != null)
        {
          if (!personHandler.progress(entity))
          {
            entriesLeft = 0;
          }
        }

        univis.vectorPerson.add(entity);
        // Persons bypass the decrement below, so only lectures and rooms use up the count of 100:
        // once 100 of them have been read, further lectures and rooms are skipped.
        continue;

      }
      else if (name.equals("Room"))
      {
        Entity entity = readRoom(parser);
        univis.vectorRoom.add(entity);

      }
      else
      {
        skip(parser);
        // Unknown elements are skipped without using up the count.
        continue;
      }

      entriesLeft--;
    }

    return univis;
  }

  private static Entity readLecture(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
  {
    // The Lecture element's key attribute becomes the entity's "key" field.
    Entity entity = Storage.sharedStorage().createEntity("lecture");

    parser.require(XmlPullParser.START_TAG, null, "Lecture");

    entity.set("key", parser.getAttributeValue(null, "key"));

    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String name = parser.getName();

      // Each listed child is stored as a string under its own tag name; the text is trimmed, and
      // an empty element stores an empty string.
      if (name.equals("id"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("orgname"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("name"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("comment"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("url"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("organizational"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("keywords"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("ects_cred"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("ects_organizational"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("ects_summary"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("leclanguage"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("literature"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("regrequired"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("short"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("summary"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("sws"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("dozs"))
      {
        // The key attribute of each doz is gathered into one array named dozs.
        Node.Array array = new Node.Array("dozs");

        while (parser.next() != XmlPullParser.END_TAG)
        {
          if (parser.getEventType() != XmlPullParser.START_TAG)
            continue;

          if (parser.getName().equals("doz"))
          {
            // Expects the first event inside doz to be a child element carrying the key and
            // holding nothing else: next lands on that child, the first nextTag on its end tag and
            // the second on the doz end tag.
            parser.next();
            array.set(parser.getAttributeValue(null, "key"));

            parser.nextTag();
            parser.nextTag();

          }
          else
          {
            skip(parser);
          }
        }

        entity.set(array);

      }
      else if (name.equals("orgunits"))
      {
        // The text of every orgunit is joined with a blank line between: units A and B give A,
        // blank line, B; with none, orgunits is stored as an empty string.
        String value = "";

        while (parser.next() != XmlPullParser.END_TAG)
        {
          if (parser.getEventType() != XmlPullParser.START_TAG)
            continue;

          if (parser.getName().equals("orgunit"))
          {
            if (value.length() == 0)
              value = readText(parser);
            else
              value = value + "\n\n" + readText(parser);

          }
          else
          {
            skip(parser);
          }
        }

        entity.set("orgunits", value);

      }
      else if (name.equals("terms"))
      {

        while (parser.next() != XmlPullParser.END_TAG)
        {
          if (parser.getEventType() != XmlPullParser.START_TAG)
            continue;

          // Fields of every term are set on the lecture entity itself under the same keys, with no
          // grouping per term.
          if (parser.getName().equals("term"))
          {
            while (parser.next() != XmlPullParser.END_TAG)
            {
              if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

              // Reusing name is harmless because the outer loop assigns it again before reading
              // it.
              name = parser.getName();

              if (name.equals("starttime"))
              {
                entity.set(name, readText(parser));

              }
              else if (name.equals("endtime"))
              {
                entity.set(name, readText(parser));

              }
              else if (name.equals("startdate"))
              {
                entity.set(name, readText(parser));

              }
              else if (name.equals("enddate"))
              {
                entity.set(name, readText(parser));

              }
              else if (name.equals("repeat"))
              {
                entity.set(name, readText(parser));

              }
              else if (name.equals("exclude"))
              {
                entity.set(name, readText(parser));

              }
              else
              {
                skip(parser);
              }

            }

          }
          else
          {
            skip(parser);
          }

        }

      }
      else
      {
        skip(parser);
      }

    }

    return entity;
  }

  private static Entity readPerson(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
  {

    Entity entity = Storage.sharedStorage().createEntity("person");

    parser.require(XmlPullParser.START_TAG, null, "Person");

    entity.set("key", parser.getAttributeValue(null, "key"));

    // The locations array is attached before reading and each location dictionary is added to that
    // same array object, so a person without a locations element still carries an empty array.
    Node.Array locations = new Node.Array("locations");
    entity.set(locations);

    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String name = parser.getName();

      if (name.equals("atitle"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("id"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("firstname"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("lastname"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("gender"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("orgname"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("locations"))
      {

        while (parser.next() != XmlPullParser.END_TAG)
        {
          if (parser.getEventType() != XmlPullParser.START_TAG)
            continue;

          if (parser.getName().equals("location"))
          {
            Node.Dictionary location = new Node.Dictionary("location");
            readLocation(parser, location);
            locations.set(location);

          }
          else
          {
            skip(parser);
          }

        }

      }
      else
      {
        skip(parser);
      }

    }

    return entity;
  }

  /**
   * Copies the known contact fields of one location element into the given node and returns that
   * same node; other children are skipped.
   */
  private static Node readLocation(XmlPullParser parser, Node node) throws XmlPullParserException, IOException, ParseException
  {

    parser.require(XmlPullParser.START_TAG, null, "location");

    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String name = parser.getName();

      if (name.equals("email"))
      {
        node.set(name, readText(parser));

      }
      else if (name.equals("tel"))
      {
        node.set(name, readText(parser));

      }
      else if (name.equals("mobile"))
      {
        node.set(name, readText(parser));

      }
      else if (name.equals("fax"))
      {
        node.set(name, readText(parser));

      }
      else if (name.equals("ort"))
      {
        node.set(name, readText(parser));

      }
      else if (name.equals("url"))
      {
        node.set(name, readText(parser));

      }
      else if (name.equals("street"))
      {
        node.set(name, readText(parser));

      }
      else if (name.equals("office"))
      {
        node.set(name, readText(parser));

      }
      else
      {
        skip(parser);
      }

    }

    return node;
  }

  private static Entity readRoom(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
  {

    Entity entity = Storage.sharedStorage().createEntity("room");

    parser.require(XmlPullParser.START_TAG, null, "Room");

    entity.set("key", parser.getAttributeValue(null, "key"));

    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      String name = parser.getName();

      // north and east are kept as the raw trimmed strings; no number conversion happens here.
      if (name.equals("address"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("description"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("id"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("name"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("short"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("orgname"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("north"))
      {
        entity.set(name, readText(parser));

      }
      else if (name.equals("east"))
      {
        entity.set(name, readText(parser));

      }
      else
      {
        skip(parser);
      }

    }

    return entity;
  }

  private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
  {
    // For plain text or an empty element the parser ends on the element's end tag. If a child
    // element comes first instead, a message is printed, that child is skipped and an empty string
    // is returned.
    String result = "";
    if (parser.next() == XmlPullParser.TEXT)
    {
      result = parser.getText();
      parser.nextTag();

    }
    else if (parser.getEventType() != XmlPullParser.END_TAG)
    {
      System.out.println("XML parse error");
      skip(parser);
    }
    return result.trim();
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

  /**
   * Result of one query: the root attributes plus the entities sorted by element type into three
   * lists, each in document order.
   */
  public static class Univis
  {

    public String version;
    public String semester;

    public Vector<Storage.Entity> vectorLecture = new Vector<Storage.Entity>();
    public Vector<Storage.Entity> vectorPerson = new Vector<Storage.Entity>();
    public Vector<Storage.Entity> vectorRoom = new Vector<Storage.Entity>();

    /**
     * Returns univisA with its lecture list replaced by A's lectures followed by those of B whose
     * id string matches none in A; A's persons, rooms and attributes stay as they were and B's are
     * dropped. For A ids 1, 2 and B ids 2, 3 the result holds 1, 2 and 3, with lecture 2 taken
     * from A.
     */
    public static Univis merge(Univis univisA, Univis univisB)
    {

      Vector<Storage.Entity> lectures = new Vector<Storage.Entity>();
      lectures.addAll(univisA.vectorLecture);
      for (Storage.Entity lectureB : univisB.vectorLecture)
      {
        boolean found = false;
        String id = lectureB.get("id").string("");
        for (Storage.Entity lectureA : univisA.vectorLecture)
        {
          if (lectureA.get("id").string("").equals(id))
          {
            found = true;
            break;
          }
        }
        if (!found)
          lectures.add(lectureB);
      }
      univisA.vectorLecture = lectures;

      return univisA;
    }
  }

  /**
   * The result is the year followed by s or w, as sent in the sem parameter.
   */
  public static String currentSemester()
  {
    int year = Calendar.getInstance().get(Calendar.YEAR);
    int month = Calendar.getInstance().get(Calendar.MONTH);

    // Calendar.MONTH is zero-based, so the increment maps January to 1 through December to 12
    // before comparing with the Config bounds.
    month++;

    // January to March still belong to the winter semester begun the year before
    String semester = String.valueOf(month < Config.SEM_SS ? year - 1 : year);

    // Months from SEM_SS up to but not including SEM_WS get s; all others get w.
    if (month >= Config.SEM_SS && month < Config.SEM_WS)
      semester += "s";
    else
      semester += "w";

    return semester;
  }

}
