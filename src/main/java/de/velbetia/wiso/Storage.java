/*
 * Stores and fetches the app's local data through one SQLite table, "entity", where each row has a
 * type string, a timestamp and a tree of Node values kept as Base64 text of Java serialization.
 * The download, news, buildings and lecture methods use these rows as a cache. getFileAsync keeps
 * one downloaded file per URL in the files directory and records its name in an entity whose type
 * is that URL. The feed methods compare that entity's timestamp with RSS_UPDATE_PERIOD to choose
 * whether to download again. Entity wraps a Node and decodes its data before every read or write,
 * and save() encodes it back and writes the row.
 */
package de.velbetia.wiso;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.JSONPars;
import de.velbetia.wiso.utils.MapParser;
import de.velbetia.wiso.utils.NewsItem;
import de.velbetia.wiso.utils.NewsSourceItem;
import de.velbetia.wiso.utils.RSSParser;
import de.velbetia.wiso.utils.TimeoutAsyncTask;
import de.velbetia.wiso.utils.UnivisProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one writable database handle and the Application instance, and all Entity objects are
 * inner instances that write through that handle.
 */
public final class Storage
{
	/**
	 * Filled on the first call to sharedStorage() and reused after that.
	 */
	private static Storage sharedInstance = null;
	private Application app;
	private SQLiteDatabase db;
	/**
	 * Feed entities whose timestamp is older than this many milliseconds are downloaded again; for
	 * example, a row saved 90 minutes ago is 5,400,000 ms old, which is more than 3,600,000, so it
	 * is refreshed.
	 */
	private static long RSS_UPDATE_PERIOD = 60 * 60 * 1000; // 1 Stunde

	/**
	 * Opening the database here means every later query and save uses this one handle; each new
	 * instance also replaces Application.NewsSourceList with an empty list.
	 */
	public Storage()
	{
		app = Application.getInstance();
		db = new DatabaseHelper().getWritableDatabase();
		Application.NewsSourceList = new ArrayList<>();
	}

	/**
	 * Delivers a local File for strUrl to the handler through run, or calls abort with an older
	 * copy or null. When cache is false and a file is already stored for the URL, that file is
	 * returned without any network access; when cache is true, a download is always tried first.
	 */
	public void getFileAsync(final String strUrl, final AsyncHandler handler, long timeout, final boolean cache)
	{
		if(strUrl != null)
		{
			new TimeoutAsyncTask()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					// Every call empties the cache directory before it starts, so a temp file from
					// an earlier download can't outlive that call.
					clearCacheFolder();
					// The entity whose type is the URL itself holds the name of the stored file
					// under the key "filename"; a new unsaved entity is made if none exists.
					Entity e = createEntity(strUrl, true);
					String filename = e.get("filename").string(null);
					File file = null;

					if(!cache && filename != null)
					{
						file = new File(app.getFilesDir(), filename);
						if(!file.exists())
							file = null;
					}

					// The handler gets the stored file directly and the entity is not saved, so
					// its timestamp is left as it was.
					if(file != null) handler.run(file);
					else
					{
						try
						{
							// The random UUID names both the temp file and, after the move, the
							// stored file, so two downloads never share a name.
							String random = UUID.randomUUID().toString();
							File temp = new File(app.getCacheDir(), random);

							// hostnames of SSL certificates are checked

							X509HostnameVerifier hostNameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

							DefaultHttpClient client = new DefaultHttpClient();

							SchemeRegistry registry = new SchemeRegistry();
							SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
							socketFactory.setHostnameVerifier(hostNameVerifier);
							registry.register(new Scheme("https", socketFactory, 443));
							SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
							DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

							// Set verifier
							HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);

							DefaultHttpClient httpclient;
							httpclient = new DefaultHttpClient();
							HttpResponse response;

							// A status other than 200 is turned into an IOException so the catch
							// below handles it like a failed connection.
							HttpGet httpget = new HttpGet(strUrl);
							response = httpclient.execute(httpget);
							HttpEntity entity = response.getEntity();
							if(response.getStatusLine().getStatusCode() != 200)
								throw new IOException(response.getStatusLine().toString());
							try(FileOutputStream out = new FileOutputStream(temp))
							{
								entity.writeTo(out);
							}

							// An empty body is treated as a failure: abort(null) is called and the
							// old stored file is kept.
							if(temp.length() > 0)
							{
								File stored = new File(app.getFilesDir(), random);
								// If the rename into the files directory fails, the handler still
								// receives the file, but it stays in the cache directory and the
								// next clearCacheFolder call removes it.
								if(temp.renameTo(stored))
									temp = stored;
								// The previous stored file is deleted only after the new one
								// exists, so a failed download leaves the earlier copy in place.
								filename = e.get("filename").string(null);
								if(filename != null)
									(new File(app.getFilesDir(), filename)).delete();

								// Saving the entity here also updates its timestamp, and the feed
								// methods read that timestamp to decide when to refresh.
								e.set("filename", random);
								e.save();
								handler.run(temp);
							}
							else
								handler.abort(null);
						}
						catch(Exception ex)
						{
							System.err.println(ex+" holadie");
							File oldfile = null;
							// An older copy is looked up only when cache is true; with cache false
							// the handler is aborted with null.
							if(cache)
							{
								e = createEntity(strUrl, true);
								filename = e.get("filename").string(null);
								if(filename != null)
								{
									oldfile = new File(app.getFilesDir(), filename);
									if(!oldfile.exists()) oldfile = null;
								}
							}
							handler.abort(oldfile);
						}
					}
					return null;
				}
			}.execute(timeout, handler);
		}
		else handler.abort(null);
}

