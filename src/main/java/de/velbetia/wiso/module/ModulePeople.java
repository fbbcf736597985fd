/*
 * Implements the people-search module: a half-size preview tile, and a search fragment whose
 * adapter asks storage for persons, sorts them by last name plus first name and shows each as a
 * list row. Each row has a title, an organisation and the contact lines of the person's first
 * location. A long press opens a context menu that starts a mail chooser, or a dialer after the
 * phone number is normalised. A tap opens a full-screen dialog with the contact fields of
 * locations 0 and 1; most fields copy their text to the clipboard, and empty ones are hidden.
 * getFragment builds the adapter and the static fragment that the list interactions run through,
 * and the nested FragmentDetails renders the static selected entity when it is refreshed.
 */
package de.velbetia.wiso.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.adapter.AdapterSearch;
import de.velbetia.wiso.ui.FragmentSearch;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.Utils;

import java.util.Collections;
import java.util.Comparator;

/**
 * Module class whose title, previewSize, faculty and app members are not declared here, so they
 * come from ContentModule; the constructor fills them in before any preview or fragment is built.
 */
public final class ModulePeople extends ContentModule {

    /**
     * Built lazily by getFragment and kept per instance, unlike the static fragment below.
     */
    private AdapterSearchPeople adapter = null;
    /**
     * Static and package-visible, so every instance shares one value; FragmentDetails.update
     * renders it only while it is non-null.
     */
    static Storage.Entity selected = null;
    /**
     * Static, so once any instance creates it, every later getFragment call on any instance
     * returns this same fragment, still bound to the adapter of the instance that created it.
     */
    static FragmentSearch fragment = null;
    /**
     * Created together with the module; onItemClick calls its update each time a details dialog
     * has been shown.
     */
    private FragmentDetails fdetails = new FragmentDetails();
    private String selectedTel = null;
    private String selectedEmail = null;

