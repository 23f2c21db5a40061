/*
 * Shows family accounts as rows holding one name each, with a status prefix when the adapter was
 * built for deactivated or removed accounts. Both flags are fixed at construction and apply to
 * every row alike. notifyDataSetChanged first hands the adapter's own account list to an optional
 * callback, then lets the superclass refresh.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PParkerFamilyAccount;

import java.util.ArrayList;
import java.util.List;

public class ParkerFamilyAccountListAdapter extends ArrayAdapter<PParkerFamilyAccount> {
    private final boolean removedAccount;
    private final boolean deletedAccount;
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
    /**
     * Filled once in the constructor from the given list. Rows and the callback read this separate
     * list, not the one held by the superclass.
     */
    private final List<PParkerFamilyAccount> familyAccounts = new ArrayList<>();

    public ParkerFamilyAccountListAdapter(Context context, List<PParkerFamilyAccount> familyAccounts, boolean deletedAccount, boolean removedAccount) {
        super(context, R.layout.parker_family_account, familyAccounts);
        this.familyAccounts.addAll(familyAccounts);
        this.deletedAccount = deletedAccount;
        this.removedAccount = removedAccount;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            view = li.inflate(R.layout.parker_family_account, parent, false);
        }

        setupFamilyName(view, position);
        return view;
    }

    private void setupFamilyName(View view, int position) {
        PParkerFamilyAccount familyAccount = familyAccounts.get(position);
        TextView familyName = view.findViewById(R.id.familyName);

        // deletedAccount is checked first, so when both flags are set an account named Home shows
        // "Family Deactivated (Home)".
        if (deletedAccount) {
            familyName.setText("Family Deactivated (".concat(familyAccount.getName()).concat(")"));
        } else if (removedAccount) {
            familyName.setText("User Removed (".concat(familyAccount.getName()).concat(")"));
        } else {
            familyName.setText(familyAccount.getName());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The callback gets the list before the superclass refresh, so it sees the data the rows
        // are about to be drawn from.
        if (notifyDataSetChangedCallback != null) {
            if (familyAccounts != null) {
                notifyDataSetChangedCallback.onNotifyDataSetChanged(familyAccounts);
            }
        }

        super.notifyDataSetChanged();
    }

    public interface FamilyAccountNotifyDataSetChangedCallback {
        void onNotifyDataSetChanged(List<PParkerFamilyAccount> familyAccounts);
    }

    /**
     * Passing null removes the callback; without one, notifyDataSetChanged only refreshes.
     */
    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback) {
        this.notifyDataSetChangedCallback = notifyDataSetChangedCallback;
    }
}