/**
 * Sends the building nodes to the handler. With cache true, the stored building entities go out
 * first through progress, and then the full list is sent through run once the remote map list has
 * been checked.
 */
public void getBuildingsAsync(final AsyncHandler handler, long timeout, final boolean cache)
{
	new TimeoutAsyncTask()
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			Vector<Node> nodes = new Vector<Node>();

			// With cache false the list starts empty, so the check below always replaces the
			// stored buildings.
			if(cache) //Nodes aus der DB holen
			{
				nodes.addAll(getEntitys("building"));
				handler.progress(nodes);
			}

			try
			{
				String urlMaps = "http://app-backend.example/api_wiso_maps/maps.xml";
				MapParser.Maps maps = MapParser.getBuildings(urlMaps);
				Storage.Entity mapsVersion = createEntity("maps_version",true);
				// The stored set is rewritten when the saved version differs from the remote one
				// (an unsaved entity gives -1) or when no building was read from the database.
				if(mapsVersion.get("version").integer(-1) != maps.version || nodes.size() <= 0)
				{
					// Old building rows are deleted before the new ones are inserted, so the
					// database holds only the current version's buildings.
					Vector<Storage.Entity> oldentities =  getEntitys("building");
					for(Storage.Entity e : oldentities )
					{
						deleteEntity(e.entity_id);
					}
					for(Node node : maps.buildings)
					{
						Entity entity = new Entity(node, "building");
						entity.save();
					}

					// The list also still holds any entities read from the cache above.
					nodes.addAll(maps.buildings);

					mapsVersion.set("version", maps.version);
					mapsVersion.set("needupdate", true);
					mapsVersion.save();
				}
			}
			catch(Exception ex){}
			finally
			{
				// Runs even when the download or parsing fails, so the handler always gets run
				// with whatever was collected; deserialize decodes the stored entities and does
				// nothing for plain nodes.
				for(Node n : nodes)
					n.deserialize();
				handler.run(nodes);
			}
			return null;
		}
	}.execute(timeout, handler);
}


/**
 * Downloads strUrl and parses it as RSS, but how fresh the data is gets decided by the timestamp
 * of one fixed entity rather than by strUrl.
 */
