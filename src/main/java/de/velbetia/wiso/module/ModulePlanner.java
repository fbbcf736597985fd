/*
 * Keeps the saved lectures and shows them both as a dashboard tile and as a list. asyncInitData
 * loads every stored "lecture" entity into vectorLectures. createPreview scans that vector for the
 * nearest coming date, and createLectureView reads it by position. addLecture and removeLecture
 * change storage and the vector together, then refresh the overview screen if it has a view. The
 * fragment field holds the screen that getFragment handed out last, and only that screen is
 * refreshed.
 */
package de.velbetia.wiso.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage.Entity;
import de.velbetia.wiso.ui.planner.FragmentOverview;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Diese Klasse ist fuer den Stundenplan (gespeicherte Veranstaltungen) zustaendig
 */
public final class ModulePlanner extends ContentModule {
    /**
     * Replaced as a whole by asyncInitData; createLectureView reads rows from it by position.
     */
    public Vector<Entity> vectorLectures = new Vector<Entity>();
    public Entity detailsLecture = null;
    public Entity editLecture = null;
    private FragmentOverview fragment = null;

    public ModulePlanner() {
        title = app.getResources().getString(R.string.module_title_planner_overview);
        faculty[0] = 1;
        faculty[1] = 0;
        faculty[2] = 0;
        faculty[3] = 0;
        faculty[4] = 0;
        faculty[5] = 0;
    }

    @Override
    protected String moduleId() {
        return "planner";
    }

    @Override
    protected void asyncInitData() {
        // Loads every stored entity of type "lecture"; whatever the vector held before is dropped.
        vectorLectures = storage.getEntitys("lecture");
    }

    @Override
    protected void updateUi() {
        // Rebuilds the preview so the tile shows the nearest coming lecture, then refreshes the
        // list if its screen has a view.
        updatePreview(app.shouldAnimate());
        updateOverview();
    }

    public void addLecture(Entity lecture, AsyncHandler handler) {
        // The lecture is stored first, then appended and the list refreshed. The handler is called
        // last with null on the calling thread, so it sees the lecture already in the vector.
        lecture.save();
        vectorLectures.add(lecture);
        updateOverview();
        handler.run(null);
    }

    public void removeLecture(Entity lecture) {
        // Deletes the entity from storage by its id, then removes it from the vector, which
        // matches by equals. The tile preview is not rebuilt here.
        storage.deleteEntity(lecture.entity_id);
        vectorLectures.remove(lecture);
        updateOverview();
    }

    private void updateOverview() {
        // Nur wenn die Uebersicht gerade ihre Liste hat
        if (fragment != null && fragment.getView() != null) {
            fragment.update(true);
        }
    }

    // Naechster Termin: Datum, Beginn und Ende
    private String nextDateTime(Entity lecture) {
        // When there is no coming date the result is an empty string, and the list row shows a
        // blank.
        Date next = Utils.nextDateTimeOfLecture(lecture);
        if (next == null) {
            return "";
        }
        // Gives weekday, day, short month and year in the device locale, and appends the times
        // only when they are set. For example, start "10:15" and end "11:45" add ", 10:15 -
        // 11:45", while an end alone adds " - 11:45".
        String text = new SimpleDateFormat("E, d MMM yyyy", Locale.getDefault()).format(next);
        String start = lecture.get("starttime").string("");
        String end = lecture.get("endtime").string("");
        if (start.length() > 0) {
            text += ", " + start;
        }
        if (end.length() > 0) {
            text += " - " + end;
        }
        return text;
    }

    @Override
    protected View createPreview(ViewGroup parent) {
        Entity next = null;
        Date nextDate = null;
        Date now = new Date();
        // Keeps the lecture with the earliest next date that is not before now. d.before is
        // strict, so on equal dates the lecture earlier in the vector wins, and lectures without a
        // date are skipped.
        for (Entity lecture : vectorLectures) {
            Date d = Utils.nextDateTimeOfLecture(lecture);
            if (d != null && !d.before(now) && (nextDate == null || d.before(nextDate))) {
                next = lecture;
                nextDate = d;
            }
        }

        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_full, parent, false);

        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView imageAlt = preview.findViewById(R.id.imageAlt);
        ImageView iconTitle = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);
        TextView textTitle2 = preview.findViewById(R.id.textTitle2);
        TextView textBody = preview.findViewById(R.id.textBody);

        textTitle.setText(title);
        iconTitle.setImageResource(R.drawable.icon_termine);
        imageBody.setImageResource(R.drawable.icon_termine);

        // With no coming lecture, the tile shows the add_from_univis text and makes the
        // alternative image visible instead.
        if (next != null) {
            textTitle2.setText(nextDateTime(next));
            textBody.setText(next.get("name").string(""));
        } else {
            textTitle2.setText("");
            textBody.setText(app.string(R.string.add_from_univis));
            imageAlt.setVisibility(View.VISIBLE);
            imageAlt.setImageResource(R.drawable.icon_termine);
        }
        return preview;
    }

    public View createLectureView(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        // A convertView passed in by the list is reused, so every field below is set again for
        // each row.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_planner_overview, parent, false);
        }

        Entity lecture = vectorLectures.get(index);

        ((TextView) view.findViewById(R.id.lecture_name)).setText(lecture.get("name").string(""));
        ((TextView) view.findViewById(R.id.lecture_datetime)).setText(nextDateTime(lecture));
        ((TextView) view.findViewById(R.id.lecture_room)).setText(lecture.get("room").string(""));
        // Reads the stored color as a number, with the f1 color as the default, and narrows it to
        // int for the background.
        view.findViewById(R.id.lecture_color).setBackgroundColor((int) lecture.get("color").integer(app.color(R.color.f1)));

        return view;
    }

    @Override
    public Fragment getFragment() {
        // Not cached: each call takes FragmentOverview's instance and keeps it, so updateOverview
        // reaches the screen handed out last.
        fragment = FragmentOverview.getInstance(this);
        return fragment;
    }
}
