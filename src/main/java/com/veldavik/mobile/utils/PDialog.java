/*
 * Shows a full-width, non-cancelable AlertDialog built from a custom layout and filled in from
 * fields set through the constructors and setters. onCreate picks the stacked-button layout when
 * stacking is requested or a neutral callback exists, then initComponents binds the title,
 * message, optional image, button text, colour and visibility, typefaces and external link rows.
 * The three buttons share one click listener: it marks that a button was clicked, dismisses the
 * dialog unless manuallyDismissDialog is set, then runs the callback for that button. The dismiss
 * listener runs dismissCallback only when no button caused the dismissal, and setters only take
 * effect if called before onCreate runs on first show.
 */
package com.veldavik.mobile.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;

import java.util.HashMap;
import java.util.Map;

public class PDialog extends AlertDialog {

    private final Context context;
    private final HashMap<String, String> externalLinks;
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;
    /**
     * A value of -1 means no override, and the layout's own message gravity is kept.
     */
    private int messageGravity = -1;
    /**
     * When true, or when a neutral callback exists, onCreate inflates the stacked-button layout
     * instead of the default one.
     */
    public boolean shouldStackButtons;
    /**
     * Zero means unset for this colour, the button colour and the image id, and initComponents
     * then keeps the layout's defaults.
     */
    private int titleTextColor;
    private int buttonColor;
    private int imageResourceId;
    /**
     * Set by every button click so the dismiss listener can tell a button dismissal from any other
     * dismissal.
     */
    private boolean buttonClicked;
    /**
     * When true, a button click runs its callback but leaves the dialog open for the caller to
     * dismiss.
     */
    public boolean manuallyDismissDialog;
    public Runnable okCallback;
    public Runnable cancelCallback;
    public Runnable neutralCallback;
    public Runnable dismissCallback;
    /**
     * Only the single-callback constructor sets this, giving an OK-only dialog with the cancel
     * button hidden.
     */
    private boolean hideCancel;

    public PDialog(Context context, String title, String message) {
        super(context);
        this.externalLinks = new HashMap<>();
        this.context = context;
        this.title = title;
        this.message = message;
        // Back presses and outside touches will not close the dialog, so it ends through a button
        // or an explicit dismiss().
        this.setCancelable(false);
    }

    public PDialog(Context context, String title, String message, Runnable okCallback) {
        super(context);
        this.externalLinks = new HashMap<>();
        this.context = context;
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
        this.hideCancel = true;
        this.setCancelable(false);
    }

    public PDialog(Context context, String title, String message, Runnable okCallback, Runnable cancelCallback) {
        super(context);
        this.externalLinks = new HashMap<>();
        this.context = context;
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        this.setCancelable(false);
    }

