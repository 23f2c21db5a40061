package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PFamilyAccountMember;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter to create and manage a list of {@link PFamilyAccountMember}
 */
public class FamilyAccountMemberListAdapter extends ArrayAdapter<PFamilyAccountMember> {
  /**
   * The members list the adapter was given, which is also ArrayAdapter's list; getView reads from
   * it.
   */
  private final List<PFamilyAccountMember> familyMembers;
  private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
  /**
   * The inflater of this adapter's own context.
   */
  private LayoutInflater inflater = null;

  public FamilyAccountMemberListAdapter(Context context, int familyAccountsListLayoutId,
                                        ArrayList<PFamilyAccountMember> familyAccounts) {
    super(context, familyAccountsListLayoutId, familyAccounts);

    this.familyMembers = familyAccounts;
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
      view = inflater.inflate(R.layout.family_account_member, parent, false);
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
    // Position is taken as an index into the list the adapter shows.
    PFamilyAccountMember familyMember = familyMembers.get(position);

    TextView memberName = (TextView) view.findViewById(R.id.memberName);
    TextView memberContact = (TextView) view.findViewById(R.id.memberContact);

    String name = familyMember.getName();
    // A blank or whitespace-only name hides the row's name line instead of showing empty text.
    // VISIBLE is set again below because views are recycled.
    if (name == null || name.trim().equals("")) {
      memberName.setVisibility(View.GONE);
    } else {
      memberName.setText(name);
      memberName.setVisibility(View.VISIBLE);
    }
    memberContact.setText(familyMember.getContactInfo());
  }

  @Override
  public void notifyDataSetChanged() {
    // The callback gets the internal copy before the ListView refreshes.
    if (notifyDataSetChangedCallback != null && familyMembers != null) {
      notifyDataSetChangedCallback.onNotifyDataSetChanged(familyMembers);
    }

    super.notifyDataSetChanged();
  }

  public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback) {
    this.notifyDataSetChangedCallback = callback;
  }

  public interface FamilyAccountNotifyDataSetChangedCallback {
    void onNotifyDataSetChanged(List<PFamilyAccountMember> familyMembers);
  }
}
