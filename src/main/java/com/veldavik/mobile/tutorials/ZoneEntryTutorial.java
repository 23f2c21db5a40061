package com.veldavik.mobile.tutorials;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.MapFiltersActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

/**
 * Walks the parker through picking a zone: typing a zone number (when the zone entry screen is
 * not the map), the map with the bundled mock zones, one mock zone's window, its details (ParkRight
 * only, the one flow where zone info is built from the mock zone) and the map filters (when the
 * operator has them). Start it with {@code new ZoneEntryTutorial().begin()}; closing it opens the
 * zone entry screen afresh.
 */
public class ZoneEntryTutorial extends TutorialManager {

    public ZoneEntryTutorial() {
        // The zone number step is left out in the informational flow.
        if (!Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            tutorialSteps.add(new Step(ZoneActivity.class, new HashMap<>(),
                    R.string.tutorial_zone_entry_title, R.string.tutorial_zone_entry_message, R.id.enterZoneView));
        }

        tutorialSteps.add(new Step(ParkingMapActivity.class, new HashMap<>(),
                R.string.tutorial_map_title, R.string.tutorial_map_message, R.id.mapSearchBarInput));

        HashMap<String, Object> focusParams = new HashMap<>();
        // The map opens the window of the mock zone with parkopedia id 394118 once its marker is
        // drawn.
        focusParams.put("tutorialFocusOnZone", true);
        // A target id of 0 means no window is cut, so this step shows text only.
        tutorialSteps.add(new Step(ParkingMapActivity.class, focusParams,
                R.string.tutorial_map_zone_title, R.string.tutorial_map_zone_message, 0));

        // Compares white label ids, so only the ParkRight build adds this step.
        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            tutorialSteps.add(new Step(ZoneInfoActivity.class, new HashMap<>(),
                    R.string.tutorial_zone_info_title, R.string.tutorial_zone_info_message, 0));
        }

        if (Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled")) {
            tutorialSteps.add(new Step(MapFiltersActivity.class, new HashMap<>(),
                    R.string.tutorial_map_filters_title, R.string.tutorial_map_filters_message, 0));
        }
    }

    /**
     * Leaves the tutorial screens behind and opens the zone entry screen as the new root.
     */
    @Override
    public void onFinish() {
        // Called when the tutorial is closed.
        Utils.goToZoneEntry();
    }

    /**
     * A step showing a title and message in the middle of the screen, with a window cut around
     * the view it explains (none when targetViewId is 0 or the view is not shown).
     */
    private class Step extends TutorialStep {
        private final int titleResource;
        private final int messageResource;
        private final int targetViewId;

        Step(Class<?> activityClass, HashMap<String, Object> activityParams, int titleResource,
             int messageResource, int targetViewId) {
            super(activityClass, activityParams);
            this.titleResource = titleResource;
            this.messageResource = messageResource;
            this.targetViewId = targetViewId;
        }

        @Override
        public void onRender(Activity activity, ActivityTutorialView overlayView) {
            View target = targetViewId != 0 ? activity.findViewById(targetViewId) : null;
            // A missing or hidden target leaves the overlay without a window, and only the text is
            // shown.
            if (target != null && target.getVisibility() == View.VISIBLE) {
                overlayView.setWindowType(ActivityTutorialView.WindowType.RECTANGLE);
                // Each step's screen needs a view with id parent whenever its target is shown,
                // since the bounds are measured against it.
                overlayView.setWindowBounds(getBoundsInParent(target, activity.findViewById(R.id.parent)));
            }

            RelativeLayout stepText = createTutorialStepText(activity, Strings.get(titleResource),
                    Strings.get(messageResource));
            ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
            overlayView.addView(stepText);
        }
    }

    /**
     * The target's rectangle in the coordinates of the screen's parent view, which the overlay
     * fills.
     */
    private static RectF getBoundsInParent(View target, View parent) {
        int[] targetLocation = new int[2];
        int[] parentLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        parent.getLocationInWindow(parentLocation);
        // A target at (40, 300) in the window, with the parent at (0, 80), gives left 40, top 220.
        float left = targetLocation[0] - parentLocation[0];
        float top = targetLocation[1] - parentLocation[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }
}
