/*
 * Dialog with six color swatches; tapping one passes that color to the delegate, if one is set,
 * and closes the dialog. setDelegate returns the fragment so that it can be chained onto
 * construction.
 */
package de.velbetia.wiso.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velbetia.wiso.R;
import de.velbetia.wiso.utils.DialogFragment;

public class FragmentColorPicker extends DialogFragment {
    /**
     * Receives the color value returned by app.color, not the resource id.
     */
    public interface Delegate {
        public void setColor(int color);

    }

    /**
     * When null, a tap only closes the dialog.
     */
    private Delegate delegate = null;

    /**
     * Returns this, so creation and setup fit in one expression, e.g. new
     * FragmentColorPicker().setDelegate(d).
     */
    public FragmentColorPicker setDelegate(Delegate delegate) {
        this.delegate = delegate;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colorpicker, container);
        getDialog().setTitle(app.string(R.string.pick_color));

        // Each of the six listeners follows the same pattern: the view colorfN reports the color
        // fN.
        view.findViewById(R.id.colorf1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate != null)
                    delegate.setColor(app.color(R.color.f1));
                // Dismisses whether or not a delegate received the color.
                FragmentColorPicker.this.dismiss();
            }
        });

        view.findViewById(R.id.colorf2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate != null)
                    delegate.setColor(app.color(R.color.f2));
                FragmentColorPicker.this.dismiss();
            }
        });

        view.findViewById(R.id.colorf3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate != null)
                    delegate.setColor(app.color(R.color.f3));
                FragmentColorPicker.this.dismiss();
            }
        });

        view.findViewById(R.id.colorf4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate != null)
                    delegate.setColor(app.color(R.color.f4));
                FragmentColorPicker.this.dismiss();
            }
        });

        view.findViewById(R.id.colorf5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate != null)
                    delegate.setColor(app.color(R.color.f5));
                FragmentColorPicker.this.dismiss();
            }
        });

        view.findViewById(R.id.colorf6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (delegate != null)
                    delegate.setColor(app.color(R.color.f6));
                FragmentColorPicker.this.dismiss();
            }
        });

        return view;
    }
}