public void getFBFeedAsync(final String strUrl, final AsyncHandler handler, long timeout, final boolean cache)
{

	boolean isUpdate = false;
	Entity ent;
	ent = getEntity("https://graph.facebook.com/uni.erlangen.nuernberg/feed?access_token=YOUR_APP_ID|YOUR_APP_SECRET&fields=name,picture,message,link,created_time&format=rss");
	if(ent != null)
	{
		Date date = Calendar.getInstance().getTime();
		// Older than RSS_UPDATE_PERIOD forces a download; otherwise, or with no such entity, the
		// caller's cache flag is passed on.
		if((date.getTime() - ent.timestamp.getTime()) > RSS_UPDATE_PERIOD)
		{
			isUpdate = true;
		}
		else
		{
			isUpdate = cache;
		}
	}
	else
	{
		isUpdate = cache;
	}

	getFileAsync(strUrl, new AsyncHandler()
	{
		@Override
		public void doRun(Object file)
		{
			try
			{
					// getFileAsync passes a File object to run, so it is cast back here before it
					// is parsed.
					handler.run(RSSParser.parse(new FileInputStream((File) file)));
			}
			catch(Exception e){handler.abort(e);}
		}

		@Override
		public void doAbort(Object file)
		{
			try
			{
				// A null file makes the FileInputStream constructor throw, so the handler is then
				// aborted with that exception instead of a parsed older feed.
				handler.abort(RSSParser.parse(new FileInputStream((File) file)));
			}
			catch(Exception e){handler.abort(e);}
		}
	}, timeout, isUpdate);
}

	/*
	   On the first run, enables the news sources that match
	   the user's faculty and region and saves the choice.
	*/
	public void checkFirstRun()
	{

		// automatically activate news sources for the user`s faculty
		Entity userData = app.global();
		// The "isNewsChanger" flag in the "PREFERENCE" file is true until this method has finished
		// once, so the faculty-based choices are made a single time.
		SharedPreferences settings = app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		boolean switchStart = settings.getBoolean("isNewsChanger", true);


		if(switchStart) // check if first startup
		{
			// faculty
			int facultyID = -1;

			SharedPreferences prefs = app.getSharedPreferences("shared", Context.MODE_PRIVATE);
			int facnr = prefs.getInt("fac", -1);

			// Turns the stored faculty index into the faculty number used by the news sources, for
			// example index 2 becomes 4 and index 4 becomes 5; any other value, including a
			// missing one, becomes -1.
			switch(facnr)
			{
				case 0:
					facultyID= 0;
					break;
				case 1:
					facultyID= 1;
					break;
				case 2:
					facultyID= 4;
					break;
				case 3:
					facultyID= 3;
					break;
				case 4:
					facultyID= 5;
					break;
				case 5:
					facultyID= 2;
					break;
				case 6:
					facultyID= 6;
					break;
				default:
					facultyID= -1;
			}

			// get all news-sources
			for(int i = 0; i < Application.NewsSourceList.size(); i++)
			{
				NewsSourceItem source;
				int faculty;

				source = Application.NewsSourceList.get(i);
				System.out.println("soooooource        "+ source.parser);
				// The faculty field is parsed as an integer, so it must be numeric for every
				// source; -1 marks a source that is for all faculties.
				faculty =  Integer.parseInt(source.faculty);

				String lang = app.getResources().getConfiguration().locale.getCountry();

				// Any country other than one containing "DE" is treated as "EN"; a source is then
				// disabled unless that string contains the source's region, so a device in "AT"
				// becomes "EN" and a "DE" source is turned off.
				if(!lang.contains("DE"))
						lang = "EN"; // international news are in english!

				// match lang
				if(!lang.contains(source.region))
				{
					// not in ger? - deactivate
					userData.set(source.id, false);
					userData.save();
					continue;
				}
				if(source.parser.contains("Facebook")) System.out.println("soooooource        "+ source.parser);


				// Sources whose parser name contains "Twitter" are set to false whatever their
				// faculty.
				if(source.parser.contains("Twitter"))
				{
					// Twitter sources stay disabled
					userData.set(source.id, false);
				}
				else
				{
					// Example: fac index 2 gives facultyID 4, so sources with faculty 4 or -1 are
					// enabled and all the others are disabled.
					if(facultyID == faculty)
					{
						// only enable the sources of the users fac + general faculty sources
						userData.set(source.id, true);
					}
					else if(-1 == faculty)
					{
						// genral faculty
						userData.set(source.id, true);
					}
					else // other than the faculty of the user - disable
					{
						userData.set(source.id, false);
					}
				}
				userData.save();
			}

			// save that this was done
			settings.edit().putBoolean("isNewsChanger", false).apply();
		}
	}

	/**
	 * Decides whether to download from the age of the entity whose type is strUrl, in the same way
	 * as getFBFeedAsync. The success path ignores the file it is given: it loads the source list
	 * and the news list as JSON and gives the handler the news items whose source is enabled.
	 */
	public void getRSSFeedAsync(final String strUrl, final AsyncHandler handler, long timeout, final boolean cache)
	{
		boolean isUpdate = false;
		Entity ent;
		ent = getEntity(strUrl);
		if(ent != null)
		{
			Date date = Calendar.getInstance().getTime();
			if((date.getTime() - ent.timestamp.getTime()) > RSS_UPDATE_PERIOD)
			{
				isUpdate = true;

			}
			else
			{
				isUpdate = cache;
			}
		}
		else
		{
			isUpdate = cache;
		}

		// The third argument passed on is isUpdate, so a stale entity always makes getFileAsync
		// try the network.
		getFileAsync( strUrl, new AsyncHandler()
		{
			@Override
			public void doRun( Object file )
			{

				// URL JSON Parser
				JSONPars jParser = new JSONPars();




				// The global entity holds one boolean per source id, and that value decides
				// whether items from the source are shown.
				Storage.Entity userData = app.global();


				//clear the news source cache vector
				Application.NewsSourceList.clear();

				// Retrieving the news content
				String url = "http://app-backend.example/api_unified_news/unified_news.json";
				String sources_url = "http://app-backend.example/api_unified_news/_sources.php";
				// Both JSON arrays are fetched in this callback; a null result would make the
				// loops below fail.
				JSONArray json = jParser.getJSONFromUrl(url);
				JSONArray sources = jParser.getJSONFromUrl(sources_url);

				try
				{
					System.out.println(sources.getJSONArray(0).get(1).toString());
				}
				catch(JSONException e)
				{
					System.err.println("not worked");
					e.printStackTrace();
				}

				// Each source row is read by position: parser, link, faculty, title, id, region; a
				// row that fails to parse is skipped and the other rows are still read.
				for(int i = 0; i < sources.length(); i++)
				{
					try
					{
						// create the news sources
						String source_parser = sources.getJSONArray(i).get(0).toString();
						String source_link = sources.getJSONArray(i).get(1).toString();
						String source_faculty = sources.getJSONArray(i).get(2).toString();
						String source_title = sources.getJSONArray(i).get(3).toString();
						String source_id = sources.getJSONArray(i).get(4).toString();
						String source_region = sources.getJSONArray(i).get(5).toString();
						Log.d("SYNC DATA", "sync data - id " + source_id);

						// A source id that has no saved setting yet starts enabled, and a setting
						// that already exists is never overwritten here.
						if(!userData.has(source_id))
						{
							userData.set(source_id,true);
						}


						NewsSourceItem source = new NewsSourceItem(source_parser, source_link, source_faculty, source_title, source_id, source_region);

						Application.NewsSourceList.add(source);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				// Must run after the list is filled, because checkFirstRun works through
				// Application.NewsSourceList.
				checkFirstRun();


				try
				{
					ArrayList<NewsItem> newsFilteredList = new ArrayList<>();
					newsFilteredList.clear();
					for(int i = 0; i < json.length(); i++)
					{
						JSONObject c = json.getJSONObject(i);

						try
						{
							NewsItem item = new NewsItem();
							String title = c.getString("title");
							String description = c.getString("description");
							String image = c.getString("image");
							String thumbnail = c.getString("thumbnail");
							String sourceTitle = c.getString("sourceTitle");
							String detailTitle = c.getString("detailTitle");

							String sourceID = c.getString("guid");

							String strTimestamp = c.getString("date");
							int intTimestamp = Integer.parseInt(strTimestamp);
							// The JSON date is in seconds; multiplying by the long
							// SECOND_IN_MILLIS gives milliseconds without int overflow, for
							// example 1,000 becomes 1,000,000.
							Timestamp ts = new Timestamp(intTimestamp * DateUtils.SECOND_IN_MILLIS);
							Date date = new Date(ts.getTime());

							String link = c.getString("link");

							int fac = c.getInt("faculty");
							int source = c.getInt("source");

							item.source_ID = sourceID;
							item.link = link;
							item.date = date;
							item.setTitle(title);
							item.sourceTitle = sourceTitle;
							item.setDetailTitle(detailTitle);
							item.setDescription(description);
							item.setImage(image);
							item.setThumbnail(thumbnail);
							item.setFaculty(fac);
							item.setSource(source);


							// Items are kept when the setting under their guid is true or missing;
							// any parse error above drops only that one item.
							if(userData.get(item.source_ID).bool(true))
							{
								newsFilteredList.add(item);
							}
							userData.save();

						}
						catch(Exception e)

						{



							try{
								System.out.println("da fehlte was");
								System.out.println(e.getMessage());

							}
							catch(Exception ex1)
							{


							}}

					}
					// Even if every item was dropped, run is called with an empty list; abort is
					// called only when a JSON item can't be read at all.
					handler.run(newsFilteredList);
				}
				// catch json errors etc. and return them
				catch(Exception e)
				{
					System.out.println("json err");
					handler.abort(e);

				}
			}//<-run

			@Override
			public void doAbort(Object file)
			{
				try
				{
					// The file given to abort is parsed as RSS, even though the success path uses
					// the JSON data instead.
					handler.abort(RSSParser.parse(new FileInputStream((File) file)));
				}
				catch(Exception e){handler.abort(e);}
			}
		}, timeout, isUpdate);
	}

	/**
	 * Returns the person entities found by UnivisProvider, or null when the search throws.
	 */
	public Vector<Entity> getUnivisPersons(String name, AsyncHandler handler, boolean onlyCache)
	{
		Vector<Entity> persons = null;

		try
		{
			UnivisProvider.Univis result = UnivisProvider.searchPerson(name, handler, null);
			persons = result.vectorPerson;
		}
		catch(Exception e)
		{
			persons = null;
		}

		return persons;
	}

	/**
	 * Returns the lecture search result, or null when the search throws.
	 */
	public UnivisProvider.Univis getUnivisLectures(String lecturer, String id, AsyncHandler handler, boolean onlyCache)
	{
		UnivisProvider.Univis veranst = null;
		try
		{
			veranst = UnivisProvider.searchLecture(lecturer, handler, id);
		}
		catch(Exception e) {}
		return veranst;
	}

	public Entity createEntity(String type)
	{
		return createEntity(type, false);
	}

	/**
	 * With checkDb the first stored row of that type is returned; otherwise, or when there is
	 * none, a new entity with id -1 is made, and it gets a row only when save() is called.
	 */
	public Entity createEntity(String type, boolean checkDb)
	{
		Entity entity = null;

		if(checkDb)
			entity = getEntity(type);

		if(entity == null)
		{
			entity = new Entity();
			entity.type = type;
		}

		return entity;
	}

	/**
	 * Only the row is removed; an Entity object still in memory keeps its id, and calling save()
	 * on it would write the row back through INSERT OR REPLACE.
	 */
	public void deleteEntity(long id)
	{
		db.execSQL("DELETE FROM entity WHERE entity_id=?", new String[] { String.valueOf(id) });
	}

	public Entity getEntity(long id)
	{
		Entity entity = null;
		Cursor cursor = db.rawQuery("SELECT entity_id, type, data, keywords, timestamp FROM entity WHERE entity_id=?", new String[] { String.valueOf(id) });

		if(cursor.moveToFirst())
		{
			entity = new Entity();
			entity.entity_id = cursor.getInt(0);
			entity.type = cursor.getString(1);
			entity.rawData = cursor.getString(2);
			entity.keywords = cursor.getString(3);
			entity.timestamp = new Timestamp(cursor.getLong(4));
		}
		cursor.close();

		return entity;
	}

	/**
	 * With no ORDER BY, which row comes first when several rows share a type is up to SQLite.
	 */
	public Entity getEntity(String type)
	{
		Entity entity = null;
		Vector<Entity> list = getEntitys(type);

		if(list.size() > 0)
			entity = list.get(0);

		return entity;
	}

	/**
	 * Returns an empty vector when no rows match; the data stays encoded until a method on the
	 * entity triggers deserialize.
	 */
	public Vector<Entity> getEntitys(String type)
	{
		Vector<Entity> list = new Vector<>();
		Cursor cursor = db.rawQuery("SELECT entity_id, data, keywords, timestamp FROM entity WHERE type=?", new String[] { type });

		if(cursor.moveToFirst())
		{
			do
			{
				Entity entity = new Entity();
				entity.entity_id = cursor.getInt(0);
				entity.type = type;
				entity.rawData = cursor.getString(1);
				entity.keywords = cursor.getString(2);
				entity.timestamp = new Timestamp(cursor.getLong(3));
				list.add(entity);
			}while(cursor.moveToNext());
		}
		cursor.close();

		return list;
	}

	/**
	 * Prints every row's decoded contents and then the names in the files directory, where
	 * getFileAsync keeps its downloads.
	 */
	public void debugPrintDb()
	{
		Cursor cursor = db.rawQuery("SELECT entity_id, type, data, keywords, timestamp FROM entity", new String[] { });

		if(cursor.moveToFirst())
		{
			do
			{
				Entity entity = new Entity();
				entity.entity_id = cursor.getInt(0);
				entity.type = cursor.getString(1);
				entity.rawData = cursor.getString(2);
				entity.keywords = cursor.getString(3);
				entity.timestamp = new Timestamp(cursor.getLong(4));
				entity.debugPrint();
			}while(cursor.moveToNext());
		}
		cursor.close();
		System.out.println("");
		for(String s : app.getFilesDir().list())
			System.out.println("File: "+s);
	}

	/**
	 * Deletes only the files directly inside the cache directory; listFiles returns null when the
	 * directory can't be read.
	 */
	private void clearCacheFolder()
	{
		File[] files = app.getCacheDir().listFiles();
		if(files != null)
		{
			for(File f : files)
				f.delete();
		}
	}

	/**
	 * A database row that acts as a Node: each accessor first calls deserialize and then passes
	 * the call to the wrapped data node, so changes exist only in memory until save() is called.
	 */
	public class Entity extends Node
	{
		private static final long serialVersionUID = -2239536924343209274L;
		public long entity_id;
		public String type;
		private String rawData;
		/**
		 * Holds the decoded tree; while the row has not been decoded yet, only rawData is set.
		 */
		private Node data;
		public String keywords;
		public Timestamp timestamp;

		private Entity()
		{
			this.entity_id = -1;
			this.type = null;
			this.rawData = null;
			this.data = null;
			this.keywords = null;
			this.timestamp = null;
		}

		public Entity(Node data, String type)
		{
			this.entity_id = -1;
			this.type = null;
			this.rawData = null;
			this.data = data;
			this.keywords = null;
			this.timestamp = null;
			this.type = type;
		}

		/**
		 * After a successful decode rawData is cleared, so later calls do no work; data that can't
		 * be decoded, or no data at all, becomes an empty Dictionary so accessors never see null.
		 */
		public synchronized void deserialize()
		{
			String rawData = this.rawData;

			if(rawData != null)
			{
				try {
					byte[] bytes = Base64.decode(rawData, Base64.DEFAULT);
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
					this.data = (Node) ois.readObject();
					this.rawData = null;
				}
				catch(Exception ex)
				{
					this.data = null;
				}
			}

			if(this.data == null)
				this.data = new Dictionary();
		}

		/**
		 * When data was never decoded but rawData exists, rawData is kept as it is, so saving an
		 * untouched entity writes back the same text.
		 */
		public synchronized void serialize()
		{
			if(data == null && rawData == null)
				data = new Dictionary();

			if(data != null)
			{
				try
				{
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(outputStream);
					oos.writeObject(data);
					oos.close();
					rawData = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
				}
				catch(Exception ex)
				{
					rawData = null;
				}
			}
		}

		/**
		 * Every save sets the timestamp to now, which the feed methods use as the time of the last
		 * download.
		 */
		public void save()
		{
			serialize();
			timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());

			// A new entity gets the row id that insert returns; later saves replace that row by
			// its id.
			if(entity_id == -1)
			{
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("data", rawData);
				values.put("keywords", keywords);
				values.put("timestamp", timestamp.getTime());
				entity_id = db.insert("entity", null, values);
			}
			else
				db.execSQL("INSERT OR REPLACE INTO entity (entity_id, type, data, keywords, timestamp) VALUES(?,?,?,?,?)", 
						new String[] { String.valueOf(entity_id), type, rawData, keywords, String.valueOf(timestamp.getTime()) });
		}

		/**
		 * Returns the decoded tree, decoding it first if needed.
		 */
		public Node getNode()
		{
			if(data == null)
				deserialize();
			return data;
		}

		@Override
		public String string(String alt)
		{
			this.deserialize();
			return this.data.string(alt);
		}

		@Override
		public boolean bool(boolean alt)
		{
			this.deserialize();
			return this.data.bool(alt);
		}

		@Override
		public long integer(long alt)
		{
			this.deserialize();
			return this.data.integer(alt);
		}

		@Override
		public double number(double alt)
		{
			this.deserialize();
			return this.data.number(alt);
		}

		@Override
		public Node get(String key)
		{
			this.deserialize();
			return this.data.get(key);
		}

		@Override
		public Node get(int index)
		{
			this.deserialize();
			return this.data.get(index);
		}

		@Override
		public boolean set(String value)
		{
			this.deserialize();
			return this.data.set(value);
		}

		@Override
		public boolean set(Node node)
		{
			this.deserialize();
			return this.data.set(node);
		}

		@Override
		public boolean set(Node node, int index)
		{
			this.deserialize();
			return this.data.set(node, index);
		}

		/**
		 * Through this override, the typed Node.set(key, boolean) and similar overloads reach the
		 * wrapped Dictionary, so set(id, false) stores the Attribute "false" and bool later reads
		 * it back as false.
		 */
		@Override
		public boolean set(String key, String value)
		{
			this.deserialize();
			return this.data.set(key, value);
		}

		@Override
		public boolean has(String key)
		{
			this.deserialize();
			return this.data.has(key);
		}

		@Override
		public boolean has(int index)
		{
			this.deserialize();
			return this.data.has(index);
		}

		@Override
		public void remove(String key)
		{
			this.deserialize();
			this.data.remove(key);
		}

		@Override
		public void remove(int index)
		{
			this.deserialize();
			this.data.remove(index);
		}

		@Override
		public int length()
		{
			this.deserialize();
			return this.data.length();
		}

		@Override
		public String getJSON()
		{
			this.deserialize();
			return this.data.getJSON();
		}

		/**
		 * Prints through app.DLog in the form timestamp:id:type:json, with "null" when the entity
		 * has not been saved yet.
		 */
		@Override
		public void debugPrint()
		{
			String print = timestamp != null ? timestamp.toGMTString() : "null";
			print += ":";
			print += entity_id;
			print += ":";
			print += type;
			print += ":";
			print += getJSON();
			app.DLog(print);
		}
	}

	/**
	 * Null-object base: every read returns the given alternate or the shared empty node, every
	 * write returns false, and the key is used only when the node is stored in a Dictionary.
	 */
	public static class Node implements Serializable
	{
		private static final long serialVersionUID = -7443873916810761407L;
		private static Node emptyInstance = null;

		protected String key;

		protected Node()
		{
			this.key = null;
		}

		/**
		 * The same empty instance is returned for every missing key or index, so it must never be
		 * changed.
		 */
		public static synchronized Node emptyNode()
		{
			if(emptyInstance == null)
				emptyInstance = new Node();
			return emptyInstance;
		}

		public String string(String alt)
		{
			return alt;
		}

		public boolean bool(boolean alt)
		{
			return alt;
		}

		public long integer(long alt)
		{
			return alt;
		}

		public double number(double alt)
		{
			return alt;
		}

		public Node get(String key)
		{
			return emptyNode();
		}

		public Node get(int index)
		{
			return emptyNode();
		}

		public boolean set(String value)
		{
			return false;
		}

		public boolean set(String key, String value)
		{
			return false;
		}

		public boolean set(Node node)
		{
			return false;
		}

		public boolean set(Node node, int index)
		{
			return false;
		}

		/**
		 * Numbers and booleans are stored as their string form, for example set("v", 3) stores
		 * "3".
		 */
		public boolean set(String key, int value)
		{
			return set(key, String.valueOf(value));
		}

		public boolean set(String key, long value)
		{
			return set(key, String.valueOf(value));
		}

		public boolean set(String key, float value)
		{
			return set(key, String.valueOf(value));
		}

		public boolean set(String key, double value)
		{
			return set(key, String.valueOf(value));
		}

		public boolean set(String key, boolean value)
		{
			return set(key, String.valueOf(value));
		}

		public boolean has(String key)
		{
			return false;
		}

		public boolean has(int index)
		{
			return false;
		}

		public void remove(String key) {}

		public void remove(int index) {}

		public int length()
		{
			return 0;
		}

		public String getJSON()
		{
			return null;
		}

		public synchronized void serialize()
		{
		}

		public synchronized void deserialize()
		{
		}

		public void debugPrint()
		{
			String json = getJSON();
			if(json == null)
				json = "null";
			System.out.println(json);
		}

		/**
		 * Maps each key to a child node, using the child's own key field as the map key.
		 */
		public static class Dictionary extends Node
		{
			private static final long serialVersionUID = 8365265213664575267L;
			private HashMap<String, Node> value;

			public Dictionary()
			{
				this.value = new HashMap<String, Node>();
			}

			public Dictionary(String key)
			{
				this.value = new HashMap<String, Node>();
				this.key = key;
			}

			@Override
			public Node get(String key)
			{
				Node node = value.get(key);
				return node != null ? node : super.get(key);
			}

			/**
			 * A node without a key is refused and false is returned; a node with a key that is
			 * already present replaces the old one.
			 */
			@Override
			public boolean set(Node node)
			{
				boolean result = false;
				if(node != null && node.key != null)
				{
					value.put(node.key, node);
					result = true;
				}
				return result;
			}

			/**
			 * Dictionaries have no order, so the index is ignored.
			 */
			@Override
			public boolean set(Node node, int index)
			{
				return set(node);
			}

			@Override
			public boolean set(String key, String value)
			{
				return set(new Attribute(key, value));
			}

			/**
			 * Keys are written without quotes and the entries come out in HashMap order, for
			 * example {version:"3"}.
			 */
			@Override
			public String getJSON()
			{
				StringBuilder json = new StringBuilder();
				json.append("{");

				boolean first = true;
				for(Map.Entry<String, Node> e : value.entrySet())
				{
					if(first)
						first = false;
					else
						json.append(",");
					json.append(e.getKey()+":"+e.getValue().getJSON());
				}

				json.append("}");
				return json.toString();
			}

			@Override
			public boolean has(String key)
			{
				return value.get(key) != null;
			}

			@Override
			public void remove(String key)
			{
				value.remove(key);
			}
		}

		/**
		 * An ordered list of nodes; set(Node) appends, while set(Node, index) only replaces an
		 * index that already exists.
		 */
		public static class Array extends Node
		{
			private static final long serialVersionUID = -1542613199181380421L;
			private ArrayList<Node> value;

			public Array()
			{
				this.value = new ArrayList<Node>();
			}

			public Array(String key)
			{
				this.value = new ArrayList<Node>();
				this.key = key;
			}

			@Override
			public Node get(int index)
			{
				// An index past the end gives the shared empty node instead of throwing.
				return value.size() > index ? value.get(index) : super.get(index);
			}

			@Override
			public boolean set(String value)
			{
				boolean result = false;
				if(value != null)
				{
					Attribute attribute = new Attribute();
					attribute.set(value);
					this.value.add(attribute);
					result = true;
				}
				return result;
			}

			@Override
			public boolean set(Node node)
			{
				boolean result = false;
				if(node != null)
				{
					value.add(node);
					result = true;
				}
				return result;
			}

			@Override
			public boolean set(Node node, int index)
			{
				boolean result = false;

				if(node != null && value.size() > index)
				{
					value.set(index, node);
					result = true;
				}

				return result;
			}

			@Override
			public String getJSON()
			{
				StringBuilder json = new StringBuilder();
				json.append("[");

				boolean first = true;
				for(Node node : value)
				{
					if(first)
						first = false;
					else
						json.append(",");
					json.append(node.getJSON());
				}

				json.append("]");
				return json.toString();
			}

			@Override
			public int length()
			{
				return value.size();
			}

			/**
			 * True for an index below the size; there is no check for negative values.
			 */
			@Override
			public boolean has(int index)
			{
				return value.size() > index;
			}

			@Override
			public void remove(int index)
			{
				if(value.size() > index)
					value.remove(index);
			}
		}

		/**
		 * A leaf that holds one string, which the typed readers parse when they are called.
		 */
		public static class Attribute extends Node
		{
			private static final long serialVersionUID = -2232763559354803531L;
			private String value;

			public Attribute()
			{
				this.value = null;
			}

			public Attribute(String key)
			{
				this.value = null;
				this.key = key;
			}

			public Attribute(String key, String value)
			{
				this.value = value;
				this.key = key;
			}

			@Override
			public String string(String alt)
			{
				return this.value != null ? this.value : alt;
			}

			@Override
			public boolean bool(boolean alt)
			{
				// "0" or "false" gives false and "1" or "true" gives true, ignoring case for the
				// words; any other text, such as "yes", gives alt.
				if(value.equals("0") || value.equalsIgnoreCase("false"))
					return false;
				else if(value.equalsIgnoreCase("true") || value.equals("1"))
					return true;
				return alt;
			}

			/**
			 * Text that doesn't parse as a long, including a null value, gives alt.
			 */
			@Override
			public long integer(long alt)
			{
				try
				{
					return Long.parseLong(value);
				}
				catch(Exception ex)
				{
					return alt;
				}
			}

			@Override
			public double number(double alt)
			{
				try
				{
					return Double.parseDouble(value);
				}
				catch(Exception ex)
				{
					return alt;
				}
			}

			@Override
			public boolean set(String value)
			{
				this.value = value;
				return true;
			}

			@Override
			public String getJSON()
			{
				return value == null ? "\"\"" : "\""+value+"\"";
			}
		}
	}

	/**
	 * Synchronized, so parallel first calls still create a single instance and open the database
	 * once.
	 */
	public static synchronized Storage sharedStorage()
	{
		if(sharedInstance == null)
			sharedInstance = new Storage();
		return sharedInstance;
	}
}
