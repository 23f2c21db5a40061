/*
 * Runs a tutorial as an ordered list of steps, each of which opens an activity through Router and
 * lays an overlay over it. Subclasses fill tutorialSteps and call begin; the 1-based
 * currentStepNumber selects currentStep at index number minus one. Moving forward registers two
 * MobileApp callbacks before routing. The new activity first receives a plain temporary overlay,
 * then, once its layout is complete, the full step overlay with swipe handling, back override,
 * counter and close button, after which the step's onRender adds its own elements. Moving back
 * only steps the number down and routes back, and onFinish is the closing hook.
 */
package com.veldavik.mobile.tutorials;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.utils.OnSwipeTouchListener;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

abstract class TutorialManager {
  private TutorialStep currentStep;
  /**
   * Zero until begin; from then on it runs from 1 to the number of steps.
   */
  private int currentStepNumber = 0;
  final ArrayList<TutorialStep> tutorialSteps = new ArrayList<>();

  public void begin() {
    moveForward();
  }

  private void moveBack() {
    // Step 1, and the state before begin, has no earlier step, so a right swipe there does
    // nothing; back on step 1 finishes instead.
    if (currentStepNumber <= 1) return;

    currentStepNumber--;
    currentStep = tutorialSteps.get(currentStepNumber - 1);

    // Unlike moveForward, this registers no render callbacks.
    Router.back();
  }

  private void moveForward() {
    // Stops at the last step: with three steps, a left swipe on step 3 is ignored, and with an
    // empty list begin does nothing.
    if (currentStepNumber >= tutorialSteps.size()) return;

    currentStepNumber++;
    currentStep = tutorialSteps.get(currentStepNumber - 1);

    // Registered before Router.go so they are in place when the step's activity starts.
    MobileApp.notifyNewActivityStarted(this::renderTemporaryOverlay);
    MobileApp.notifyActivityLayoutComplete(this::renderTutorialStep);

    HashMap<String, Object> stepActivityParams = currentStep.getActivityParams();
    // These flags go into the step's own map, so they stay in it for later visits to the step.
    stepActivityParams.put("disableSpinner", true);
    stepActivityParams.put("tutorialFlow", true);

    Router.go(currentStep.getActivityClass(), stepActivityParams);
  }

  /**
   * Adds a temporary overlay while the step's activity is starting. It is replaced by the actual
   * tutorial view once the activity layout is complete.
   */
  private void renderTemporaryOverlay(Activity activity) {
    TutorialOverlayView overlayView = new TutorialOverlayView(activity);
    // Kept on the step so renderTutorialStep can find and remove it.
    currentStep.setTemporaryOverlayView(overlayView);
    // Requires the step activity's layout to contain a ViewGroup with id parent.
    ViewGroup parent = activity.findViewById(R.id.parent);
    parent.addView(overlayView);
  }

  private void renderTutorialStep(Activity activity) {
    ActivityTutorialView overlayView = new ActivityTutorialView(activity);

    overrideBackButtonPress(activity);
    setLeftRightSwipeListener(activity, overlayView);

    if (currentStep.isStepCounterEnabled()) {
      overlayView.addView(buildStepCounter(activity));
    }

    overlayView.addView(buildCloseButton(activity));

    ViewGroup parentView = activity.findViewById(R.id.parent);
    // The temporary overlay is removed and its reference cleared before the real overlay is added,
    // so only one overlay covers the activity. onRender runs last so that step elements are added
    // to an overlay already in the hierarchy.
    parentView.removeView(currentStep.getTemporaryOverlayView());
    currentStep.setTemporaryOverlayView(null);
    parentView.addView(overlayView);
    overlayView.bringToFront();
    currentStep.onRender(activity, overlayView);
  }

  private void overrideBackButtonPress(Activity activity) {
    // Activities of other types keep their normal back handling.
    if (activity instanceof PActivity) {
      ((PActivity) activity)
          .setOnBackPressedOverride(
              currentStepNumber == 1 ? this::onFinish : this::moveBack);
    } else if (activity instanceof PFragmentActivity) {
      ((PFragmentActivity) activity)
          .setOnBackPressedOverride(
              currentStepNumber == 1 ? this::onFinish : this::moveBack);
    }
  }

  private void setLeftRightSwipeListener(Activity activity, ActivityTutorialView overlayView) {
    overlayView.setOnTouchListener(
        new OnSwipeTouchListener(activity) {
          @Override
          public void onSwipeLeft() {
            moveForward();
          }

          @Override
          public void onSwipeRight() {
            moveBack();
          }
        });
  }

  private TextView buildStepCounter(Context context) {
    // Counts counter-enabled steps at an index below currentStepNumber, which includes the current
    // step. With steps A, B (counter off) and C, step 1 shows 1/2 and step 3 shows 2/2. indexOf
    // uses the first match, so a step instance listed twice counts at its first position.
    long completedSteps =
        Stream.of(tutorialSteps)
            .filter(step -> step.isStepCounterEnabled() && tutorialSteps.indexOf(step) < currentStepNumber)
            .count();

    TextView stepCounterTextView =
        createTextView(
            context,
            completedSteps + "/" + Stream.of(tutorialSteps).filter(TutorialStep::isStepCounterEnabled).count());

    stepCounterTextView.setId(R.id.tutorialStepCounter);
    stepCounterTextView.setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        context.getResources().getDimension(R.dimen.form_font_size_extra_small));

    // The cast holds because createTextView sets RelativeLayout params.
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) stepCounterTextView.getLayoutParams();
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);

    return stepCounterTextView;
  }

  private TextView buildCloseButton(Context context) {
    TextView closeButton =
        createTextView(context, Strings.get(R.string.tutorial_close_button));

    closeButton.setId(R.id.tutorialCloseButton);

    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    int margin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
    params.setMargins(margin, margin, margin, margin);

    closeButton.setBackground(ViewUtils.getDrawable(context, R.drawable.tutorial_close_button));

    // Same onFinish hook as back on the first step.
    closeButton.setOnClickListener(view -> onFinish());

    return closeButton;
  }

  TextView createTextView(Context context, String text) {
    TextView textView = new TextView(context);

    // RelativeLayout params let callers add placement rules by casting getLayoutParams.
    textView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    textView.setTextColor(ViewUtils.getColor(context, R.color.tutorial_overlay_text_color));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size));
    textView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
    textView.setText(text);

    return textView;
  }

  RelativeLayout createTutorialStepText(Context context, String title, String message) {
    RelativeLayout layout = new RelativeLayout(context);

    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Chained assignment gives the same margin on both sides.
    layoutParams.rightMargin =
        layoutParams.leftMargin =
            context.getResources().getDimensionPixelSize(R.dimen.tutorial_step_text_margin_left_right);

    layout.setLayoutParams(layoutParams);

    TextView titleView = createTextView(context, title);
    // The id is needed so the message can be placed BELOW the title.
    titleView.setId(R.id.tutorialStepTitle);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size_large));
    layout.addView(titleView);

    TextView messageView = createTextView(context, message);
    messageView.setId(R.id.tutorialStepMessage);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
    params.addRule(RelativeLayout.BELOW, titleView.getId());
    params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
    layout.addView(messageView);

    return layout;
  }

  /**
   * Called when the close button is clicked or when back is pressed on the first step.
   */
  public void onFinish() {
    // Overridden by concrete tutorials.
  }
}
