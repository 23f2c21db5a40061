package com.veldavik.mobile.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;

/**
 * A dialog with a title, a message and one text field, shown over the current activity. OK hands
 * the typed text to the callback; Cancel, back or any other dismissal runs the cancel callback.
 */
public class TextFieldDialog extends Dialog {

    public interface TextCallback {
        void call(String text);
    }

    private final String title;
    private final String message;
    private final TextCallback okCallback;
    /**
     * Set before dismiss() is called, so the dismiss listener can tell OK apart from every other
     * way of closing the dialog.
     */
    private boolean confirmed;

    public TextFieldDialog(String title, String message, TextCallback okCallback, Runnable cancelCallback) {
        // A dialog window needs an activity context rather than the application context.
        super(MobileApp.getActivityContext());
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;

        setOnDismissListener(dialog -> {
            if (!confirmed && cancelCallback != null) {
                cancelCallback.run();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_field);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        final EditText textField = findViewById(R.id.textField);

        findViewById(R.id.btnOk).setOnClickListener(view -> {
            confirmed = true;
            // Dismissed first, since the callback may restart the app.
            dismiss();
            if (okCallback != null) {
                // The text is trimmed, so "  abc " gives "abc" and a field holding only spaces
                // gives "".
                okCallback.call(textField.getText().toString().trim());
            }
        });
        // cancel() also dismisses the dialog, so the dismiss listener runs the cancel callback.
        findViewById(R.id.btnCancel).setOnClickListener(view -> cancel());
    }
}
