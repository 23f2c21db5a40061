/*
 * Scripts a parker's actions on the app's screens for the session tests: tapping a view by its
 * text, answering the top dialog, typing into fields, and reading what is shown. Every action that
 * moves the flow settles the Host and returns its current activity, so a test can assert which
 * screen it reached. Views are found by a depth-first search of the window's visible views. Other
 * helpers read and edit the backend data behind the Host: the first parker, the sessions made by
 * this test, and a zone by number.
 */
package com.veldavik.mobile.session;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

/** What a parker does on the screens of the parking flow, for the session tests. */
final class SessionFlow {
    private final Host host;

    SessionFlow(Host host) {
        this.host = host;
    }

    /** Taps the visible view showing the text (its clickable row, for a list row's label). */
    Activity tap(String text) throws Exception {
        // Matches the whole text exactly; tapStartingWith matches by prefix.
        return tap(text, text::equals);
    }

    /** Taps the visible view whose text starts with the prefix. */
    Activity tapStartingWith(String prefix) throws Exception {
        return tap(prefix, shown -> shown.startsWith(prefix));
    }

    /**
     * Finds the first visible view showing matching text, then climbs to the nearest clickable
     * ancestor. A row inside an AdapterView is clicked through the list's item click instead, so
     * that the list's item listener runs. The assertion message lists the screen's visible texts
     * to help diagnose a missing label.
     */
    private Activity tap(String text, Predicate<String> shows) throws Exception {
        View view = find(host.current.getWindow().getDecorView(), shows);
        assertNotNull("no \"" + text + "\" on " + texts(), view);
        // Stops at the top of the view tree even if nothing there is clickable; the view reached
        // last is then clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return host.settle();
            }
            view = (View) view.getParent();
        }
        view.performClick();
        return host.settle();
    }

    /** Taps a button of the dialog on top. */
    Activity answer(String button) throws Exception {
        // The dialog is the latest one created; the search is made only in its window.
        View view = find(dialog().getWindow().getDecorView(), button::equals);
        assertNotNull("no \"" + button + "\" in " + dialogTexts(), view);
        view.performClick();
        return host.settle();
    }

    Activity type(int field, String text) {
        ((EditText) host.current.findViewById(field)).setText(text);
        return host.current;
    }

    /** Zone 1002 (pay by space), space 5: the rate shortcuts. */
    Activity toShortcuts() throws Exception {
        host.launchSignedIn();
        type(R.id.zoneTextBox, "1002");
        tap("Next");
        type(R.id.spaceTextBox, "5");
        return tap("Next");
    }

    /** Buys an hour at space 5 of zone 1002 with the default card: the session screen. */
    Activity parkOneHour() throws Exception {
        toShortcuts();
        tap("1 hour");
        return answer("Yes");
    }

    List<String> texts() {
        return Host.visibleTexts(host.current.getWindow().getDecorView());
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    String dialogTexts() {
        Dialog dialog = dialog();
        // Returns "" when no dialog exists or the latest one has been dismissed, and otherwise its
        // visible texts joined by newlines.
        return dialog == null || !dialog.isShowing() ? "" : String.join("\n", Host.visibleTexts(dialog.getWindow().getDecorView()));
    }

    /** Minutes left on the session screen's countdown. */
    int minutesLeft() {
        // Hours times 60 plus minutes: a countdown showing 0 and 58 gives 58.
        return 60 * number(R.id.durationTimerHours) + number(R.id.durationTimerMinutes);
    }

    private int number(int id) {
        return Integer.parseInt(((TextView) host.current.findViewById(id)).getText().toString());
    }

    JSONObject parker() throws Exception {
        return host.server.data.getJSONArray("parkers").getJSONObject(0);
    }

    /** The parker's sessions in the backend that this test made (ids from 70001 on). */
    JSONArray sessions() throws Exception {
        JSONArray all = parker().getJSONArray("sessions");
        JSONArray made = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            // Only ids from 70001 up count, so sessions already in the seeded data are left out.
            if (all.getJSONObject(i).getInt("entryid") >= 70001) {
                made.put(all.getJSONObject(i));
            }
        }
        return made;
    }

    JSONObject zone(String number) throws Exception {
        JSONArray zones = host.server.data.getJSONArray("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).getString("number").equals(number)) {
                return zones.getJSONObject(i);
            }
        }
        // Fails the test when no zone has that number.
        throw new AssertionError("no zone " + number);
    }

    private static View find(View view, Predicate<String> shows) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first match in depth-first child order wins, so an earlier view with the same text
        // hides later ones.
        if (view instanceof TextView && shows.test(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), shows);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
