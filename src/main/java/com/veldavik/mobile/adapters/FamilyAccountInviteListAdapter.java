package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PFamilyAccountInvite;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter to create and manage a list of {@link PFamilyAccountInvite}
 */
public class FamilyAccountInviteListAdapter extends ArrayAdapter<PFamilyAccountInvite> {
  /**
   * The invites list the adapter was given, which ArrayAdapter's add and remove calls change too;
   * getView reads from it.
   */
  private final List<PFamilyAccountInvite> invites;
  private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
  /**
   * The inflater of this adapter's own context.
   */
  private LayoutInflater inflater = null;

  public FamilyAccountInviteListAdapter(Context context, int familyAccountsInviteListLayoutId,
                                        ArrayList<PFamilyAccountInvite> invites) {
    super(context, familyAccountsInviteListLayoutId, invites);

    this.invites = invites;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Get the view appropriate for the position in the list.
   *
   * @param position the index of the record in the list
   * @param convertView the view to use
   * @param parent the {@link ViewGroup} that this view will be attached to
   * @return the view to show
   */
  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    View view = convertView;

    if (view == null) {
      view = inflater.inflate(R.layout.family_account_invite, parent, false);
    }

    setupViews(position, view);
    return view;
  }

  /**
   * Customize the view with the data from the records.
   *
   * @param position the index of the record in the list
   * @param view the view to change
   */
  private void setupViews(int position, View view) {
    // Reads from the list the adapter shows, so position falls within its current items.
    PFamilyAccountInvite invite = invites.get(position);

    TextView contactInfoTextView = (TextView) view.findViewById(R.id.contactInfo);
    contactInfoTextView.setText(invite.getName());

    TextView contactAddressTextView = (TextView) view.findViewById(R.id.contactAddress);
    contactAddressTextView.setText(invite.getContactInfo());
  }

  @Override
  public void notifyDataSetChanged() {
    // The callback gets this adapter's own list, so any change the callback makes shows in later
    // rows. It runs before the ListView refreshes.
    if (notifyDataSetChangedCallback != null && invites != null) {
      notifyDataSetChangedCallback.onNotifyDataSetChanged(invites);
    }

    super.notifyDataSetChanged();
  }

  public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback) {
    this.notifyDataSetChangedCallback = callback;
  }

  public interface FamilyAccountNotifyDataSetChangedCallback {
    void onNotifyDataSetChanged(List<PFamilyAccountInvite> invites);
  }
}
