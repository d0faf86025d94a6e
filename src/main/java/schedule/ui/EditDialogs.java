/*
 * Shows a popup for editing one text value and reports the trimmed result back through a
 * Handler.Callback. showNameEditDialog fills the field with the trimmed current value. When the
 * title begins with one of the two password labels, it switches the field to a password input
 * limited to 32 characters. OK dismisses the popup and hands the text to sendEditResult, which
 * posts it as a message whose arg1 is the id of the view that opened the dialog.
 */
package schedule.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import dialog.DialogBuilder;

import gmin.app.weekplan.schoolplan.lt.R;

public class EditDialogs {

    /**
     * The result is posted, not passed directly. The Handler is bound to the calling thread's
     * Looper, so the callback runs on a later loop pass with arg1 set to the source view id and
     * obj set to the value. Always returns true.
     */
    public static boolean sendEditResult( String value, View fromButton, Handler.Callback actionsListener ) {
        Handler handler = new Handler(actionsListener);
        Message msg = new Message();
        msg.arg1 = fromButton.getId();
        msg.obj = value;
        handler.sendMessage( msg );

        return true;
    }

    public static void showNameEditDialog( Activity activity, final View fromButton, String title, String name, Handler.Callback actionsListener ) {
        DialogBuilder hBuilder = new DialogBuilder();
        hBuilder.init(activity, R.layout.name_edit_dlg);
        final View view = hBuilder.getView();
        final PopupWindow dialog = hBuilder.getPopupWindow();
        hBuilder.setTitle(title);

        ((TextView) view.findViewById(R.id.et_lbl)).setVisibility(View.GONE);
        // Password mode depends only on how the title begins, compared with the localized label
        // strings, so a title that merely contains them further on stays a plain text field.
        if (title.startsWith(activity.getString(R.string.text_NewPasswordC)) ||
                title.startsWith(activity.getString(R.string.text_PasswordC))) {
            ((EditText) view.findViewById(R.id.name_edit)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((EditText) view.findViewById(R.id.name_edit)).setHint(R.string.text_hintMax32Letters);
            ((EditText) view.findViewById(R.id.name_edit)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        }
        ((EditText) view.findViewById(R.id.name_edit)).setText(name.trim());

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The popup is dismissed before the result is posted, so the listener never sees
                // it still showing.
                String nameStr = ((EditText) view.findViewById(R.id.name_edit)).getText().toString().trim();
                sendEditResult(nameStr, fromButton, actionsListener);
            }
        });

        hBuilder.show(activity, fromButton, ThemeUtil.getThemeIndex(activity));
    }

}
