/*
 * Loads canteen menus into locally stored entities and shows them as a preview card and as list
 * rows. asyncInitData reads the stored "mensa_menu" entities, deserializes them, sets dataInited
 * and calls updateData. updateData fetches a JSON list of canteens, creates entities for unknown
 * ids, and for menus older than a week parses each canteen's page into a "dish" array of
 * dictionaries holding day, month, year, prices and pictograms. The fields arrayMensaMenu,
 * tmpCurMenu, isReady and isDataUpdating are written on the worker thread and read on the main
 * thread, which gets its updates through app.runInMainThread callbacks. getNextDate,
 * getPreviousDate and getDish walk the dish array in stored order, comparing dates as yyyymmdd
 * integers, and getDish sets hasNext and hasPrevious for the fragment's day navigation.
 */
package de.velbetia.wiso.module;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage.Entity;
import de.velbetia.wiso.Storage.Node;
import de.velbetia.wiso.ui.FragmentMensa;
import de.velbetia.wiso.ui.FragmentSettingsMensa;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.JSONPars;
import de.velbetia.wiso.utils.Mensa;
import de.velbetia.wiso.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Diese Klasse ist fuer den Inhalt der Mensa-Speiseplaene zustaendig
 */
public final class ModuleMensa extends ContentModule {
	/**
	 * Stored menu entities; updateData replaces this with a new Vector holding the newly created
	 * entities first, followed by the previous ones.
	 */
	public Vector<Entity> arrayMensaMenu;
	/**
	 * Written by getDish: true only when its scan stopped early because more dishes follow the
	 * shown day.
	 */
	public boolean hasNext = false;
	/**
	 * Written by getDish: true when the requested day is after today, unless the day's dishes
	 * start at the first stored dish.
	 */
	public boolean hasPrevious = false;
	// arrayMensaMenu und dataInited ohne Initialisierung: asyncInitData laeuft im Thread von ContentModule, evtl. schon vor den Feldinitialisierungen
	private boolean dataInited;
	/**
	 * Becomes true only inside setReadyState's main-thread callback, so it lags behind the end of
	 * updateData.
	 */
	private boolean isReady = false;
	/**
	 * Starts true so that isReady() cannot start a second update before asyncInitData's own
	 * updateData call has run.
	 */
	private boolean isDataUpdating = true;
	public Calendar selectedDate = null;
	/**
	 * Menu chosen by asyncInitData or updateData for the next preview; createPreview uses it once
	 * and clears it, after which it falls back to getCurrentMensaMenu.
	 */
	private Entity tmpCurMenu = null;
	/**
	 * Last fragment returned by getFragment; refreshed after data changes when not null.
	 */
	public FragmentMensa fragment = null;

	public ModuleMensa() {
		title = app.getResources().getString(R.string.module_title_mensa);
		// Setzt die Erlaubte Target Gruppe
		faculty[0] = 1;
		faculty[1] = 0;
		faculty[2] = 0;
		faculty[3] = 0;
		faculty[4] = 0;
		faculty[5] = 0;
	}

	/** **************** DATA ******************* **/

	@Override
	protected void asyncInitData() {
		arrayMensaMenu = storage.getEntitys("mensa_menu");
		// current_mensa holds the entity_id of the selected menu, with -2 meaning none is selected
		// yet.
		long current_mensa_id = data.get("current_mensa").integer(-2);

		// Sets current menu
		for (final Entity m : arrayMensaMenu) {
			if (m.entity_id == current_mensa_id) {
				m.deserialize();
				app.runInMainThread(new Runnable() {

					@Override
					public void run() {
						tmpCurMenu = m;
						updatePreview(app.shouldAnimate());
					}
				});
				break;
			}
		}

		// Deserializes every menu, including the current one a second time.
		for (Entity m : arrayMensaMenu) {
			m.deserialize();
		}

		// Must be set before updateData so getCurrentMensaMenu and isReady() treat the loaded list
		// as usable.
		dataInited = true;
		updateData(false);
	}

	/**
	 * Posts both the fragment refresh and isReady = true to the main thread, so isReady() returns
	 * true only after that callback has run, not when this method returns.
	 */
	private synchronized void setReadyState() {
		app.runInMainThread(new Runnable() {

			@Override
			public void run() {
				if (fragment != null) {
					fragment.update();
				}
				isReady = true;
			}
		});
	}

