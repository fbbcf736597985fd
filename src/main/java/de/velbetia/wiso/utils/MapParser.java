/*
 * Downloads a building map XML document and turns it into a Maps object. getBuildings opens the
 * HTTP stream and closes it after parsing. readMaps walks the root maps element, reading a version
 * number and one Node dictionary per building. readBuilding, readFloor and readRoom each copy
 * their attributes and nested elements into Node trees. Unknown elements inside maps, building and
 * floor are passed over with skip.
 */
package de.velbetia.wiso.utils;

import android.util.Xml;

import de.velbetia.wiso.Storage.Node;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapParser {
	private static InputStream get(String url) {
		// Any request failure is swallowed and null is returned, so callers receive a null stream.
		BufferedInputStream raw = null;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();

			raw = new BufferedInputStream(entity.getContent());
		} catch (Exception x) {

		}

		return raw;
	}

	public static Maps getBuildings(String url) throws XmlPullParserException, IOException, ParseException {
		InputStream raw = get(url);

		try {
			return parse(raw);
		} finally {
			// raw is null when the request failed, so only an opened stream is closed.
			if (raw != null)
				raw.close();
		}
	}

	private static Maps parse(InputStream raw) throws XmlPullParserException, IOException, ParseException {
		XmlPullParser parser = Xml.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(raw, null);
		// Moves past the prolog and whitespace to the root start tag, which readMaps then
		// requires.
		parser.nextTag();

		return readMaps(parser);
	}

	private static Maps readMaps(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		Maps maps = new Maps();

		maps.buildings = new Vector<Node>();

		parser.require(XmlPullParser.START_TAG, null, "maps");

		// Reads children until the current element's end tag and ignores text and other events.
		// Each child handler must leave the parser on the child's own end tag, so this loop only
		// stops at its parent's end.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String tagname = parser.getName();

			if (tagname.equals("building"))
				maps.buildings.add(readBuilding(parser));
			else if (tagname.equals("version")) {
				String version = parser.getAttributeValue(null, "number");

				if (version != null)
					try { maps.version = Long.valueOf(version); } catch (Exception x) { }

				// Steps to the version end tag; nextTag fails if the element holds text.
				parser.nextTag();
			} else
				skip(parser);
		}

		return maps;
	}

	private static Node readBuilding(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		Node rv = new Node.Dictionary();
		Node.Array floors = new Node.Array("floor");

		rv.set(floors);

		parser.require(XmlPullParser.START_TAG, null, "building");
		// getAttributeValue returns null for a missing attribute, and that null is passed into the
		// Attribute.
		rv.set(new Node.Attribute("name", parser.getAttributeValue(null, "name")));
		rv.set(new Node.Attribute("lat", parser.getAttributeValue(null, "lat")));
		rv.set(new Node.Attribute("lng", parser.getAttributeValue(null, "lng")));

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String tagname = parser.getName();

			if (tagname.equals("floor"))
				floors.set(readFloor(parser));
			else
				skip(parser);
		}

		return rv;
	}

	private static Node readFloor(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		Node rv = new Node.Dictionary();
		Node.Array rooms = new Node.Array("room");

		parser.require(XmlPullParser.START_TAG, null, "floor");
		rv.set(new Node.Attribute("name", parser.getAttributeValue(null, "name")));
		rv.set(new Node.Attribute("map", parser.getAttributeValue(null, "map")));

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String tagname = parser.getName();

			if (tagname.equals("room"))
				rooms.set(readRoom(parser));
			else
				skip(parser);
		}

		rv.set(rooms);

		return rv;
	}

	private static Node readRoom(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		Node rv = new Node.Dictionary();

		parser.require(XmlPullParser.START_TAG, null, "room");
		rv.set(new Node.Attribute("name", parser.getAttributeValue(null, "name")));
		rv.set(new Node.Attribute("x", parser.getAttributeValue(null, "x")));
		rv.set(new Node.Attribute("y", parser.getAttributeValue(null, "y")));
		rv.set(new Node.Attribute("description", parser.getAttributeValue(null, "description")));
		// Advances to the room's end tag so the floor loop resumes after it; a room with child
		// elements would make nextTag stop on a start tag instead.
		parser.nextTag();

		return rv;
	}

	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG)
			throw new IllegalStateException();

		// Starts at depth 1 for the current start tag and counts nested starts and ends. For
		// <a><b/></a> the depth goes 1, 2, 1, 0 and stops on the end tag of a.
		int depth = 1;

		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	public static class Maps {
		/**
		 * -1 means no version was read.
		 */
		public long version = -1;
		public Vector<Node> buildings;
	}
}
