package com.veldavik.mobile.tutorials;

import android.app.Activity;

import java.util.HashMap;

/**
 * A step pairs the activity to open with its launch parameters. It also holds the placeholder
 * overlay shown while that activity starts.
 */
class TutorialStep {
  private final Class<?> activityClass;
  /**
   * This map is returned and modified directly by TutorialManager, so a map passed into the
   * constructor is changed too.
   */
  private HashMap<String, Object> activityParams = new HashMap<>();
  private boolean stepCounterEnabled = true;
  /**
   * This field is set only between an activity starting and its layout completing, and it is
   * cleared once the real overlay replaces it.
   */
  private TutorialOverlayView temporaryOverlayView;

  TutorialStep(Class<?> activityClass) {
    this.activityClass = activityClass;
  }

  TutorialStep(Class<?> activityClass, HashMap<String, Object> activityParams) {
    this.activityClass = activityClass;
    this.activityParams = activityParams;
  }

  Class<?> getActivityClass() {
    return activityClass;
  }

  public HashMap<String, Object> getActivityParams() {
    return activityParams;
  }

  boolean isStepCounterEnabled() {
    return stepCounterEnabled;
  }

  void setStepCounterEnabled(boolean stepCounterEnabled) {
    this.stepCounterEnabled = stepCounterEnabled;
  }

  TutorialOverlayView getTemporaryOverlayView() {
    return temporaryOverlayView;
  }

  void setTemporaryOverlayView(TutorialOverlayView overlayView) {
    this.temporaryOverlayView = overlayView;
  }

  /**
   * This method is called when the tutorial step is ready for rendering.
   *
   * <p>Elements specific to a tutorial step, such as a window or text boxes, can be added to the
   * overlay view here.
   *
   * @param activity the activity that is used in creating elements.
   * @param overlayView the tutorial view of this step.
   */
  public void onRender(Activity activity, ActivityTutorialView overlayView) {
    // Implemented in the child steps.
  }
}
