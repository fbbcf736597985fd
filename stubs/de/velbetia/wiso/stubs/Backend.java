/*
 * Stand-in backend for the servers the app calls, which can't be reached here: http on 127.0.0.1:80
 * and https on 127.0.0.1:443 answer the app's URLs as written in its code, for news (news feeds,
 * app-backend.example/api_unified_news), canteens (mensa-api.example), the glossary API
 * (www.university.example/api/glossary/), indoor maps (app-backend.example/api_wiso_maps, floor
 * images on www.appdata.zuv.fau.de) and UnivIS (univis.uni-erlangen.de/prg). stubs/hosts points the
 * names here; stubs/keystore.sh makes target/stubs/server.p12 and trust.p12. The answers come from
 * the small data set below: searches filter it by the query, menus and dates count from today.
 */
package de.velbetia.wiso.stubs;

import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class Backend {

    // news sources as _sources.php gives them: parser, link, faculty, title, id, region
    static final String[][] SOURCES = {
        {"ParserRSS", "https://news.example/category/news/feed/", "-1", "FAU Aktuelles", "fau_de", "DE"},
        {"ParserRSS", "https://news.example/en/category/news/feed/", "-1", "FAU News", "fau_en", "EN"},
        {"ParserRSS", "https://www.phil.university.example/infocenter/veranstaltungen/", "0", "Phil. Fakultät", "phil_de", "DE"},
        {"ParserFacebook", "https://www.facebook.com/example.faculty.economics", "1", "WiSo auf Facebook", "wiso_fb", "DE"},
        {"ParserRSS", "http://blogs.example/wiwi/feed/", "1", "WiSo Blog", "wiso_en", "EN"},
        {"ParserTwitter", "https://twitter.com/ExampleFaculty", "1", "WiSo auf Twitter", "wiso_tw", "DE"},
        {"ParserRSS", "http://law.university.example/feed/", "2", "Rechtswissenschaft", "rewi_de", "DE"},
        {"ParserRSS", "https://med.university.example/feed/", "3", "Faculty of Medicine", "med_en", "EN"},
        {"ParserFacebook", "https://www.facebook.com/example.sciences", "4", "Faculty of Sciences", "nat_en", "EN"},
        {"ParserRSS", "http://blogs.university.example/techfak/feed/", "5", "TechFak Blog", "tech_en", "EN"}};
    static final List<String> PARSERS = List.of("ParserRSS", "ParserFacebook", "ParserTwitter");
    // news items, newest first: source id, title, description, detail title
    static final String[][] NEWS = {
        {"fau_de", "Neue Lernräume in der Bibliothek", "120 zusätzliche Arbeitsplätze.", "Mehr Platz zum Lernen"},
        {"fau_en", "Semester opening", "Welcome events & campus tours all week.", "Welcome"},
        {"wiso_en", "Top marks for teaching", "Students rate the School of Economics highly.", "Teaching praised"},
        {"wiso_fb", "Sommerfest Lange Gasse", "Musik, Essen und Spiele – alle sind eingeladen!", "Sommerfest"},
        {"tech_en", "Robotics team wins contest", "300 parcels sorted in ten minutes.", "Robots on the podium"},
        {"med_en", "New skills lab", "40 training stations for students.", "Skills lab"},
        {"phil_de", "Ringvorlesung „Sprache und Macht“", "Dienstags um 18 Uhr.", "Ringvorlesung"},
        {"nat_en", "Physics open day", "Lab tours and talks.", "Open labs"},
        {"rewi_de", "Moot Court im Finale", "Das Team fährt nach Wien.", "Moot Court"},
        {"wiso_tw", "Master-Bewerbung verlängert", "Bis 15. Juli.", "Bewerbung"}};
    static final String[][] MENSEN = {{"sued", "Südmensa Erlangen"}, {"regb", "Mensa Regensburger Straße"}, {"ingo", "Mensa Ingolstadt"}};
    // dishes: title, price for students, employees, guests, pictograms
    static final String[][] DISHES = {
        {"Spaghetti Bolognese", "2,50", "4,10", "5,20", "R.png"}, {"Gemüsecurry mit Reis", "2,20", "3,80", "4,90", "veg.png"},
        {"Schnitzel mit Pommes frites", "3,10", "4,60", "5,90", "S.png"}, {"Käsespätzle", "2,40", "4,00", "5,10", "V.png"},
        {"Seelachs mit Kartoffelsalat", "3,30", "4,80", "6,10", "F.png"}, {"Hähnchen mit Reis", "3,00", "4,50", "5,80", "G.png"},
        {"Linseneintopf", "1,90", "3,40", "4,40", "veg.png W.png"}, {"Rinderbraten mit Klößen", "3,50", "5,00", "6,40", "R.png"},
        {"Ofenkartoffel mit Quark", "2,10", "3,70", "4,70", ""}};
    // glossary entries: cat, letter, title, description (HTML)
    static final String[][] GLOSSARY = {
        {"studium-a-z", "A", "Anmeldung zu Prüfungen", "<p>Im <a href=\"https://www.campus.college.example/\">Campusportal</a>.</p>"},
        {"studium-a-z", "B", "BAföG", "<p>Antrag beim Studentenwerk.</p>"},
        {"studium-a-z", "E", "ECTS", "<p>1 ECTS = 30 Stunden \"Arbeit\".</p>"},
        {"studium-a-z", "S", "Semesterbeitrag", "<p>Enthält das Semesterticket.</p>"},
        {"studium-a-z", "A", "Akademisches Auslandsamt", "<p>Beratung zum Auslandsstudium.</p>"},
        {"beratung", "S", "Studienberatung", "<p>Zur Studienwahl &amp; zum Wechsel.</p>"},
        {"beratung", "P", "Psychologische Beratung", "<p>Bei Stress und Prüfungsangst.</p>"},
        {"beratung", "B", "Beratung bei Behinderung", "<p>Nachteilsausgleich.</p>"},
        {"welcome", "A", "Accommodation", "<p>Apply early for a dorm.</p>"},
        {"welcome", "B", "Buddy programme", "<p>A student helps you <em>settle in</em>.</p>"},
        {"welcome", "H", "Health insurance", "<p>Needed for enrolment.</p>"},
        {"welcome", "B", "Bank account", "<p>Open one in your first week.</p>"}};
    // indoor maps as MapParser reads them
    static final String MAPS = """
        <maps><version number="%d"/>
        <building name="Lange Gasse 20" lat="49.45476" lng="11.08301">
         <floor name="Erdgeschoss" map="lg_eg.png"><room name="LG 0.141" x="120" y="85" description="H&#246;rsaal"/>
          <room name="LG 0.423" x="310" y="140" description="H&#246;rsaal H4"/></floor>
         <floor name="1. Stock" map="lg_1.png"><room x="60" y="40" description="Treppenhaus"/><room name="LG 1.143" x="150" y="90" description="Seminarraum"/>
          <room name="LG 1.520" x="280" y="200" description="PC-Pool"/></floor></building>
        <building name="Findelgasse 7/9" lat="49.45332" lng="11.08112">
         <floor name="Erdgeschoss" map="fg_eg.png"><room name="FG 0.020" x="90" y="110" description="Bibliothek"/></floor>
         <floor name="2. Stock" map="fg_2.png"><room name="FG 2.024" x="130" y="170" description="Seminarraum"/></floor></building>
        </maps>
        """;
    // UnivIS persons: key, id, atitle, firstname, lastname, gender, orgname, locations (field=value;...)
    static final String[][] PERSONS = {
        {"Person.wiso.mueller", "1001", "Prof. Dr.", "Anna", "Müller", "female", "LS Marketing",
            "email=anna.mueller@econ.university.example;tel=0911 5302-101;fax=0911 5302-199;office=LG 4.150;street=Lange Gasse 20;ort=90403 Nürnberg;url=http://econ.university.example/mueller",
            "email=mueller@sci.university.example;mobile=0170 1234567;url=http://sci.university.example/mueller;street=Schlossplatz 4;ort=91054 Erlangen"},
        {"Person.wiso.schmidt", "1002", "Dr.", "Jonas", "Schmidt", "male", "LS Statistik",
            "email=jonas.schmidt@econ.university.example;tel=0911 5302-202;office=LG 3.211;street=Lange Gasse 20;ort=90403 Nürnberg"},
        {"Person.wiso.weber", "1003", "Prof. Dr.", "Lena", "Weber", "female", "LS VWL",
            "email=lena.weber@econ.university.example;tel=0911 5302-303;office=FG 2.024;street=Findelgasse 7/9;ort=90402 Nürnberg"},
        {"Person.tech.koch", "1004", "Prof. Dr.-Ing.", "Thomas", "Koch", "male", "LS Wirtschaftsinformatik",
            "email=thomas.koch@tech.university.example;tel=09131 85-27001;street=Martensstraße 3;ort=91058 Erlangen;url=http://tech.university.example/koch"},
        {"Person.wiso.kleinert", "1005", "Dr.", "Eva", "Kleinert", "female", "LS Finanzen",
            "tel=+49 911/5302-505;office=LG 2.101;street=Lange Gasse 20;ort=90403 Nürnberg"},
        {"Person.wiso.klein", "1006", "M.Sc.", "Paul", "Klein", "male", "LS Finanzen",
            "email=paul.klein@econ.university.example;tel=5302-12;street=Lange Gasse 20;ort=90403 Nürnberg"}};
    // UnivIS rooms: key, id, name, short, description, orgname, address, north, east
    static final String[][] ROOMS = {
        {"Room.wiso.0141", "2001", "Hörsaal LG 0.141", "LG 0.141", "300 Plätze", "FB WiSo", "Lange Gasse 20, Nürnberg", "49.45476", "11.08301"},
        {"Room.wiso.0423", "2002", "Hörsaal H4 LG 0.423", "LG 0.423", "180 Plätze", "FB WiSo", "Lange Gasse 20, Nürnberg", "49.45480", "11.08290"},
        {"Room.wiso.2024", "2003", "Seminarraum FG 2.024", "FG 2.024", "40 Plätze", "FB WiSo", "Findelgasse 7/9, Nürnberg", "49.45332", "11.08112"},
        {"Room.tech.h7", "2004", "Hörsaal H7", "H7", "250 Plätze", "TechFak", "Martensstraße 3, Erlangen", "49.5737", "11.028"}};
    // UnivIS lectures: key, id, name, short, orgname, orgunit, sws, ects_cred, leclanguage, summary,
    // organizational, doz keys, repeat, first and last day (days from today), starttime, endtime
    static final String[][] LECTURES = {
        {"Lecture.wiso.bwl1", "3001", "Grundlagen der Betriebswirtschaftslehre", "BWL1", "LS Marketing", "FB WiSo",
            "4", "5", "Deutsch", "Ziele und Funktionen von Unternehmen.", "Anmeldung über StudOn.", "Person.wiso.mueller", "w1 1,3", "-28", "84", "10:15", "11:45"},
        {"Lecture.wiso.vwl1", "3002", "Einführung in die Volkswirtschaftslehre", "VWL1", "LS VWL", "FB WiSo",
            "4", "5", "Deutsch", "Märkte, Preise und Wettbewerb.", "Übung donnerstags.", "Person.wiso.weber,Person.wiso.schmidt", "w1 2,4", "-28", "84", "08:15", "09:45"},
        {"Lecture.tech.winf", "3003", "Business Information Systems", "WINF", "LS Wirtschaftsinformatik", "TechFak",
            "2", "2.5", "Englisch", "Information systems in companies.", "Lecture in English.", "Person.tech.koch", "w1 5", "-28", "84", "14:15", "15:45"},
        {"Lecture.wiso.mkts", "3004", "Blockseminar Marketing", "MKT-S", "LS Marketing", "FB WiSo",
            "2", "5", "Deutsch", "Fallstudien.", "Vorbesprechung per E-Mail.", "Person.wiso.mueller", "s1", "10", "10", "09:00", "17:00"}};

    /** Starts the servers once per JVM, even if this class is loaded by several class loaders. */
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
                int port = Integer.getInteger("wiso.stubs." + (s == https ? "https" : "http") + ".port", s == https ? 443 : 80);
                try {
                    s.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
                } catch (BindException e) {
                    System.err.println("stand-in backend: port " + port + " is taken (" + e.getMessage() + ")");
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
        System.out.println("stand-in backend on 127.0.0.1");
        Thread.currentThread().join();
    }

    private static SSLContext ssl() throws Exception {
        String path = System.getProperty("wiso.stubs.keystore", "target/stubs/server.p12");
        if (!new File(path).exists())
            new ProcessBuilder("bash", "stubs/keystore.sh").inheritIO().start().waitFor();
        char[] pass = "changeit".toCharArray();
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
        ex.sendResponseHeaders((Integer) r[0], body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static final String JSON = "application/json; charset=utf-8", XML = "text/xml; charset=utf-8",
        PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /** status, content type and body (String or byte[]) of the answer to a GET */
    static Object[] answer(String host, String path, Map<String, String> q) throws IOException {
        if (Boolean.getBoolean("wiso.stubs.down")) // tests: the servers fail while this property is true
            return new Object[] {503, "text/plain", "down"};
        if (path.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif)"))
            return new Object[] {200, "image/png", png(path)};
        String url = host + path, body = null, type = XML;
        switch (url) {
            case "app-backend.example/api_unified_news/unified_news.json": body = news(); type = JSON; break;
            case "app-backend.example/api_unified_news/_sources.php": body = sources(); type = JSON; break;
            case "app-backend.example/api_wiso_maps/maps.xml": body = PROLOG + MAPS.formatted(Math.abs(MAPS.hashCode() % 1000)); break;
            case "mensa-api.example/api_sw_mensa/mensen.php": body = mensen(); type = JSON; break;
            case "mensa-api.example/api_sw_mensa/speiseplan.php": body = menu(q.get("id")); break;
            case "www.university.example/api/glossary/": body = glossary(q.get("cat")); type = JSON; break;
            case "univis.uni-erlangen.de/prg": body = univis(q); break;
            default:
                for (String[] s : SOURCES)
                    if (s[0].equals("ParserRSS") && s[1].replaceFirst("^https?://", "").equals(url)) {
                        body = rss(s);
                        type = "application/rss+xml; charset=utf-8";
                    }
        }
        return body == null ? new Object[] {404, "text/plain", "not found: " + url} : new Object[] {200, type, body};
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.putIfAbsent(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
        }
        return q;
    }

    // news

    static String[] source(String id) {
        return Arrays.stream(SOURCES).filter(s -> s[4].equals(id)).findFirst().orElseThrow();
    }

    static long newsDate(int i) {
        return Instant.now().getEpochSecond() - 3600L * (5 * i + 1);
    }

    static String newsLink(String[] s, int i) {
        String base = s[1].replaceFirst("feed/$", "");
        return base + (base.endsWith("/") ? "" : "/") + "item-" + (i + 1) + "/";
    }

    static String image(int i) {
        return "http://app-backend.example/api_unified_news/img/news" + (i + 1);
    }

    static String news() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (int i = 0; i < NEWS.length; i++) {
            String[] n = NEWS[i], s = source(n[0]);
            out.add(obj("title description image thumbnail sourceTitle detailTitle guid date link faculty source", n[1], n[2],
                image(i) + ".jpg", image(i) + "_thumb.jpg", s[3], n[3], s[4], "" + newsDate(i), newsLink(s, i), Integer.valueOf(s[2]), PARSERS.indexOf(s[0])));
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
        StringBuilder b = new StringBuilder(PROLOG + "<rss version=\"2.0\"><channel>")
            .append(el("title", s[3])).append(el("link", s[1])).append(el("description", s[3]));
        for (int i = 0; i < NEWS.length; i++)
            if (NEWS[i][0].equals(s[4]))
                b.append("\n<item>").append(el("title", NEWS[i][1])).append(el("link", newsLink(s, i)))
                    .append(el("pubDate", f.format(new Date(newsDate(i) * 1000))))
                    .append(el("description", "<img src=\"" + image(i) + ".jpg\"/> " + NEWS[i][2])).append("</item>");
        return b.append("\n</channel></rss>\n").toString();
    }

    // canteens

    static String mensen() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (String[] m : MENSEN)
            out.add(obj("id name url", m[0], m[1], "http://mensa-api.example/api_sw_mensa/speiseplan.php?id=" + m[0]));
        return out.toString();
    }

    /** the menu of today and the next six days, each day dated by its local midnight */
    static String menu(String id) {
        for (int m = 0; m < MENSEN.length; m++) {
            if (!MENSEN[m][0].equals(id))
                continue;
            StringBuilder b = new StringBuilder(PROLOG + "<speiseplan locationId=\"" + id + "\">");
            for (int d = 0; d < 7; d++) {
                b.append("\n<tag timestamp=\"").append(LocalDate.now().plusDays(d).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()).append("\">");
                for (int k = 0; k < 3; k++) {
                    String[] dish = DISHES[(2 * d + 3 * m + k) % DISHES.length];
                    b.append("\n<item>").append(el("category", "Essen " + (k + 1))).append(els("title preis1 preis2 preis3", dish, 0))
                        .append("<piktogramme>").append(x(dish[4])).append("</piktogramme></item>");
                }
                b.append("\n</tag>");
            }
            return b.append("\n</speiseplan>\n").toString();
        }
        return null;
    }

    static String glossary(String cat) {
        StringJoiner out = new StringJoiner(",", "{\"glossar\":[", "]}");
        for (String[] g : GLOSSARY)
            if (g[0].equals(cat))
                out.add(obj("title desc letter", g[2], g[3], g[1]));
        return out.toString();
    }

    // UnivIS

    static String univis(Map<String, String> q) {
        LocalDate now = LocalDate.now();
        String sem = now.getYear() + (now.getMonthValue() >= 4 && now.getMonthValue() < 10 ? "s" : "w"), v = "";
        StringBuilder b = new StringBuilder(PROLOG + "<UnivIS version=\"1.6\" semester=\"" + sem + "\">");
        for (String field : new String[] {"fullname", "name", "shortname"})
            if (v.isEmpty() && q.get(field) != null)
                v = norm(q.get(field));
        String search = v.isEmpty() ? "" : q.getOrDefault("search", "");
        Set<String> dozs = new HashSet<>();
        for (String[] r : search.equals("rooms") ? ROOMS : new String[0][])
            if (norm(r[2]).contains(v))
                b.append("\n<Room key=\"").append(x(r[0])).append("\">").append(els("id name short description orgname address north east", r, 1)).append("</Room>");
        for (String[] l : search.equals("lectures") ? LECTURES : new String[0][])
            if (norm(l[2]).contains(v) || norm(l[3]).contains(v)) {
                b.append("\n<Lecture key=\"").append(x(l[0])).append("\">").append(els("id name short orgname", l, 1)).append("<orgunits>")
                    .append(el("orgunit", l[5])).append("</orgunits>").append(els("sws ects_cred leclanguage summary organizational", l, 6)).append("<dozs>");
                for (String k : l[11].split(","))
                    b.append("<doz><UnivISRef key=\"").append(x(k)).append("\"/></doz>");
                dozs.addAll(Arrays.asList(l[11].split(",")));
                String[] term = {l[12], "" + now.plusDays(Long.parseLong(l[13])), "" + now.plusDays(Long.parseLong(l[14])), l[15], l[16]};
                b.append("</dozs><terms><term>").append(els("repeat startdate enddate starttime endtime", term, 0)).append("</term></terms></Lecture>");
            }
        for (String[] p : PERSONS) {
            boolean named = norm(p[3] + " " + p[4]).contains(v) || norm(p[4] + " " + p[3]).contains(v);
            if (search.equals("persons") && named || dozs.contains(p[0])) {
                b.append("\n<Person key=\"").append(x(p[0])).append("\">").append(els("id atitle firstname lastname gender orgname", p, 1))
                    .append("<locations>");
                for (int i = 7; i < p.length; i++) {
                    b.append("<location>");
                    for (String kv : p[i].split(";"))
                        b.append(el(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1)));
                    b.append("</location>");
                }
                b.append("</locations></Person>");
            }
        }
        return b.append("\n</UnivIS>\n").toString();
    }

    /** lower case, umlauts spelled out as the app sends them, single spaces */
    static String norm(String s) {
        return s.toLowerCase(Locale.GERMAN).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss").replaceAll("\\s+", " ").trim();
    }

    /** element with escaped text; none for an empty value */
    static String el(String tag, String text) {
        return text.isEmpty() ? "" : "<" + tag + ">" + x(text) + "</" + tag + ">";
    }

    /** elements named by tags, with the values from v[from] on */
    static String els(String tags, String[] v, int from) {
        String[] t = tags.split(" ");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length; i++)
            b.append(el(t[i], v[from + i]));
        return b.toString();
    }

    /** JSON object of the keys with the values: strings quoted, numbers as they are */
    static String obj(String keys, Object... v) {
        String[] k = keys.split(" ");
        StringJoiner out = new StringJoiner(",", "{", "}");
        for (int i = 0; i < k.length; i++)
            out.add(j(k[i]) + ":" + (v[i] instanceof String ? j((String) v[i]) : v[i]));
        return out.toString();
    }

    /** XML text or attribute value, ASCII only */
    static String x(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : c > 126 ? "&#" + (int) c + ";" : "" + c);
        return b.toString();
    }

    /** JSON string, ASCII only */
    static String j(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }

    private static final Map<String, byte[]> pngs = new HashMap<>();

    /** a plain placeholder image: one solid colour for each path, large enough for a floor's room pins */
    static synchronized byte[] png(String path) throws IOException {
        if (!pngs.containsKey(path)) {
            BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(((path.hashCode() * 0x9E3779B9) >>> 24) / 256f, 0.45f, 0.8f);
            for (int i = 0; i < 400 * 300; i++)
                img.setRGB(i % 400, i / 400, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            pngs.put(path, out.toByteArray());
        }
        return pngs.get(path);
    }
}
