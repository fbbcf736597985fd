/*
 * Stand-in backend: answers, on 127.0.0.1 (http on 80, https on 443), for the servers the app
 * calls and which can't be reached here, at the URLs written in the app's code:
 *  - news: the feeds (news.example/category/news/feed/, ...) and app-backend.example/api_unified_news/
 *    (unified_news.json, _sources.php, item images)
 *  - canteens: mensa-api.example/api_sw_mensa/mensen.php and each canteen's menu (speiseplan.php?id=)
 *  - glossary, counselling, welcome: www.university.example/api/glossary/?cat=
 *  - indoor maps: app-backend.example/api_wiso_maps/maps.xml, floor images on www.appdata.zuv.fau.de
 *  - UnivIS: univis.uni-erlangen.de/prg?search=persons|rooms|lectures
 * stubs/hosts (-Djdk.net.hosts.file) points their names here; stubs/keystore.sh makes the key store
 * target/stubs/server.p12 and the app's trust store target/stubs/trust.p12. Every answer is made from
 * the small data set below: searches filter it by the query, menus and dates count from today.
 */
package de.velbetia.wiso.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    // news sources as _sources.php gives them: parser, link, faculty, title, id, region
    static final String[][] SOURCES = {
        {"ParserRSS", "https://news.example/category/news/feed/", "-1", "FAU Aktuelles", "fau_de", "DE"},
        {"ParserRSS", "https://news.example/en/category/news/feed/", "-1", "FAU News", "fau_en", "EN"},
        {"ParserTwitter", "https://twitter.com/ExampleUniversity", "-1", "FAU on Twitter", "fau_tw", "EN"},
        {"ParserRSS", "https://www.phil.university.example/infocenter/veranstaltungen/", "0", "Phil. Fakultät", "phil_de", "DE"},
        {"ParserFacebook", "https://www.facebook.com/example.faculty.economics", "1", "WiSo auf Facebook", "wiso_fb", "DE"},
        {"ParserRSS", "http://blogs.example/wiwi/feed/", "1", "WiSo Blog", "wiso_en", "EN"},
        {"ParserTwitter", "https://twitter.com/ExampleFaculty", "1", "WiSo auf Twitter", "wiso_tw", "DE"},
        {"ParserRSS", "http://law.university.example/feed/", "2", "Rechtswissenschaft", "rewi_de", "DE"},
        {"ParserRSS", "https://med.university.example/feed/", "3", "Faculty of Medicine", "med_en", "EN"},
        {"ParserFacebook", "https://www.facebook.com/example.sciences", "4", "Faculty of Sciences", "nat_en", "EN"},
        {"ParserRSS", "http://blogs.university.example/techfak/feed/", "5", "TechFak Blog", "tech_en", "EN"},
    };
    static final List<String> PARSERS = List.of("ParserRSS", "ParserFacebook", "ParserTwitter");

    // news items, newest first: source id, title, description, detail title
    static final String[][] NEWS = {
        {"fau_de", "Neue Lernräume in der Bibliothek", "Ab sofort stehen 120 zusätzliche Arbeitsplätze bereit.", "Mehr Platz zum Lernen"},
        {"fau_en", "Semester opening for new students", "Welcome events, campus tours & info stands all week.", "Welcome to the university"},
        {"wiso_en", "Economics ranking: top marks for teaching", "Students rate the School of Business and Economics highly.", "Teaching praised"},
        {"wiso_fb", "Sommerfest am Campus Lange Gasse", "Musik, Essen und Spiele im Innenhof – alle sind eingeladen!", "Sommerfest"},
        {"fau_tw", "Library opening hours extended", "Open until midnight during the exam period.", "Late-night library"},
        {"tech_en", "Robotics team wins student contest", "Their robot sorted 300 parcels in ten minutes.", "Robots on the podium"},
        {"med_en", "New teaching hospital wing opens", "Skills lab with 40 training stations for students.", "Skills lab opened"},
        {"phil_de", "Ringvorlesung „Sprache und Macht“", "Jeden Dienstag um 18 Uhr im Kollegienhaus.", "Ringvorlesung"},
        {"nat_en", "Physics open day", "Lab tours, experiments and talks for everyone.", "Open labs"},
        {"rewi_de", "Moot Court: Team erreicht das Finale", "Die Studierenden vertreten die Universität in Wien.", "Moot Court"},
        {"wiso_tw", "Bewerbungsfrist Master verlängert", "Bewerbungen sind bis 15. Juli möglich.", "Master-Bewerbung"},
        {"fau_de", "Neue Mensa-App-Funktionen", "Speisepläne jetzt mit Allergenen & Preisen.", "Mensa digital"},
    };

    static final String[][] MENSEN = {{"sued", "Südmensa Erlangen"}, {"regb", "Mensa Regensburger Straße"}, {"ingo", "Mensa Ingolstadt"}};
    // dishes: title, price students, employees, guests, pictograms
    static final String[][] DISHES = {
        {"Spaghetti Bolognese mit Parmesan", "2,50", "4,10", "5,20", "R.png"},
        {"Gemüsecurry mit Basmatireis", "2,20", "3,80", "4,90", "veg.png"},
        {"Schweineschnitzel mit Pommes frites", "3,10", "4,60", "5,90", "S.png"},
        {"Käsespätzle mit Röstzwiebeln", "2,40", "4,00", "5,10", "V.png"},
        {"Seelachsfilet mit Kartoffelsalat", "3,30", "4,80", "6,10", "F.png"},
        {"Hähnchenbrust mit Reis und Gemüse", "3,00", "4,50", "5,80", "G.png"},
        {"Linseneintopf mit Brötchen", "1,90", "3,40", "4,40", "veg.png W.png"},
        {"Rinderbraten mit Klößen", "3,50", "5,00", "6,40", "R.png"},
        {"Ofenkartoffel mit Kräuterquark", "2,10", "3,70", "4,70", ""},
    };

    // glossary entries: cat, letter, title, description (HTML)
    static final String[][] GLOSSARY = {
        {"studium-a-z", "A", "Anmeldung zu Prüfungen", "<p>Prüfungen meldet man im <a href=\"https://www.campus.college.example/\">Campusportal</a> an.</p>"},
        {"studium-a-z", "B", "BAföG", "<p>Förderung nach dem Bundesausbildungsförderungsgesetz: Antrag beim Studentenwerk.</p>"},
        {"studium-a-z", "E", "ECTS", "<p>Leistungspunkte; 1 ECTS &asymp; 30 Stunden Arbeit.</p>"},
        {"studium-a-z", "I", "Immatrikulation", "<p>Einschreibung in einen Studiengang, online und mit \"Nachweisen\".</p>"},
        {"studium-a-z", "M", "Modulhandbuch", "<p>Beschreibt alle Module eines Studiengangs.</p>"},
        {"studium-a-z", "S", "Semesterbeitrag", "<p>Wird vor jedem Semester überwiesen; enthält das Semesterticket.</p>"},
        {"beratung", "P", "Psychologisch-Psychotherapeutische Beratung", "<p>Vertrauliche Gespräche bei Stress &amp; Prüfungsangst.</p>"},
        {"beratung", "S", "Studienberatung", "<p>Fragen zu Studienwahl und -wechsel: <a href=\"https://www.university.example/studienberatung/\">Sprechzeiten</a>.</p>"},
        {"beratung", "S", "Studienfachberatung", "<p>Die Fächer beraten zu Inhalten und Prüfungen.</p>"},
        {"beratung", "B", "Beratung für Studierende mit Behinderung", "<p>Nachteilsausgleich und barrierefreies Studium.</p>"},
        {"welcome", "A", "Accommodation", "<p>Dorms of the Studentenwerk; apply early.</p>"},
        {"welcome", "R", "Residence permit", "<p>Non-EU students register at the foreigners' office.</p>"},
        {"welcome", "B", "Buddy programme", "<p>A local student helps you settle in.</p>"},
        {"welcome", "H", "Health insurance", "<p>Needed for enrolment; <em>public</em> or private.</p>"},
    };

    // indoor maps: B building name lat lng / F floor name map / R room name x y description
    static final String[][] MAP = {
        {"B", "Lange Gasse 20", "49.45476", "11.08301"},
        {"F", "Erdgeschoss", "lg_eg.png"},
        {"R", "LG 0.141", "120", "85", "Hörsaal"}, {"R", "LG 0.423", "310", "140", "Hörsaal H4"}, {"R", "LG 0.011", "60", "220", "Studierendenservice"},
        {"F", "1. Stock", "lg_1.png"},
        {"R", "LG 1.143", "150", "90", "Seminarraum"}, {"R", "LG 1.520", "280", "200", "PC-Pool"},
        {"B", "Findelgasse 7/9", "49.45332", "11.08112"},
        {"F", "Erdgeschoss", "fg_eg.png"},
        {"R", "FG 0.020", "90", "110", "Bibliothek"}, {"R", "FG 0.045", "200", "60", "Cafeteria"},
        {"F", "2. Stock", "fg_2.png"},
        {"R", "FG 2.024", "130", "170", "Seminarraum"},
    };

    // UnivIS persons: key, id, atitle, firstname, lastname, gender, orgname, location(s) as field=value;...
    static final String[][] PERSONS = {
        {"Person.wiso.lehrst.mueller", "100101", "Prof. Dr.", "Anna", "Müller", "female", "Lehrstuhl für Marketing",
            "email=anna.mueller@econ.university.example;tel=+49 911 5302-101;fax=+49 911 5302-199;office=LG 4.150;street=Lange Gasse 20;ort=90403 Nürnberg;url=http://econ.university.example/mueller",
            "email=mueller@sci.university.example;tel=+49 9131 85-22001;mobile=+49 170 1234567;office=Raum 0.12;street=Schlossplatz 4;ort=91054 Erlangen"},
        {"Person.wiso.lehrst.schmidt", "100102", "Dr.", "Jonas", "Schmidt", "male", "Lehrstuhl für Statistik",
            "email=jonas.schmidt@econ.university.example;tel=+49 911 5302-202;office=LG 3.211;street=Lange Gasse 20;ort=90403 Nürnberg"},
        {"Person.wiso.lehrst.weber", "100103", "Prof. Dr.", "Lena", "Weber", "female", "Lehrstuhl für Volkswirtschaftslehre",
            "email=lena.weber@econ.university.example;tel=+49 911 5302-303;fax=+49 911 5302-399;office=FG 2.024;street=Findelgasse 7/9;ort=90402 Nürnberg;url=http://econ.university.example/weber"},
        {"Person.tech.inf.koch", "100104", "Prof. Dr.-Ing.", "Thomas", "Koch", "male", "Lehrstuhl für Wirtschaftsinformatik",
            "email=thomas.koch@tech.university.example;tel=+49 9131 85-27001;office=02.134;street=Martensstraße 3;ort=91058 Erlangen;url=http://tech.university.example/koch"},
        {"Person.zuv.beratung.bauer", "100105", "", "Sophie", "Bauer", "female", "Studienberatung",
            "email=sophie.bauer@university.example;tel=+49 9131 85-24444;office=Raum 1.05;street=Halbmondstraße 6;ort=91054 Erlangen"},
    };
    // UnivIS rooms: key, id, name, short, description, orgname, address, north, east
    static final String[][] ROOMS = {
        {"Room.wiso.lg.0141", "200101", "Hörsaal LG 0.141", "LG 0.141", "Hörsaal, 300 Plätze", "Fachbereich Wirtschaftswissenschaften", "Lange Gasse 20, 90403 Nürnberg", "49.45476", "11.08301"},
        {"Room.wiso.lg.0423", "200102", "Hörsaal H4 LG 0.423", "LG 0.423", "Hörsaal, 180 Plätze", "Fachbereich Wirtschaftswissenschaften", "Lange Gasse 20, 90403 Nürnberg", "49.45480", "11.08290"},
        {"Room.wiso.fg.2024", "200103", "Seminarraum FG 2.024", "FG 2.024", "Seminarraum, 40 Plätze", "Fachbereich Wirtschaftswissenschaften", "Findelgasse 7/9, 90402 Nürnberg", "49.45332", "11.08112"},
        {"Room.tech.h7", "200104", "Hörsaal H7 Informatik", "H7", "Hörsaal, 250 Plätze", "Technische Fakultät", "Martensstraße 3, 91058 Erlangen", "49.57370", "11.02800"},
    };
    // UnivIS lectures: key, id, name, short, orgname, orgunit, sws, ects_cred, leclanguage, summary, organizational,
    // doz keys, repeat, start and end (days from today), starttime, endtime
    static final String[][] LECTURES = {
        {"Lecture.wiso.bwl1", "300101", "Grundlagen der Betriebswirtschaftslehre", "BWL1", "Lehrstuhl für Marketing", "Fachbereich Wirtschaftswissenschaften",
            "4", "5", "Deutsch", "Aufbau, Ziele und Funktionen von Unternehmen.", "Anmeldung über StudOn.", "Person.wiso.lehrst.mueller", "w1 1,3", "-28", "84", "10:15", "11:45"},
        {"Lecture.wiso.vwl1", "300102", "Einführung in die Volkswirtschaftslehre", "VWL1", "Lehrstuhl für Volkswirtschaftslehre", "Fachbereich Wirtschaftswissenschaften",
            "4", "5", "Deutsch", "Märkte, Preise und Wettbewerb.", "Übung jeden Donnerstag.", "Person.wiso.lehrst.weber,Person.wiso.lehrst.schmidt", "w1 2,4", "-28", "84", "08:15", "09:45"},
        {"Lecture.wiso.stat1", "300103", "Statistik I", "STAT1", "Lehrstuhl für Statistik", "Fachbereich Wirtschaftswissenschaften",
            "3", "5", "Deutsch", "Deskriptive Statistik und Wahrscheinlichkeitsrechnung.", "Klausur am Semesterende.", "Person.wiso.lehrst.schmidt", "w1 5", "-28", "84", "12:30", "14:00"},
        {"Lecture.tech.winf", "300104", "Introduction to Business Information Systems", "WINF", "Lehrstuhl für Wirtschaftsinformatik", "Technische Fakultät",
            "2", "2.5", "Englisch", "Information systems in companies.", "Lecture in English.", "Person.tech.inf.koch", "w1 3", "-28", "84", "14:15", "15:45"},
        {"Lecture.wiso.mkt-s", "300105", "Blockseminar Marketing", "MKT-S", "Lehrstuhl für Marketing", "Fachbereich Wirtschaftswissenschaften",
            "2", "5", "Deutsch", "Fallstudien aus dem Marketing.", "Vorbesprechung per E-Mail.", "Person.wiso.lehrst.mueller,Person.zuv.beratung.bauer", "s1", "10", "10", "09:00", "17:00"},
    };

    private Backend() {
    }

    /** Starts the servers once per JVM (even if this class is loaded by several class loaders). */
    public static synchronized void start() {
        if (System.getProperties().putIfAbsent("wiso.stubs.started", "true") != null)
            return;
        try {
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            List<HttpServer> servers = new ArrayList<>();
            HttpsServer https = HttpsServer.create();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            for (HttpServer s : List.of(HttpServer.create(), https)) {
                int port = Integer.getInteger(s == https ? "wiso.stubs.https.port" : "wiso.stubs.http.port", s == https ? 443 : 80);
                try {
                    s.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
                } catch (BindException e) {
                    System.err.println("stand-in backend: port " + port + " is taken (" + e.getMessage() + "); another one may be serving");
                    continue;
                }
                s.createContext("/", Backend::handle);
                s.setExecutor(pool);
                servers.add(s);
            }
            // the dispatcher threads inherit being daemons from the thread that starts them
            Thread starter = new Thread(() -> servers.forEach(HttpServer::start));
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            System.getProperties().remove("wiso.stubs.started");
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in backend on 127.0.0.1, http " + Integer.getInteger("wiso.stubs.http.port", 80)
            + ", https " + Integer.getInteger("wiso.stubs.https.port", 443));
        Thread.currentThread().join();
    }

    private static SSLContext ssl() throws Exception {
        String path = System.getProperty("wiso.stubs.keystore");
        if (path == null) {
            path = "target/stubs/server.p12";
            if (!new File(path).exists())
                new ProcessBuilder("bash", "stubs/keystore.sh").inheritIO().start().waitFor();
        }
        char[] pass = System.getProperty("wiso.stubs.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Object[] r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            r = answer(host, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            e.printStackTrace();
            r = new Object[] {500, "text/plain", "error: " + e};
        }
        byte[] body = r[2] instanceof byte[] ? (byte[]) r[2] : ((String) r[2]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (String) r[1]);
        ex.sendResponseHeaders((Integer) r[0], "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
        if (!"HEAD".equals(ex.getRequestMethod()))
            ex.getResponseBody().write(body);
        ex.close();
    }

    static final String JSON = "application/json; charset=utf-8", XML = "text/xml; charset=utf-8";

    /** status, content type, body (String or byte[]) for a request */
    static Object[] answer(String host, String path, Map<String, String> q) throws IOException {
        if (path.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif)"))
            return new Object[] {200, "image/png", png()};
        switch (host + path) {
            case "app-backend.example/api_unified_news/unified_news.json":
                return new Object[] {200, JSON, news()};
            case "app-backend.example/api_unified_news/_sources.php":
                return new Object[] {200, JSON, sources()};
            case "app-backend.example/api_wiso_maps/maps.xml":
                return new Object[] {200, XML, maps()};
            case "mensa-api.example/api_sw_mensa/mensen.php":
                return new Object[] {200, JSON, mensen()};
            case "mensa-api.example/api_sw_mensa/speiseplan.php":
                String menu = menu(q.get("id"));
                if (menu != null)
                    return new Object[] {200, XML, menu};
                break;
            case "www.university.example/api/glossary/":
                return new Object[] {200, JSON, glossary(q.get("cat"))};
            case "univis.uni-erlangen.de/prg":
                return new Object[] {200, XML, univis(q)};
            default:
                for (String[] s : SOURCES)
                    if (s[0].equals("ParserRSS") && s[1].replaceFirst("^https?://", "").equals(host + path))
                        return new Object[] {200, "application/rss+xml; charset=utf-8", rss(s)};
        }
        return new Object[] {404, "text/plain", "not found: " + host + path};
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            try {
                q.putIfAbsent(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException e) {
                q.putIfAbsent(p[0], p[1]);
            }
        }
        return q;
    }

    // ---------- news ----------

    static String[] source(String id) {
        for (String[] s : SOURCES)
            if (s[4].equals(id))
                return s;
        throw new IllegalArgumentException(id);
    }

    static long newsDate(int i) {
        return Instant.now().getEpochSecond() - 3600L * (5 * i + 1);
    }

    static String newsLink(String[] s, int i) {
        String base = s[1].replaceFirst("feed/$", "");
        return base + (base.endsWith("/") ? "" : "/") + "item-" + (i + 1) + "/";
    }

    static String newsImage(int i) {
        return "http://app-backend.example/api_unified_news/img/news" + (i + 1);
    }

    static String news() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (int i = 0; i < NEWS.length; i++) {
            String[] n = NEWS[i], s = source(n[0]);
            out.add("{\"title\":" + j(n[1]) + ",\"description\":" + j(n[2]) + ",\"image\":" + j(newsImage(i) + ".jpg")
                + ",\"thumbnail\":" + j(newsImage(i) + "_thumb.jpg") + ",\"sourceTitle\":" + j(s[3]) + ",\"detailTitle\":" + j(n[3])
                + ",\"guid\":" + j(s[4]) + ",\"date\":" + j(String.valueOf(newsDate(i))) + ",\"link\":" + j(newsLink(s, i))
                + ",\"faculty\":" + s[2] + ",\"source\":" + PARSERS.indexOf(s[0]) + "}");
        }
        return out.toString();
    }

    static String sources() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (String[] s : SOURCES)
            out.add("[" + j(s[0]) + "," + j(s[1]) + "," + s[2] + "," + j(s[3]) + "," + j(s[4]) + "," + j(s[5]) + "]");
        return out.toString();
    }

    static String rss(String[] s) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
            .append(el("title", s[3])).append(el("link", s[1])).append(el("description", s[3]));
        for (int i = 0; i < NEWS.length; i++)
            if (NEWS[i][0].equals(s[4]))
                b.append("\n<item>").append(el("title", NEWS[i][1])).append(el("link", newsLink(s, i)))
                    .append(el("pubDate", f.format(new Date(newsDate(i) * 1000))))
                    .append(el("description", "<img src=\"" + newsImage(i) + ".jpg\"/> " + NEWS[i][2]))
                    .append(el("guid", newsLink(s, i))).append("</item>");
        return b.append("\n</channel></rss>\n").toString();
    }

    // ---------- canteens ----------

    static String mensen() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (String[] m : MENSEN)
            out.add("{\"id\":" + j(m[0]) + ",\"name\":" + j(m[1]) + ",\"url\":" + j("http://mensa-api.example/api_sw_mensa/speiseplan.php?id=" + m[0]) + "}");
        return out.toString();
    }

    /** the week's menu from today on, each day dated by its local midnight */
    static String menu(String id) {
        for (int m = 0; m < MENSEN.length; m++) {
            if (!MENSEN[m][0].equals(id))
                continue;
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<speiseplan locationId=\"" + id + "\">");
            LocalDate today = LocalDate.now();
            for (int d = 0; d < 7; d++) {
                b.append("\n<tag timestamp=\"").append(today.plusDays(d).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()).append("\">");
                for (int k = 0; k < 3; k++) {
                    String[] dish = DISHES[(2 * d + 3 * m + k) % DISHES.length];
                    b.append("\n<item>").append(el("category", "Essen " + (k + 1))).append(el("title", dish[0]))
                        .append(el("preis1", dish[1])).append(el("preis2", dish[2])).append(el("preis3", dish[3]))
                        .append("<piktogramme>").append(x(dish[4])).append("</piktogramme></item>");
                }
                b.append("\n</tag>");
            }
            return b.append("\n</speiseplan>\n").toString();
        }
        return null;
    }

    // ---------- glossaries ----------

    static String glossary(String cat) {
        StringJoiner out = new StringJoiner(",", "{\"glossar\":[", "]}");
        for (String[] g : GLOSSARY)
            if (g[0].equals(cat))
                out.add("{\"title\":" + j(g[2]) + ",\"desc\":" + j(g[3]) + ",\"letter\":" + j(g[1]) + "}");
        return out.toString();
    }

    // ---------- indoor maps ----------

    static String maps() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<maps><version number=\"")
            .append(Math.abs(Arrays.deepHashCode(MAP) % 100000)).append("\"/>");
        boolean building = false, floor = false;
        for (String[] r : MAP) {
            if (!r[0].equals("R") && floor)
                b.append("</floor>");
            if (r[0].equals("B")) {
                b.append(building ? "</building>" : "").append("\n<building name=\"").append(x(r[1])).append("\" lat=\"").append(r[2])
                    .append("\" lng=\"").append(r[3]).append("\">");
                building = true;
                floor = false;
            } else if (r[0].equals("F")) {
                b.append("\n <floor name=\"").append(x(r[1])).append("\" map=\"").append(x(r[2])).append("\">");
                floor = true;
            } else {
                b.append("\n  <room name=\"").append(x(r[1])).append("\" x=\"").append(r[2]).append("\" y=\"").append(r[3])
                    .append("\" description=\"").append(x(r[4])).append("\"/>");
            }
        }
        return b.append(floor ? "</floor>" : "").append(building ? "</building>" : "").append("\n</maps>\n").toString();
    }

    // ---------- UnivIS ----------

    static String univis(Map<String, String> q) {
        LocalDate now = LocalDate.now();
        String sem = now.getYear() + (now.getMonthValue() >= 4 && now.getMonthValue() < 10 ? "s" : "w");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UnivIS version=\"1.6\" semester=\"" + sem + "\">");
        String v = "";
        for (String field : new String[] {"fullname", "name", "shortname", "lastname", "firstname"})
            if (q.get(field) != null) {
                v = norm(q.get(field).replace('+', ' '));
                break;
            }
        String search = v.isEmpty() ? "" : q.getOrDefault("search", "");
        if (search.equals("persons")) {
            for (String[] p : PERSONS)
                if (norm(p[3] + " " + p[4]).contains(v) || norm(p[4] + " " + p[3]).contains(v))
                    b.append(person(p));
        } else if (search.equals("rooms")) {
            for (String[] r : ROOMS)
                if (norm(r[2]).contains(v))
                    b.append("\n<Room key=\"").append(x(r[0])).append("\">").append(el("id", r[1])).append(el("name", r[2]))
                        .append(el("short", r[3])).append(el("description", r[4])).append(el("orgname", r[5]))
                        .append(el("address", r[6])).append(el("north", r[7])).append(el("east", r[8])).append("</Room>");
        } else if (search.equals("lectures")) {
            Set<String> dozs = new HashSet<>();
            for (String[] l : LECTURES)
                if (norm(l[2]).contains(v) || norm(l[3]).contains(v)) {
                    b.append(lecture(l));
                    dozs.addAll(Arrays.asList(l[11].split(",")));
                }
            for (String[] p : PERSONS)
                if (dozs.contains(p[0]))
                    b.append(person(p));
        }
        return b.append("\n</UnivIS>\n").toString();
    }

    static String person(String[] p) {
        StringBuilder b = new StringBuilder("\n<Person key=\"").append(x(p[0])).append("\">").append(el("id", p[1]))
            .append(el("atitle", p[2])).append(el("firstname", p[3])).append(el("lastname", p[4])).append(el("gender", p[5]))
            .append(el("orgname", p[6])).append("<locations>");
        for (int i = 7; i < p.length; i++) {
            b.append("<location>");
            for (String kv : p[i].split(";"))
                b.append(el(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1)));
            b.append("</location>");
        }
        return b.append("</locations></Person>").toString();
    }

    static String lecture(String[] l) {
        LocalDate today = LocalDate.now();
        StringBuilder b = new StringBuilder("\n<Lecture key=\"").append(x(l[0])).append("\">").append(el("id", l[1]))
            .append(el("name", l[2])).append(el("short", l[3])).append(el("orgname", l[4]))
            .append("<orgunits>").append(el("orgunit", l[5])).append("</orgunits>").append(el("sws", l[6]))
            .append(el("ects_cred", l[7])).append(el("leclanguage", l[8])).append(el("summary", l[9]))
            .append(el("organizational", l[10])).append("<dozs>");
        for (String k : l[11].split(","))
            b.append("<doz><UnivISRef key=\"").append(x(k)).append("\"/></doz>");
        return b.append("</dozs><terms><term>").append(el("repeat", l[12]))
            .append(el("startdate", today.plusDays(Long.parseLong(l[13])).toString()))
            .append(el("enddate", today.plusDays(Long.parseLong(l[14])).toString()))
            .append(el("starttime", l[15])).append(el("endtime", l[16])).append("</term></terms></Lecture>").toString();
    }

    /** lower case, umlauts spelled out as the app sends them, single spaces */
    static String norm(String s) {
        return s.toLowerCase(Locale.GERMAN).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
            .replaceAll("\\s+", " ").trim();
    }

    // ---------- encoding ----------

    /** element with escaped text; none for an empty value (UnivisProvider can't read empty elements) */
    static String el(String tag, String text) {
        return text == null || text.isEmpty() ? "" : "<" + tag + ">" + x(text) + "</" + tag + ">";
    }

    /** XML text or attribute, ASCII only */
    static String x(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: if (c < 128) b.append(c); else b.append("&#").append((int) c).append(';');
            }
        }
        return b.toString();
    }

    /** JSON string literal, ASCII only */
    static String j(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 32 || c > 126)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.append('"').toString();
    }

    private static byte[] png;

    /** a small blank placeholder image */
    static synchronized byte[] png() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 256; i++)
                img.setRGB(i % 16, i / 16, 0xEEEEEE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
        }
        return png;
    }
}