    /**
     * Takes the title from resources and picks the half preview size, which createPreview matches
     * by inflating the half template; faculty entry 0 is set to 1 and entries 1 to 5 to 0.
     */
    public ModulePeople() {
        super();
        title = app.getResources().getString(R.string.module_title_people);
        previewSize = PreviewSize.HALF;
        faculty[0] = 1;
        faculty[1] = 0;
        faculty[2] = 0;
        faculty[3] = 0;
        faculty[4] = 0;
        faculty[5] = 0;
    }
    /**
     * Replaces the system clipboard's primary clip with a fixed plain-text literal, so whatever
     * was on the clipboard before is discarded.
     */
    public void longClick(View v)
    {
        ClipboardManager clipboard=(ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip;
        clip = ClipData.newPlainText("test", "feffsfesf");
        //kopiere
        clipboard.setPrimaryClip(clip);
    }
    /**
     * Fixed identifier that the base module uses for this module.
     */
    @Override
    protected String moduleId() {
        return "people";
    }

    /**
     * Inflates with attachToRoot false, so the caller decides where the preview is added; the body
     * image and the title icon use the same drawable, and the title is the one set in the
     * constructor.
     */
    @Override
    protected View createPreview(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_half, parent, false);
        ImageView img = preview.findViewById(R.id.imageBody);
        ImageView icon = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);
        TextView fac = preview.findViewById(R.id.facText);
        fac.setText("FAU");
        img.setImageResource(R.drawable.icon_personensuche);
        icon.setImageResource(R.drawable.icon_personensuche);
        textTitle.setText(title);
        return preview;
    }

    /**
     * Creates the adapter first so that the new fragment can be given it; the fragment is set up
     * once, with the semester selector hidden and the people title set, and is reused on every
     * later call.
     */
    @Override
    public Fragment getFragment() {
        if (adapter == null) {
            adapter = new AdapterSearchPeople();
        }
        if (fragment == null) {
            fragment = new FragmentSearch();
            fragment.setAdapter(adapter);
            fragment.showSemester(false);
            fragment.setTitle(app.string(R.string.module_title_people));
        }
        return fragment;
    }


    /**
     * Search adapter for persons; listResult, storage, context() and the other members it uses
     * come from AdapterSearch.
     */
    private class AdapterSearchPeople extends AdapterSearch {
        public AdapterSearchPeople() {
        }

        @Override
        public String hint() {
            return app.string(R.string.search_placeholder);
        }
        /**
         * Requests the matching persons from storage with the given handler, then runs the handler
         * once more with null, then posts a sort of listResult to the main thread, so the sort
         * runs after this method returns and not inline.
         */
        @Override
        protected void search(String searchstring, AsyncHandler handler) {
                storage.getUnivisPersons(searchstring, handler, true);
                handler.run(null); // the persons still buffered are listed before the sort

            app.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    // Sorts by last name joined directly to first name, with missing values read
                    // as empty; String.compareTo is case-sensitive, so "Abc" (last "Ab", first
                    // "c") comes before "Abd" (last "A", first "bd"), and "Zeller" comes before
                    // "von X" because capital letters sort before lowercase ones.
                    Collections.sort(listResult, new Comparator<Storage.Node>() {
                        @Override
                        public int compare(Storage.Node e1, Storage.Node e2) {
                            return (e1.get("lastname").string("" )+ e1.get("firstname").string("")).compareTo(e2.get("lastname").string("") + e2.get("firstname").string(""));
                        }
                    });
                }
            });
        }


        /**
         * Returns null when the entry at this position is null; otherwise it reuses convertView
         * when one is given, or else inflates listitem_search, and fills in the title,
         * organisation and contact body.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            LayoutInflater inflater;
            final Storage.Entity node = (Storage.Entity) listResult.get(position);
            if (node != null) {

                    if (convertView == null) {
                        inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.listitem_search, parent, false);
                    } else {
                        view = convertView;
                    }

                    // A title stored as the literal text "null" is treated as no title.
                    String title = node.get("atitle").string("");

                    if (title.equals("null")) {
                        title = "";
                    }
                // For title "Dr.", last name "Meier" and first name "Anna" the result is
                // "Dr.\nMeier, Anna"; with no title the leading newline stays, giving "\nMeier,
                // Anna".
                title += "\n" + node.get("lastname").string("") + ", " + node.get("firstname").string("");
                String desc =  node.get("orgname").string("");



                StringBuilder mybody = new StringBuilder();
                if(mybody.length() > 0) {
                    mybody.append("\n");
                }


                // Contact data comes only from location 0; each line is added only when
                // string(null) returns something other than null, and each added line ends in a
                // newline.
                String tel = node.get("locations").get(0).get("tel").string(null);
                if (tel != null) {
                    mybody.append("Tel.:     " + tel + "\n");
                }



                String fax = node.get("locations").get(0).get("fax").string(null);
                if (fax != null) {
                    mybody.append("Fax:     " + fax + "\n");
                }



                // The e-mail line is the last one in the body, so the body text always ends with a
                // newline when any contact line is present.
                String email = node.get("locations").get(0).get("email").string(null);
                if(email != null){mybody.append("E-Mail: " + email + "\n");}

                ((TextView) view.findViewById(R.id.searchitem_title)).setText(title);
                ((TextView) view.findViewById(R.id.searchitem_text_desc)).setText(desc);
                ((TextView) view.findViewById(R.id.searchitem_text_body)).setText(mybody.toString());
            }
            return view;
        }

        /**
         * Returning true makes the fragment show the context menu built below on a long press.
         */
        @Override
        public boolean hasContextMenu() {
            return true;
        }

        /**
         * The item ids 1 (mail) and 2 (call) are the ones onContextItemSelected switches on.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, 1, Menu.NONE, app.string(R.string.send_mail));
            menu.add(Menu.NONE, 2, Menu.NONE, app.string(R.string.call));
        }

        /**
         * Looks up the long-pressed entry by the menu info's position; ids 1 and 2 always return
         * true, even when only an alert dialog is shown, and any other id returns false so other
         * handlers can take it.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            int id = item.getItemId();
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Storage.Entity node = (Storage.Entity) listResult.get(acmi.position);
            if (id == 1) {
                String email = node.get("locations").get(0).get("email").string(null);
                if (email != null) {
                    String mailto = new StringBuffer().append("mailto:").append(email).append("?body=").append("").toString().replace(" ", "%20");
                    Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                    Intent chooserIntent = Intent.createChooser(mailtoIntent, app.string(R.string.send_mail));
                    context().startActivity(chooserIntent);
                } else {
                    (new AlertDialog.Builder(context())).setTitle(app.string(R.string.send_mail)).setMessage(app.string(R.string.no_email)).setPositiveButton("Ok", null).show();
                }
                return true;
            } else if (id == 2) {
                String tel = node.get("locations").get(0).get("tel").string(null);
                if (tel != null) {
                    // reduce the number to plain digits with a leading zero
                    tel = tel.replace(" ", "").replace("-", "").replace("/", "").replace("++", "+").replace("(0)", "").replace("(", "").replace(")", "").replace("+49", "0049").replace("+", "00");
                    String number;
                    // The replacements run in order, and "(0)" has to go before the single
                    // brackets or its 0 would remain; "+49 (0)9131 85-12345" becomes
                    // "004991318512345", which already starts with 0, while "85-12345" becomes
                    // "8512345" and is given a leading 0 to make "08512345".
                    if (!tel.startsWith("0", 0)) {
                        number = "0" + tel;
                    } else {
                        number = tel;
                    }
                    // Only the part before the first comma is dialled, so "09131 85-1, 85-2"
                    // becomes "09131851"; a comma at index 0 is not cut.
                    int separatorPosition = number.indexOf(",");
                    if(separatorPosition > 0) {
                        number = number.substring(0, separatorPosition);
                    }
                    // Numbers shorter than 8 characters, or ones that fail Utils.isNumeric,
                    // produce an alert and no dial intent; "08512345" has exactly 8 characters and
                    // passes the length check.
                    if (number.length() < 8 || !Utils.isNumeric(number)) {
                        (new AlertDialog.Builder(context())).setTitle(app.string(R.string.call)).setMessage(app.string(R.string.malformed_phone_number)).setPositiveButton("Ok", null).show();
                        return true;
                    }
                    // ACTION_DIAL only pre-fills the dialer, and the chooser lets the user pick
                    // the app that handles it.
                    String dial = "tel:" + number;
                    context().startActivity(Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(dial)), app.string(R.string.call)));
                } else {
                    (new AlertDialog.Builder(context())).setTitle(app.string(R.string.call)).setMessage(app.string(R.string.no_phone_number)).setPositiveButton("Ok", null).show();
                }
                return true;
            }
            return false;
        }
        /**
         * Builds and shows a full-screen white dialog with no title for the tapped entry; fields
         * from locations 0 and 1 are filled in when they are non-empty, and their rows are hidden
         * with GONE otherwise.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {



            final Storage.Entity node = (Storage.Entity)listResult.get(position);
            // Only used as the first content view; it is replaced by the layout set further down.
            final RelativeLayout rlayout = new RelativeLayout(getFragment().getActivity());
            rlayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            String title = node.get("atitle").string("");
            if (title.equals("null")) {
                title = "";
            }
            // Builds the same title as getView: optional academic title, a newline, then "last,
            // first".
            title += "\n" + node.get("lastname").string("") + ", " + node.get("firstname").string("");
            final Dialog dialog = new Dialog(getFragment().getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rlayout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // This layout resource replaces the RelativeLayout set earlier, so every findViewById
            // below searches the dialog_people_details layout.
            dialog.setContentView(R.layout.dialog_people_details);
            TextView txtTitle;

            txtTitle = dialog.findViewById(R.id.td_name);
            txtTitle.setText(title);

            final TextView td_org = dialog.findViewById(R.id.td_org);
            td_org.setText(node.get("orgname").string(""));

            // The rtask row copies the organisation text shown in td_org to the clipboard and
            // confirms with a toast.
            dialog.findViewById(R.id.rtask).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    context();
                    final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                    final ClipData clip;

                    //Bekomme den den text der an der stelle geklickt wurde
                    clip = ClipData.newPlainText("mail",td_org.getText());
                    //kopiere
                    clipboard.setPrimaryClip(clip);
                    Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            // Setting a click listener replaces any earlier one, so this send-intent listener
            // stays in place only when the e-mail is empty, and in that case the row is hidden
            // below.
            dialog.findViewById(R.id.rmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_EMAIL, node.get("locations").get(0).get("mail").string(""));
                    context().startActivity(Intent.createChooser(i, "Send Email"));
                }
            });
            final TextView td_mail  = dialog.findViewById(R.id.td_mail);
            // A non-empty e-mail is shown and tapping its row copies it to the clipboard,
            // replacing the listener set just above; an empty e-mail hides the row.
            if(!node.get("locations").get(0).get("email").string("").equals("")) {
                td_mail.setText(node.get("locations").get(0).get("email").string(""));
                dialog.findViewById(R.id.rmail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("mail", td_mail.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rmail).setVisibility(View.GONE);
            }
            // Same pattern as the e-mail row: the URL from location 0 is shown and copied on tap
            // when present, and the row is hidden otherwise.
            final TextView td_url  = dialog.findViewById(R.id.td_url);
            if(!node.get("locations").get(0).get("url").string("").equals("")) {
                td_url.setText(node.get("locations").get(0).get("url").string(""));
                dialog.findViewById(R.id.rurl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("url",td_url.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rurl).setVisibility(View.GONE);
            }
            // The task field shows the organisation name, the same value as td_org.
            final TextView td_aufgabe  = dialog.findViewById(R.id.td_aufgabe);
            td_aufgabe.setText(node.get("orgname").string(""));
             // Office, phone, mobile and fax from location 0 each follow the pattern: show the
             // value and copy it on tap if it is non-empty, or hide the row.
             final TextView td_office = dialog.findViewById(R.id.td_office);
            if (!node.get("locations").get(0).get("office").string("").equals("")) {
                td_office.setText(node.get("locations").get(0).get("office").string(""));
                dialog.findViewById(R.id.roffice).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("offc",td_office.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.roffice).setVisibility(View.GONE);
            }
            final TextView td_tel = dialog.findViewById(R.id.td_tel);
            if(!node.get("locations").get(0).get("tel").string("").equals("")) {
                td_tel.setText(node.get("locations").get(0).get("tel").string(""));
                dialog.findViewById(R.id.rtel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("tel",td_tel.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rtel).setVisibility(View.GONE);
            }
            final TextView td_mobile = dialog.findViewById(R.id.td_mobile);
            if(!node.get("locations").get(0).get("mobile").string("").equals("")) {
                td_mobile.setText(node.get("locations").get(0).get("mobile").string(""));
                dialog.findViewById(R.id.rmobile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("mobile",td_mobile.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rmobile).setVisibility(View.GONE);
            }
            final TextView td_fax = dialog.findViewById(R.id.td_fax);
            if(!node.get("locations").get(0).get("fax").string("").equals("")) {
                td_fax.setText(node.get("locations").get(0).get("fax").string(""));
                dialog.findViewById(R.id.rfax).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("fax",td_fax.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rfax).setVisibility(View.GONE);
            }
            final TextView td_address = dialog.findViewById(R.id.td_address);
            // The address row needs both street and place to be non-empty; they are shown on two
            // lines, and if either one is missing the whole row is hidden.
            if(!node.get("locations").get(0).get("street").string("").equals("") && !node.get("locations").get(0).get("ort").string("").equals("")) {
                td_address.setText(node.get("locations").get(0).get("street").string("")+"\n"+node.get("locations").get(0).get("ort").string(""));
                dialog.findViewById(R.id.raddress).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("addresse",td_address.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.raddress).setVisibility(View.GONE);
            }


            // Location 1 repeats the location 0 rows with the suffix-1 views; this send listener
            // is replaced below whenever location 1 has an e-mail.
            dialog.findViewById(R.id.rmail1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_EMAIL, node.get("locations").get(1).get("mail").string(""));
                    context().startActivity(Intent.createChooser(i, "Send Email"));
                }
            });
            final TextView td_mail1  = dialog.findViewById(R.id.td_mail1);
            if(!node.get("locations").get(1).get("email").string("").equals("")) {
                td_mail1.setText(node.get("locations").get(1).get("email").string(""));
                dialog.findViewById(R.id.rmail1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("mail",td_mail1.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rmail1).setVisibility(View.GONE);
            }
            // The URL, office, phone, mobile, fax and address of location 1 follow the same
            // show-and-copy or hide rule as location 0.
            final TextView td_url1  = dialog.findViewById(R.id.td_url1);
            if(!node.get("locations").get(1).get("url").string("").equals("")) {
                td_url1.setText(node.get("locations").get(1).get("url").string(""));
                dialog.findViewById(R.id.rurl1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("url",td_url1.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rurl1).setVisibility(View.GONE);
            }

            final TextView td_office1 = dialog.findViewById(R.id.td_office1);
            if (!node.get("locations").get(1).get("office").string("").equals("")) {
                td_office1.setText(node.get("locations").get(1).get("office").string(""));
                dialog.findViewById(R.id.roffice1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("offc",td_office1.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.roffice1).setVisibility(View.GONE);
            }
            final TextView td_tel1 = dialog.findViewById(R.id.td_tel1);
            if(!node.get("locations").get(1).get("tel").string("").equals("")) {
                td_tel1.setText(node.get("locations").get(1).get("tel").string(""));
                dialog.findViewById(R.id.rtel1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("tel",td_tel1.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rtel1).setVisibility(View.GONE);
            }
            final TextView td_mobile1 = dialog.findViewById(R.id.td_mobile1);
            if(!node.get("locations").get(1).get("mobile").string("").equals("")) {
                td_mobile1.setText(node.get("locations").get(1).get("mobile").string(""));
                dialog.findViewById(R.id.rmobile1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("mobile",td_mobile1.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rmobile1).setVisibility(View.GONE);
            }
            final TextView td_fax1 = dialog.findViewById(R.id.td_fax1);
            if(!node.get("locations").get(1).get("fax").string("").equals("")) {
                td_fax1.setText(node.get("locations").get(1).get("fax").string(""));
                dialog.findViewById(R.id.rfax1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("fax",td_fax1.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.rfax1).setVisibility(View.GONE);
            }
            final TextView td_address1 = dialog.findViewById(R.id.td_address1);
            // As for location 0, both street and place of location 1 must be non-empty for the
            // address row to stay visible.
            if(!node.get("locations").get(1).get("street").string("").equals("") && !node.get("locations").get(1).get("ort").string("").equals("")) {
                td_address1.setText(node.get("locations").get(1).get("street").string("")+"\n"+node.get("locations").get(1).get("ort").string(""));
                dialog.findViewById(R.id.raddress1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        context();
                        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
                        final ClipData clip;

                        //Bekomme den den text der an der stelle geklickt wurde
                        clip = ClipData.newPlainText("addresse",td_address1.getText());
                        //kopiere
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.copied_clipboard), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                dialog.findViewById(R.id.raddress1).setVisibility(View.GONE);
            }

            // The OK button only dismisses the dialog; nothing entered in it is kept.
            Button btnOK = dialog.findViewById(R.id.dialogButtonOK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The dialog is shown before the details fragment is refreshed, so a slow update does
            // not delay it.
            dialog.show();


            // Has a visible effect only once FragmentDetails has created its view and the static
            // selected field holds an entity.
            fdetails.update();
            // Writes the tapped position to standard output.
            System.out.println(position);


        }
        public void td_url_Click(View view){

        }

    }


    /**
     * Details fragment that shows the last name of the static selected entity in an article-style
     * layout, titled with the news fragment title string.
     */
    private class FragmentDetails extends Fragment {

        View viewArticle = null;

        public FragmentDetails() {

            title = app.getResources().getString(R.string.fragment_title_news);

        }

        /**
         * Keeps the inflated view in viewArticle, and calls update right away so the view shows
         * whatever is selected at the moment it is created.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            viewArticle = inflater.inflate(R.layout.fragment_newsarticle, container, false);
            update();
            return viewArticle;
        }

        /**
         * Does nothing until both the selected entity and the inflated view exist, so it is
         * harmless to call before onCreateView; the title text is taken from toString of the
         * lastname node, not from string().
         */
        private void update() {


            if (selected != null && viewArticle != null) {
                ((TextView) viewArticle.findViewById(R.id.rssitem_title)).setText(selected.get("lastname").toString());
                ImageView icon = viewArticle.findViewById(R.id.rssitem_image);
            }
        }
    }

}
