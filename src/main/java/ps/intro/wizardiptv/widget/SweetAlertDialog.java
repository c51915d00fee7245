/*
 * Builds an alert dialog from values gathered by chained setters and applies them to its layout in
 * onCreate. The setters only store values and onCreate reads them once, so a setter called after
 * the dialog has first been shown does not change what is on screen. One click handler serves both
 * buttons.
 */
package ps.intro.wizardiptv.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import ps.intro.wizardiptv.R;

/**
 * A dialog with a title, a message, a confirm button and an optional cancel button. Its type
 * colours the title: ERROR_TYPE red, WARNING_TYPE orange. Confirm runs its listener if one is set,
 * else it dismisses; cancel dismisses.
 */
public class SweetAlertDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * Only these two values recolour the title. Any other type keeps the colour from the layout.
     */
    public static final int ERROR_TYPE = 1;
    public static final int WARNING_TYPE = 3;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final int type;
    private String titleText;
    private String contentText;
    private String cancelText;
    private String confirmText;
    /**
     * False by default, so the cancel button is GONE unless showCancelButton(true) was called.
     */
    private boolean showCancel;
    private OnSweetClickListener confirmListener;

    public SweetAlertDialog(Context context, int type) {
        super(context);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sweet_alert);

        TextView title = findViewById(R.id.title_text);
        title.setText(titleText);
        if (type == ERROR_TYPE) title.setTextColor(ContextCompat.getColor(getContext(), R.color.colorError));
        if (type == WARNING_TYPE) title.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWarning));
        ((TextView) findViewById(R.id.content_text)).setText(contentText);

        Button cancel = findViewById(R.id.cancel_button);
        Button confirm = findViewById(R.id.confirm_button);
        // A null text keeps the label that the layout gives the button.
        if (cancelText != null) cancel.setText(cancelText);
        if (confirmText != null) confirm.setText(confirmText);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With a confirm listener set, the dialog stays open and the listener decides whether to
        // dismiss. A cancel click, or a confirm click with no listener, dismisses here.
        if (v.getId() == R.id.confirm_button && confirmListener != null) {
            confirmListener.onClick(this);
        } else {
            dismiss();
        }
    }

    /**
     * Each setter returns this so calls chain, as in new SweetAlertDialog(context,
     * ERROR_TYPE).setTitleText(title).setConfirmText(ok).show().
     */
    public SweetAlertDialog setTitleText(String text) {
        titleText = text;
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentText = text;
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelText = text;
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmText = text;
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        showCancel = show;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }
}
