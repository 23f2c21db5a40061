/*
 * Binds a list of side-menu items to two row kinds: plain rows with a label and an icon, and
 * section headers whose label starts with the SECTION prefix. getItemViewType applies that prefix
 * test, and getView uses the result to pick which layout to inflate. getView caches each view's
 * child widgets in a MenuItemHolder stored as the view's tag, so recycled views skip the lookups.
 */
package com.veldavik.mobile.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.slidemenu.MenuHelper;

import java.util.List;

/**
 * Performs data binding between underlying list data and views in
 * the side menu.
 *
 */
public class SlideMenuAdapter extends BaseAdapter {

	/**
	 * A label such as "SECTION-Account" marks a section header, which shows only the text after
	 * the first hyphen, "Account".
	 */
	private static final String SECTION = "SECTION";
	private static final int TYPE_ROW = 0;
	private static final int TYPE_SECTION = 1;

	private final List<MenuHelper.SlideMenuItem> items;
	private final Activity act;
	private final Typeface itemFont;

	/**
	 * Must equal the number of TYPE_ constants, because getItemViewType returns 0 or 1 and each
	 * must be below this count.
	 */
	private static final int VIEWS_COUNT = 2;

	public SlideMenuAdapter(Activity act,
			List<MenuHelper.SlideMenuItem> items, Typeface itemFont) {
		this.act = act;
		this.items = items;
		this.itemFont = itemFont;

	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {

		return 0;
	}
	
	
	
	/* ViewHolder Pattern for MenuListItem:
	 * label and imageview (icon)
	 */
	class MenuItemHolder {
		public TextView label;
		public ImageView icon;
	}

	@Override
	public int getViewTypeCount() {
		return VIEWS_COUNT;
	}
	
	
	
	@Override
	public int getItemViewType(int pos) {
		final String itemLabel = items.get(pos).label;
		return (itemLabel.startsWith(SECTION) ? TYPE_SECTION : TYPE_ROW);
	}

	@SuppressLint("InflateParams") 
	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		final LayoutInflater inflater = act.getLayoutInflater();
		final MenuHelper.SlideMenuItem item = items.get(pos);
		
		MenuItemHolder mh = null;
		final int viewType = getItemViewType(pos);
		
		String label = item.label;
		if (label.startsWith(SECTION)) {
			// The limit of 2 keeps later hyphens, so "SECTION-Pay-Go" shows "Pay-Go". A section
			// label with no hyphen has no index 1 and throws.
			label = label.split("-", 2)[1];
		}
		
		//No view created yet -> create it (inflate) -> ViewHolder
		if (v == null) {
			mh = new MenuItemHolder();

			switch (viewType) {
			case TYPE_ROW:
				v = inflater.inflate(R.layout.menu_list_item, null);
				mh.label = (TextView) v.findViewById(R.id.menu_label);
				mh.icon = (ImageView) v.findViewById(R.id.menu_icon);
				break;
			case TYPE_SECTION:
				// the section layout's root is the label itself
				final View sectionView = inflater.inflate(R.layout.menu_section_item, null);
				mh.label = (TextView) sectionView;
				v = sectionView;
				break;
			}
			
			// The typeface is applied only when a view is inflated, and a recycled view keeps it.
			if(itemFont != null){
				mh.label.setTypeface(itemFont);
			}

			if (v != null) {
				v.setTag(mh);
				// base resource id offset by the row position
				v.setId(pos + 2131231281);
			}
		}
		
		else{
			// The list recycles views by view type, so this tag holds a holder built for the same
			// layout.
			mh = (MenuItemHolder) v.getTag();
		}
		
		mh.label.setText(label);
		
		if(viewType == TYPE_ROW){
			// Only rows have an icon, and a section holder's icon field stays null.
			mh.icon.setImageDrawable(item.icon);
		}

		return v;
		

	}
}