    /**
     * A non-null neutral callback both switches to the stacked layout and makes the neutral button
     * visible.
     */
    public PDialog(Context context, String title, String message, Runnable okCallback, Runnable cancelCallback, Runnable neutralCallback) {
        super(context);
        this.externalLinks = new HashMap<>();
        this.context = context;
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        this.neutralCallback = neutralCallback;
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.shouldStackButtons || this.neutralCallback != null) {
            this.setContentView(R.layout.dialog_stacked_buttons);
        } else {
            this.setContentView(R.layout.pdialog);
        }
        // force this to be the width of the entire screen
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.initComponents();
    }

    protected void initComponents() {
        TextView title = this.findViewById(R.id.title);
        // A null or empty title hides the view, so no blank gap is left above the message.
        if (this.title == null || this.title.equals("")) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(this.title);
            if (titleTextColor != 0) {
                title.setTextColor(titleTextColor);
            }
        }
        TextView message = this.findViewById(R.id.message);
        if (messageGravity != -1) {
            message.setGravity(messageGravity);
        }

        ViewUtils.setTextWithMarkdownLinks(message, this.message);
        
        if (imageResourceId != 0) {
            ImageView iv = findViewById(R.id.imageView);
            // findViewById returns null when the chosen layout has no view with this id, and then
            // the image is skipped.
            if (iv != null) {
                iv.setImageResource(imageResourceId);
                iv.setVisibility(View.VISIBLE);
            }
        }

        Button btnOk = this.findViewById(R.id.btnOk);
        Button btnCancel = this.findViewById(R.id.btnCancel);
        Button btnNeutral = this.findViewById(R.id.btnNeutral);
        if (buttonColor != 0) {
            // mutate() gives this drawable its own state, so setColor does not recolour other
            // drawables loaded from the same resource; the cast requires the resource to be a
            // GradientDrawable.
            GradientDrawable background = (GradientDrawable) ViewUtils
                    .getDrawable(context, R.drawable.button).mutate();
            background.setColor(buttonColor);
            btnOk.setBackground(background);
            btnCancel.setBackground(background);
            if (neutralCallback != null) {
                btnNeutral.setBackground(background);
            }
        }
        if (positiveButtonText != null) {
            btnOk.setText(this.positiveButtonText);
        }

        if (hideCancel) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }

        if (this.negativeButtonText != null) {
            btnCancel.setText(this.negativeButtonText);
        }

        // Without a neutral callback the neutral button gets no listener and no text, and keeps
        // whatever visibility the layout gives it.
        if (this.neutralCallback != null) {
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setOnClickListener(onButtonClickListener);
            if (this.neutralButtonText != null) {
                btnNeutral.setText(this.neutralButtonText);
            }
        }

        btnOk.setOnClickListener(onButtonClickListener);
        btnCancel.setOnClickListener(onButtonClickListener);

        // Registered here rather than in the constructor, so it only applies once the dialog has
        // been created.
        this.setOnDismissListener(onDismissListener);
        // Walks the whole view tree under the root so every text view and button gets the app
        // typeface.
        setupFontTypes(this.findViewById(R.id.parent));
        // The link container is hidden when no links were added, and otherwise one inflated row is
        // appended per entry.
        this.findViewById(R.id.externalLinks).setVisibility((this.externalLinks.size() > 0) ? View.VISIBLE : View.GONE);

        for (Map.Entry<String, String> entry : this.externalLinks.entrySet()) {
            LayoutInflater layoutInflater = (LayoutInflater) MobileApp.getCustomAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.link, null);
            TextView tv = view.findViewById(R.id.externalLink);
            tv.setText(entry.getKey());
            // Each row captures its own entry, so tapping a label opens its matching URL with an
            // ACTION_VIEW intent.
            view.findViewById(R.id.externalLink).setOnClickListener(linkView -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getValue()))));
            ((LinearLayout) this.findViewById(R.id.externalLinks)).addView(view);
        }

    }

    private final DialogInterface.OnDismissListener onDismissListener = dialogInterface -> {
        if (!buttonClicked && dismissCallback != null) {
            dismissCallback.run();
        }
    };

    private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Set before dismiss() so the dismiss listener it triggers sees the flag and skips
            // dismissCallback.
            buttonClicked = true;
            try {
                // The isShowing check avoids dismissing a dialog that is already gone; any
                // exception is only printed, so the button's callback still runs.
                if (!manuallyDismissDialog && isShowing()) {
                    dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Dispatch is by view id, which is why one listener can serve all three buttons.
            if (view.getId() == R.id.btnOk) {
                if (okCallback != null) {
                    okCallback.run();
                }
            } else if (view.getId() == R.id.btnCancel) {
                if (cancelCallback != null) {
                    cancelCallback.run();
                }
            } else if (view.getId() == R.id.btnNeutral) {
                if (neutralCallback != null) {
                    neutralCallback.run();
                }
            }
        }
    };

    /**
     * The order of instanceof checks matters: containers are recursed and not styled, and Button
     * and EditText come before the plain TextView branch because both are TextViews.
     */
    private void setupFontTypes(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupFontTypes(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof PPTextView) {
            if (((PPTextView) view).getFontType() != null) {
                // Only the font type "bold" gets the bold face; null or any other value falls back
                // to the default face.
                if ("bold".equals(((PPTextView) view).getFontType())) {
                    ((PPTextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
                } else {
                    ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
                }
            } else {
                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
            }
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (view instanceof EditText) {
            ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
        }
    }

    public void setPositiveButtonText(String text) {
        this.positiveButtonText = text;
    }

    public void setNegativeButtonText(String text) {
        this.negativeButtonText = text;
    }

    public void setNeutralButtonText(String text) {
        this.neutralButtonText = text;
    }

    public void setDismissListener(Runnable callback) {
        this.dismissCallback = callback;
    }

    /**
     * Links are keyed by label, so adding a second link with the same label replaces the first
     * URL, and HashMap iteration means rows need not appear in the order added.
     */
    void addLink(String key, String link) {
        this.externalLinks.put(key, link);
    }

    /**
     * Only stores the value; initComponents copies it into the view, so a call made after the
     * dialog was first shown does not change what is displayed.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Sets the gravity for the message.
     */
    public void setMessageGravity(int gravity) {
        this.messageGravity = gravity;
    }

    public void setShouldStackButtons(boolean shouldStackButtons) {
        this.shouldStackButtons = shouldStackButtons;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

}
