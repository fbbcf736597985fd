/*
 * Builds the library dashboard as tiles: one starts a barcode scan for an ISBN and one opens the
 * mobile catalogue search in a browser. Tiles are placed in three row containers, two per row,
 * chosen from a running index that each addLink call returns incremented. A scan result comes back
 * through onActivityResult, is stripped of separators and, if it is a 10- or 13-digit number, is
 * opened as a catalogue query URL.
 */
package de.velbetia.wiso.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.velbetia.wiso.R;
import de.velbetia.wiso.utils.Fragment;

public class FragmentLibrary extends Fragment {

    private static final int REQUEST_ISBN = 1;

    /**
     * The three rows of the tile grid; addLink fills them in index order, two tiles per row.
     */
    private ViewGroup containerLinks0;
    private ViewGroup containerLinks1;
    private ViewGroup containerLinks2;

    @Override
    public void onAttach(Context context) {
        ((ActivityMain) getActivity()).setActionBarTitle(getResources().getString(R.string.dash_library));
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_socialmedia, container, false);

        int i = 0;

        // Rows kept from an earlier view are emptied before the fields are pointed at the new
        // view's rows.
        if (this.containerLinks0 != null) {
            this.containerLinks0.removeAllViews();
            this.containerLinks1.removeAllViews();
            this.containerLinks2.removeAllViews();
        }

        this.containerLinks0 = view.findViewById(R.id.container_links0);
        this.containerLinks0.removeAllViews();
        this.containerLinks1 = view.findViewById(R.id.container_links1);
        this.containerLinks1.removeAllViews();
        this.containerLinks2 = view.findViewById(R.id.container_links2);
        this.containerLinks2.removeAllViews();

        // i counts the tiles placed so far; after these two calls it is 2.
        i = this.addLink("isbn:///", app.string(R.string.lib_isbn_search), view, R.drawable.icon_scanner, i);
        i = this.addLink("http://www.ub.uni-erlangen.de/literatursuche/opacplus/opac-mobile.shtml", app.string(R.string.lib_search), view, R.drawable.icon_isbn, i);

        // An odd tile count gets an empty spacer so the last row still holds two equal-width
        // cells, e.g. with 3 tiles a spacer lands at index 3 in the second row.
        if ((i & 1) != 0) {
            this.addLink(new View(app.context()), i);
        }

        return view;
    }

    /**
     * Separators are removed before checking, e.g. "978-3-16-148410-0" becomes "9783161484100", 13
     * digits, and is accepted; any other length or non-digit leaves the input ignored without
     * feedback.
     */
    private void validateIsbn(String isbn, boolean isFinal) {
        isbn = isbn.trim().replace("-", "").replace(" ", "")
                .replace("_", "").replace("/", "").replace(",", "").replace(".", "");

        if ((isbn.length() == 10 || isbn.length() == 13) && isbn.matches("[0-9]+")) {
            final String finalIsbn = isbn;
            // The browser intent is started on the main thread.
            this.app.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    // $ISBN is a placeholder that is replaced with the cleaned number.
                    String url = "https://www.opac.fau.de/InfoGuideClient.uersis/start.do?Login=wouer30&Query=540=%22$ISBN%22";
                    url = url.replace("$ISBN", finalIsbn);

                    app.context().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                }
            });
        }
    }

    /**
     * Index 0 and 1 go to the first row, 2 and 3 to the second, 4 and 5 to the third; any higher
     * index adds nothing, but the counter still rises by one.
     */
    private int addLink(View elem, int i) {
        ViewGroup linkContainer = null;

        switch (i) {
            case 0:
            case 1:
                linkContainer = this.containerLinks0;
                break;

            case 2:
            case 3:
                linkContainer = this.containerLinks1;
                break;

            case 4:
            case 5:
                linkContainer = this.containerLinks2;
                break;
        }

        if (linkContainer != null) {
            linkContainer.addView(elem);
        }

        return i + 1;
    }

    private int addLink(final String url, String label, ViewGroup targetView, int iconId, int i) {
        // Full width with weight 1 lets two tiles in one horizontal row share its width equally.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);

        ViewGroup linearLayout = new LinearLayout(this.app.context());

        linearParams.setMargins(0, 0, 0, 0);
        linearLayout.setPadding(0, 0, 0, 0);
        linearLayout.setLayoutParams(linearParams);

        // Inflated against the tile layout only to get matching layout params; it is attached by
        // the explicit addView below.
        View item = ((LayoutInflater) this.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.template_preview_half, linearLayout, false);

        ImageView imageBody = item.findViewById(R.id.imageBody);
        ImageView iconTitle = item.findViewById(R.id.iconTitle);

        TextView textTitle = item.findViewById(R.id.textTitle);
        TextView facText   = item.findViewById(R.id.facText);

        facText.setText("FAU");
        imageBody.setImageResource(iconId);
        iconTitle.setImageResource(iconId);
        textTitle.setText(label);

        linearLayout.addView(item);

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url.equals("isbn:///")) {
                    IntentIntegrator.forSupportFragment(FragmentLibrary.this)
                            .setPrompt("")
                            .setOrientationLocked(false)
                            .setDesiredBarcodeFormats("EAN_13")
                            .initiateScan();
                } else {
                    app.context().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                }
            }
        });

        // The tile takes clicks but not focus.
        linearLayout.setClickable(true);
        linearLayout.setFocusable(false);
        linearLayout.setFocusableInTouchMode(false);

        return this.addLink(linearLayout, i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that do not belong to the scanner,
        // which the check below then skips.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK && result != null) {
            // process received result and use accordingly
            this.validateIsbn(result.getContents(), true);
        }
    }
}
