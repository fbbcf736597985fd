/*
 * Holds app-wide constants in one place: two enums for log severity and location choice, timing
 * values, a log threshold, a debug switch, and the web addresses of the services, feeds,
 * calendars, maps, faculty sites and social channels the app opens or loads. All members are
 * static and final, so they are read directly as Config.X and cannot change at run time.
 */
package de.velbetia.wiso;

public class Config {

	/**
	 * Declaration order runs from least to most severe, so ordinal() grows with severity: JUNK is
	 * 0 and CRITICAL is 5.
	 */
	public enum SEVERITY {JUNK, DEBUG, NOTICE, WARNING, ERROR, CRITICAL};


	public enum LOCATION {ALL, NBG, ER};

	/**
	 * 5 * 60 * 1000 = 300,000, which is five minutes when read as milliseconds.
	 */
	public static final long DEFAULT_TIMEOUT = 5 * 60 * 1000;
	/**
	 * The product 7 * 24 * 60 * 60 * 1000 = 604,800,000 is computed in int arithmetic and only
	 * then widened to long; it fits below Integer.MAX_VALUE (2,147,483,647), but a longer interval
	 * written the same way, such as four weeks (2,419,200,000), would overflow, so add an L suffix
	 * when enlarging it.
	 */
	public static final long MENSA_UPDATE_INTERVAL = 7 * 24 * 60 * 60 * 1000; // every week
	public static final long ANIMATION_DURATION_LONG = 500;
	public static final long ANIMATION_DURATION_SHORT = 300;

	public static final int SEM_WS = 10;
	public static final int SEM_SS = 4;

	/**
	 * ERROR is the fifth of the six SEVERITY levels, leaving only CRITICAL above it.
	 */
	public static final SEVERITY LOG_SEVERITY = SEVERITY.ERROR;

	/**
	 * As a compile-time constant, code guarded by this flag is settled when the app is compiled,
	 * so changing it takes a rebuild.
	 */
	public static final boolean FORCE_DEBUG = false;

	public static final String URL_LIBRARY				= "http://www.library.college.example/literatursuche/opacplus/opac-mobile.shtml";
	public static final String URL_LIBRARY_SEARCH 		= "https://www.opac.university.example/InfoGuideClient.uersis/search.do?Login=wouer00";
	/**
	 * The query part carries the literal token $ISBN, so this constant is a template; nothing in
	 * this class substitutes the token.
	 */
	public static final String URL_LIBRARY_SEARCH_ISBN	= "https://www.opac.university.example/InfoGuideClient.uersis/start.do?Login=wouer30&Query=540=%22$ISBN%22";

	public static final String URL_MAIL				= "https://mail.college.example/";

	public static final String URL_BOX				= "https://box.it.college.example/login";

	public static final String URL_NEWS_FEED_TECH		= "http://blogs.university.example/techfak/feed/";
	public static final String URL_NEWS_FEED_PHIL		= "https://www.phil.university.example/infocenter/veranstaltungen/";
	public static final String URL_NEWS_FEED      		= "https://www.university.example/category/news/feed/";
	public static final String URL_NEWS_FEED_ECONOMY	= "http://blogs.university.example/wiwi/feed/";	

	public static final String URL_STUDON			= "http://www.learning.college.example/";

	// Dates
	public static final String URL_TERMINE_WIWI			= "http://www.econ.college.example/aktuelles/termine/";
	public static final String URL_TERMINE_TECH			= "http://www.tf.university.example/infocenter/veranstaltungskalender/";
	public static final String URL_TERMINE_PHIL			= "http://www.phil.university.example/index.php/infocenter/infocenter-veranstaltungen";
	public static final String URL_TERMINE_REWI			= "http://www.jura.college.example/aktuelles/blog.shtml";
	public static final String URL_TERMINE_NAT			= "http://nat.university.example/calendar/";
	public static final String URL_TERMINE_MED			= "https://med.university.example/startseite/veranstaltungen/";
	public static final String URL_TERMINE				= "https://www.university.example/veranstaltungen/";

	// Maps
	public static final String URL_MAPS				= "http://www.appdata.admin.university.example/api_wiso_maps/maps.xml";
	/**
	 * Shares the directory of URL_MAPS and ends with a slash, so a relative file name can be
	 * appended without adding a separator.
	 */
	public static final String URL_MAPS_IMAGE_PATH	= "http://www.appdata.admin.university.example/api_wiso_maps/";

	// websites
	public static final String URL_WISO				= "http://econ.college.example/";
	public static final String URL_TECH				= "http://www.tf.university.example/";
	public static final String URL_PHIL				= "http://www.phil.university.example/";
	public static final String URL_REWI				= "http://www.jura.college.example/index.php";
	public static final String URL_MED				= "http://www.dekanat.med.college.example/";
	public static final String URL_NAT				= "www.nat.university.example";

	public static final String URL_GLOSSARY	= "https://www.university.example/api/glossary/?apikey=YOUR_API_KEY&cat=studium-a-z";
	public static final String URL_ACADEMY = "https://www.academy.university.example";
	public static final String URL_FAU_NEWSLETTER = "http://www.admin.university.example/newsletter/";

	public static final String URL_NEWSLETTER		= "http://econ.university.example/meldungen/newsletter.shtml";
	public static final String URL_CAMPUS			= "https://www.campus.college.example/";
	public static final String URL_UNIVIS			= "http://courses.college.example/";
	public static final String URL_BLOG				= "http://www.blog.econ.college.example/";

	// Social network
	public static final String URL_FACEBOOK			= "https://www.facebook.com/Example.University";
	public static final String URL_TWITTER          = "https://twitter.com/ExampleUniversity";
	public static final String URL_WIWI_TWITTER		= "https://twitter.com/ExampleFaculty";
	public static final String URL_TECH_TWITTER		= "https://twitter.com/ExampleEngineering";
	public static final String URL_INSTAGRAM        = "https://www.instagram.com/example_university/";
	public static final String URL_INSTAGRAM_WIWI   = "https://www.instagram.com/example_faculty";
	public static final String URL_YOUTUBE          = "https://www.youtube.com/exampleuniversity";
	public static final String URL_YOUTUBE_WIWI		= "https://www.youtube.com/channel/UCexamplefacultychannel00";
	public static final String URL_WIWI_FACEBOOK	= "https://www.facebook.com/example.faculty.economics";
	public static final String URL_TECH_FACEBOOK	= "https://www.facebook.com/pages/Example-Faculty-of-Engineering/100000000000000?ref=nf";
	public static final String URL_MEINEFAU			= "http://blogs.university.example/portal/";
}