	/**
	 * synchronized on the module, so the call from asyncInitData and the retry thread started by
	 * isReady() never overlap; skipUpdate true would only create entities for new ids without
	 * refetching any menu.
	 */
	private synchronized void updateData(boolean skipUpdate) {
		isDataUpdating = true;
		// One timestamp serves both for the staleness check and as the saved last_update.
		long time = new Date().getTime();

		Vector<Entity> addMensen = new Vector<Entity>();

		String url = "http://mensa-api.example/api_sw_mensa/mensen.php";
		List<Mensa> mensazuvliste = new ArrayList<Mensa>();
		try {
			// Holen der Mensazuvliste mit zugehoerigen Cafeterien von der API
			// Anlegen des httpClients
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Instanzieren des JSONParsers
			JSONPars jParser = new JSONPars();
			// Abrufen des JSONObjekts
			JSONArray json = jParser.getJSONFromUrl(url);
			HttpGet getMensen = new HttpGet(url);
			// Fuehrt tatsaechlich aus was vor eingestellt wurde
			HttpResponse response = httpClient.execute(getMensen);
			BufferedReader br = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent(), "UTF-8"));
			// liest nur eine Zeile der Antwort, das Ergebnis wird nicht verwendet
			br.readLine();
			// A JSONException in one array entry skips only that canteen; the loop continues with
			// the next index.
			mensazuvliste = new ArrayList<Mensa>();
			for (int i = 0; i < json.length(); i++) {
				try {
					// Selektiere JSONObject anhand seiner "Nummer"
					JSONObject jsonobject = json.getJSONObject(i);
					// Hole aus entsprechendem JSONobjekt Informationen und speichere
					// diese in ArrayList mensazuvliste ab
					final String id = jsonobject.getString("id");
					final String name = jsonobject.getString("name");
					final String dataLink = jsonobject.getString("url");
					mensazuvliste.add(new Mensa(id, name, dataLink));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// If anything fails before the loop, for example the download, the list stays empty,
			// no menu is touched, and the module still becomes ready below.
			e.printStackTrace();
		}

		for (int i = 0; i < mensazuvliste.size(); i++) {
			Document docMensa = null;
			Node.Array dishes = new Node.Array("dish");
			// Matches the API id against the "id" field of the menus loaded so far; entities
			// created in this loop are only merged into arrayMensaMenu at the end.
			Entity mensa_menu = getMensaMenu(mensazuvliste.get(i).getID());

			// A new entity has no last_update, which reads as 0, so unless skipUpdate is set it is
			// fetched in the same pass.
			if (mensa_menu == null) {
				mensa_menu = storage.createEntity("mensa_menu");
				mensa_menu.set("id", mensazuvliste.get(i).getID());
				mensa_menu.save();
				addMensen.add(mensa_menu);
			}
			// Example: with last_update 0, 0 <= time - 604800000 holds for any current time, so
			// the menu is fetched; a menu saved less than a week ago is left as it is.
			long last_update = mensa_menu.get("last_update").integer(0);

			// Ueberprueft, ob Update notwendig (aelter als eine Woche)
			if (!skipUpdate && last_update <= time - DateUtils.WEEK_IN_MILLIS) {
				// Holt sich Daten des Speiseplans der Mensa
				// Erstellt die Verbindung mit dem verbinden werden soll
				try {
					// On failure docMensa stays null, the menu and its last_update are kept, and
					// the next update retries.
					docMensa = Jsoup.connect(mensazuvliste.get(i).getUrl()).get();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				if (docMensa != null) {
					// Erstellung der Tage auf aktuelle Woche bezogen
					Elements tage = docMensa.select("tag");

					// Speichern auf lokalen Speicher
					mensa_menu.set(dishes);
					mensa_menu.set("id", mensazuvliste.get(i).getID());
					mensa_menu.set("name", mensazuvliste.get(i).getName());

					for (int j = 0; j < tage.size(); j++) { // j = Speiseplage

						// TODO: refactor
						// Holt die aktuelle Speisen und merk diese ab
						Elements speisen = tage.get(j).select("item");
						String unixtime = tage.get(j).attr("timestamp");

						// The timestamp is in seconds; it is shifted 20 hours forward before
						// converting to milliseconds, e.g. 0 becomes (0 + 72000) * 1000 = 72000000
						// ms, and it is formatted in the device's time zone.
						Date d = new Date((Long.parseLong(unixtime) + 20 * 3600) * 1000);

						SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");

						// dateStr always has the form dd.MM.yyyy, which the fixed substring
						// offsets below depend on: 0-2 day, 3-5 month, 6-10 year.
						String dateStr = dateformat.format(d);

						// Speisen sichten
						for (int h = 0; h < speisen.size(); h++) { // h = Speisen
							Node.Dictionary speiseninfos = new Node.Dictionary();
							speisen.get(h)
									.getElementsByTag("category").get(0).text();
							String speise = speisen.get(h)
									.getElementsByTag("title").get(0).text();
							String preis1 = speisen.get(h)
									.getElementsByTag("preis1").get(0).text();
							String preis2 = speisen.get(h)
									.getElementsByTag("preis2").get(0).text();
							String preis3 = speisen.get(h)
									.getElementsByTag("preis3").get(0).text();
							String allergene = speisen.get(h)
									.getElementsByTag("piktogramme").get(0).text();
							// Ueberprueft ob Speise vorhanden
							if (speise.length() > 2) {
								String monat = dateStr.substring(3, 5);
								String tag = dateStr.substring(0, 2);
								String jahr = dateStr.substring(6, 10);

								speiseninfos.set("day", tag);
								speiseninfos.set("month", monat);
								speiseninfos.set("year", jahr);
								speiseninfos.set("date", "23");
								speiseninfos.set("desc", speise);
								speiseninfos.set("costStudent", preis1);
								speiseninfos.set("costEmployee", preis2);
								speiseninfos.set("costGuest", preis3);
								speiseninfos.set("pictogramme", allergene);
								dishes.set(speiseninfos);

							}
						}
					}

					// last_update is written only after a page was fetched and parsed, so the menu
					// is not fetched again for a week.
					mensa_menu.set("last_update", String.valueOf(time));
					mensa_menu.save();
					// When no menu is selected yet, the first menu fetched successfully becomes
					// the selection, and the preview and fragment are refreshed on the main
					// thread.
					if (data.get("current_mensa").integer(-2) == -2) {
						data.set("current_mensa", mensa_menu.entity_id);
						data.save();
						tmpCurMenu = mensa_menu;
						app.runInMainThread(new Runnable() {

							@Override
							public void run() {
								updatePreview(app.shouldAnimate());
								if (fragment != null) {
									fragment.update();
								}
							}
						});
					}
				}
			}
		}

		// Newly created menus come first, so they are placed before the previously stored ones.
		addMensen.addAll(arrayMensaMenu);
		arrayMensaMenu = addMensen;

		// The ready callback is posted before isDataUpdating is cleared, so isReady() cannot start
		// another update while this one is finishing.
		setReadyState();
		isDataUpdating = false;
	}

	/**
	 * Linear search by the "id" field; entities without an id read as "FALSE_", and null is
	 * returned when nothing matches, so id must not be null.
	 */
	private Entity getMensaMenu(String id) {
		Entity mensa_menu = null;
		for (ListIterator<Entity> li = this.arrayMensaMenu.listIterator(); li
				.hasNext();) {
			mensa_menu = li.next();
			if (id.equals(mensa_menu.get("id").string("FALSE_"))) {
				return mensa_menu;
			}

		}
		return null;
	}

	/**
	 * Returns null until asyncInitData has set dataInited; otherwise it resolves the stored
	 * entity_id to the menu's "id" field and looks that up.
	 */
	public Entity getCurrentMensaMenu() {
		if (dataInited) {
			String id = "";
			for (Entity m : this.arrayMensaMenu) {
				if (m.entity_id == data.get("current_mensa").integer(-2)) {
					id = m.get("id").string("");
					break;
				}
			}

			Entity ret = getMensaMenu(id);

			// If the stored selection no longer matches, the first menu becomes the selection and
			// is persisted; the result stays null only when the list is empty.
			if (ret == null) {
				if (arrayMensaMenu.size() > 0) {
					ret = arrayMensaMenu.firstElement();
					data.set("current_mensa", ret.entity_id);
					data.save();
				}
			}

			return ret;
		}

		return null;
	}

	/**
	 * @param sel_Mensa
	 * @param current_date
	 * @return Calendar of the first dish on or after current_date, or null
	 */
	public Calendar getNextDate(Node sel_Mensa, Calendar current_date) {
		// Assumes dishes are stored in ascending date order and returns the first dish dated on or
		// after current_date, keeping its time of day.
		int dishCount;
		if (sel_Mensa == null || current_date == null) {
			return null;
		}
		dishCount = sel_Mensa.get("dish").length();
		Calendar next_date = (Calendar) current_date.clone();

		for (int i = 0; i < dishCount; i++) {
			int day2 = (int) sel_Mensa.get("dish").get(i).get("day")
					.integer(0);
			int month2 = (int) sel_Mensa.get("dish").get(i).get("month")
					.integer(0);
			int year2 = (int) sel_Mensa.get("dish").get(i).get("year")
					.integer(0);

			int day1 = current_date.get(Calendar.DAY_OF_MONTH);
			int month1 = current_date.get(Calendar.MONTH) + 1;
			int year1 = current_date.get(Calendar.YEAR);

			// Dates compare as year*10000 + month*100 + day with 1-based months, e.g. day 7 of
			// month 3 gives year*10000 + 307, which sorts the same as the dates.
			if (year2 * 10000 + month2 * 100 + day2 >= year1 * 10000 + month1
					* 100 + day1) {
				next_date.set(Calendar.DAY_OF_MONTH, day2);
				next_date.set(Calendar.MONTH, month2 - 1);
				next_date.set(Calendar.YEAR, year2);
				return next_date;
			}

		}
		return null;
	}

	/**
	 * @param sel_Mensa
	 * @param current_date
	 * @return Calendar of the last dish on or before current_date, or null if
	 *         none is found or it lies in the past
	 */
	public Calendar getPreviousDate(Node sel_Mensa, Calendar current_date) {
		// Scans the dishes backwards and takes the last one dated on or before current_date.
		int dishCount;
		if (sel_Mensa == null || current_date == null) {
			return null;
		}
		dishCount = sel_Mensa.get("dish").length();

		Calendar previous_date = (Calendar) current_date.clone();

		for (int i = dishCount - 1; i > -1; i--) {
			int day2 = (int) sel_Mensa.get("dish").get(i).get("day")
					.integer(0);
			int month2 = (int) sel_Mensa.get("dish").get(i).get("month")
					.integer(0);
			int year2 = (int) sel_Mensa.get("dish").get(i).get("year")
					.integer(0);

			int day1 = current_date.get(Calendar.DAY_OF_MONTH);
			int month1 = current_date.get(Calendar.MONTH) + 1;
			int year1 = current_date.get(Calendar.YEAR);

			if (year2 * 10000 + month2 * 100 + day2 <= year1 * 10000 + month1
					* 100 + day1) {
				previous_date.set(Calendar.DAY_OF_MONTH, day2);
				previous_date.set(Calendar.MONTH, month2 - 1);
				previous_date.set(Calendar.YEAR, year2);
				// A match that lies before today yields null, so the user cannot navigate into
				// past days.
				return isPast(previous_date) ? null : previous_date;
			}
		}
		return null;
	}

	/**
	 * True when day is today or earlier, ignoring time of day; both keys use 0-based months, so
	 * the comparison stays consistent.
	 */
	private boolean isTodayOrPast(Calendar day) {
		if (day != null) {
			Calendar cal = Calendar.getInstance();
			// today
			int day1 = cal.get(Calendar.DAY_OF_MONTH);
			int month1 = cal.get(Calendar.MONTH);
			int year1 = cal.get(Calendar.YEAR);
			// given day
			int day2 = day.get(Calendar.DAY_OF_MONTH);
			int month2 = day.get(Calendar.MONTH);
			int year2 = day.get(Calendar.YEAR);

			if (year1 * 10000 + month1 * 100 + day1 >= year2 * 10000 + month2
					* 100 + day2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when day is strictly before today.
	 */
	private boolean isPast(Calendar day) {
		if (day != null) {
			Calendar cal = Calendar.getInstance();
			if (cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100
					+ cal.get(Calendar.DAY_OF_MONTH) > day.get(Calendar.YEAR)
							* 10000 + day.get(Calendar.MONTH) * 100
							+ day.get(Calendar.DAY_OF_MONTH)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the consecutive run of dishes whose day and month match the given day; the year is
	 * not compared.
	 */
	public Node[] getDish(Entity mensa_menu, Calendar day) {

		Vector<Node> ret = new Vector<Node>();
		if (mensa_menu == null || day == null) {
			// Null input yields an empty array and leaves hasNext and hasPrevious unchanged.
			return Utils.collectionToArray(ret, Node.class);
		}
		hasPrevious = !isTodayOrPast(day);
		int dishCount = mensa_menu.get("dish").length();
		int curDay = day.get(Calendar.DAY_OF_MONTH);
		int curMonth = day.get(Calendar.MONTH) + 1;
		boolean gotDish = false;
		int i = 0;
		for (; i < dishCount; i++) {
			Node dish = mensa_menu.get("dish").get(i);

			int day1 = (int) dish.get("day").integer(-1);
			int month1 = (int) dish.get("month").integer(-1);
			if (day1 != curDay || month1 != curMonth) {
				if (gotDish) {
					// Steps i back to the last matching dish so hasNext below sees that the loop
					// stopped early.
					i--;
					break;
				}
			} else {
				if (!gotDish) {
					if (i == 0) {
						hasPrevious = false;
					}
				}
				gotDish = true;
				ret.add(dish);
			}
		}

		// Example with dishes [A, A, B] where A is the requested day: i stops at 1 after the
		// mismatch at 2, so hasNext is true; requesting B ends the loop with i = 3 and hasNext
		// false.
		hasNext = i != dishCount;

		return Utils.collectionToArray(ret, Node.class);
	}

	/**
	 * Tier 1 shows the employee price, tier 2 the guest price, and any other value the student
	 * price with a euro sign.
	 */
	private String getPrice(Node dish) {
		String ret = null;
		if (dish != null) {
			switch ((int) data.get("tier").integer(0)) {
			case 1:
				ret = "Bed. " + dish.get("costEmployee").string("");
				break;
			case 2:
				ret = "Gast " + dish.get("costGuest").string("");
				break;
			case 0:
			default:
				ret = "Studierende: " + dish.get("costStudent").string("") + "€";
				break;
			}
		}
		return ret;
	}

	/** **************** GUI ******************* **/

	@Override
	protected View createPreview(ViewGroup parent) {
		// Uses the menu handed over by asyncInitData or updateData if one is pending, otherwise
		// the persisted selection.
		Entity curMensa = tmpCurMenu == null ? getCurrentMensaMenu()
				: tmpCurMenu;
		// Shows the dishes of the first day that has dishes from today on; if there is none,
		// getDish returns an empty array.
		Node curDish[] = getDish(curMensa, getNextDate(curMensa, Calendar.getInstance()));

		String dish = null;
		String price = null;
		String icons = "";
		// Cleared so later previews fall back to the persisted selection.
		tmpCurMenu = null;

		if (curDish != null) {
			if (curDish.length > 0) {
				dish = curDish[0].get("desc").string(null);
				price = getPrice(curDish[0]);
				icons = curDish[0].get("pictogramme").string("");
			}
		}
		LayoutInflater inflater = (LayoutInflater) app
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.template_preview_full, parent,
				false);

		ImageView imageBody = view.findViewById(R.id.imageBody);
		ImageView imageAlt = view.findViewById(R.id.imageAlt);
		ImageView iconTitle = view.findViewById(R.id.iconTitle);
		TextView titleText = view.findViewById(R.id.textTitle);
		TextView priceText = view.findViewById(R.id.textTitle2);
		TextView bodyText = view.findViewById(R.id.textBody);
		ImageView img_mensatype = view.findViewById(R.id.titleIcon);

		LinearLayout ll = view.findViewById(R.id.imgitems);

		ll.removeAllViews();
		// Each known pictogram name that occurs as a substring of the pictogram string adds one
		// icon, in this fixed order.
		if (icons.contains("S.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_s);
			ll.addView(img_allergens);
		}
		if (icons.contains("F.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_f);
			ll.addView(img_allergens);
		}
		if (icons.contains("V.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_v);
			ll.addView(img_allergens);
		}
		if (icons.contains("veg.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_veg);
			ll.addView(img_allergens);
		}
		if (icons.contains("W.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_w);
			ll.addView(img_allergens);
		}
		if (icons.contains("G.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_g);
			ll.addView(img_allergens);
		}
		if (icons.contains("R.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_r);
			ll.addView(img_allergens);
		}
		if (icons.contains("L.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_l);
			ll.addView(img_allergens);
		}
		// The default plate icon appears only when the dish has no pictogram string at all,
		// including when no dish was found.
		if (icons.length() == 0) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_default);
			ll.addView(img_allergens);
		}

		titleText.setText(this.title);
		iconTitle.setImageResource(R.drawable.icon_speiseplan);
		imageBody.setImageResource(R.drawable.mensa);

		// Text is shown only when both a dish and a price exist; otherwise the body stays blank
		// and the fallback icon is made visible.
		if (price != null && dish != null) {
			priceText.setText(price);
			bodyText.setText(dish);
		} else {
			priceText.setText("");
			bodyText.setText("");
			imageAlt.setVisibility(View.VISIBLE);
			imageAlt.setImageResource(R.drawable.icon_speiseplan);
		}

		return view;
	}

	public View createDishView(Node dish, View view, ViewGroup parent) {

		// A passed-in view is reused, so every field below must be overwritten.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) app
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listitem_mensa, parent, false);
		}

		String price = "";
		String desc = "";
		String icons = "";
		if (dish != null) {
			price = getPrice(dish);
			desc = dish.get("desc").string("");
			icons = dish.get("pictogramme").string("");
		}

		LinearLayout ll = view.findViewById(R.id.meal_icons);

		// A reused row still holds the previous dish's icons, so they must be removed before new
		// ones are added.
		ll.removeAllViews(); // Delete all Icons

		if (icons.contains("S.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_s);
			ll.addView(img_allergens);
		}
		if (icons.contains("F.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_f);
			ll.addView(img_allergens);
		}
		if (icons.contains("V.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_v);
			ll.addView(img_allergens);
		}
		if (icons.contains("veg.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_veg);
			ll.addView(img_allergens);
		}
		if (icons.contains("W.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_w);
			ll.addView(img_allergens);
		}
		if (icons.contains("G.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_g);
			ll.addView(img_allergens);
		}
		if (icons.contains("R.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_r);
			ll.addView(img_allergens);
		}
		if (icons.contains("L.png")) {
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_l);
			ll.addView(img_allergens);
		}
		if (icons.length() == 0) { // Kommt keine Milch, kein Schwein...
									// etc.
									// Nimm Teller
			ImageView img_allergens = new ImageView(context());
			img_allergens.setBackgroundResource(R.drawable.mensa_default);
			ll.addView(img_allergens);
		}

		((TextView) view.findViewById(R.id.mensaitem_costs)).setText(price);
		((TextView) view.findViewById(R.id.mensaitem_desc)).setText(desc);

		return view;
	}

	public void showSettingsDialog(Fragment host) {
		// Opens the settings dialog on the host activity's fragment manager under the tag
		// "mensaSettings".
		FragmentSettingsMensa.getInstance(this).show(
				host.getActivity().getSupportFragmentManager(),
				"mensaSettings");
	}

	/** **************** OVERIDE ******************* **/

	@Override
	public String notReadyText() {
		return app.string(R.string.mensa_try_later);
	}

	@Override
	public boolean isReady() {
		// Retries the update on a new thread once the stored data is loaded and no update is
		// running; isDataUpdating is set before the thread starts, so repeated calls start only
		// one thread.
		if (dataInited && !isReady && !isDataUpdating) {
			isDataUpdating = true;
			new Thread() {
				@Override
				public void run() {
					updateData(false);
				}

			}.start();
		}

		return isReady;
	}

	@Override
	public Fragment getFragment() {
		// Keeps the fragment so that finished updates can call fragment.update().
		fragment = FragmentMensa.getInstance(this);
		return fragment;
	}

	@Override
	protected String moduleId() {
		return "mensa";
	}
}
