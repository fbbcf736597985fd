/*
 * Shows an array of dish nodes in a list, handing each row to ModuleMensa.createDishView; setData
 * swaps the array, and the count stays zero until an array is set.
 */
package de.velbetia.wiso.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModuleMensa;

public class AdapterDish extends ArrayAdapter<Storage.Node> {

	private ModuleMensa moduleMensa;
	private Storage.Node[] arrayDish = null;

	public AdapterDish(ModuleMensa moduleMensa) {
		super(moduleMensa.context(), R.layout.listitem_mensa);
		this.moduleMensa = moduleMensa;
	}

	/**
	 * Only stores the reference; nothing here notifies the list, so a redraw depends on the caller
	 * triggering one.
	 */
	public void setData(Storage.Node[] dishes) {
		arrayDish = dishes;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return moduleMensa.createDishView(arrayDish[position], convertView, parent);
	}

	@Override
	public int getCount() {
		if(arrayDish != null) {
			return arrayDish.length;
		}
		return 0;
	}
}
