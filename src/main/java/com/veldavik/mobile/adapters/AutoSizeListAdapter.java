/*
 * An ArrayAdapter that starts with its own empty list and, once it is given a list view, asks that
 * view to resize after every change or invalidation notice. getObjects copies out the current
 * items.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldavik.mobile.i18n.AutoSizeListView;

import java.util.ArrayList;

public class AutoSizeListAdapter<T> extends ArrayAdapter<T> {
  /**
   * Null until setListView is called; while it is null, change notices reach only the base
   * adapter.
   */
  private AutoSizeListView autoSizeListView;

  AutoSizeListAdapter(Context context, int resource) {
    super(context, resource, new ArrayList<T>());
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();

    if (autoSizeListView != null) {
      autoSizeListView.resize();
    }
  }

  @Override
  public void notifyDataSetInvalidated() {
    super.notifyDataSetInvalidated();

    if (autoSizeListView != null) {
      autoSizeListView.resize();
    }
  }

  public void setListView(AutoSizeListView autoSizeListView) {
    this.autoSizeListView = autoSizeListView;
  }

  public ArrayList<T> getObjects() {
    ArrayList<T> objects = new ArrayList<>();

    for (int i = 0; i < this.getCount(); i++) {
      objects.add(this.getItem(i));
    }

    return objects;
  }
}
