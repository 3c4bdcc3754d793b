/*
 * Sends content to WhatsApp through the ShareIntentHelper flow, but first asks for a comment. The
 * GO key or the upload button passes the typed text to share(activity, comment). There, a text
 * that is not null is added as EXTRA_TEXT beside the file, and the install check is made.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import tv.soldevik.solo.R;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;

public class WhatsAppShareHelper extends ShareIntentHelper {

    /**
     * Put into the comment dialog's title string.
     */
    private final static String SOCIAL_NAME = "WhatsApp";

    public WhatsAppShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.WHATSAPP;
    }

    @Override
    public String getPackageName() {
        return "com.whatsapp";
    }

    @Override
    public void share(BaseActivity activity) {
        // This skips the direct intent; the intent is sent only after the comment dialog.
        showAddCommentDialog(activity);
    }

    @Override
    public void showAddCommentDialog(final BaseActivity activity) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(getContext().getString(R.string.share_dialog_comment_title, SOCIAL_NAME));

        // The inflater comes from the helper's context rather than from the activity.
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.share_dialog_edit_text, null);
        final EditText shareCommentEditText = (EditText) rootView.findViewById(R.id.etShareComment);

        // The GO key on the keyboard and the positive button both share with the current text.
        // Set once the dialog is made below, so that GO closes it as the upload button does.
        final AlertDialog[] dialog = new AlertDialog[1];
        // The array below holds the dialog because the listener can capture only final locals and
        // the dialog does not exist yet.
        shareCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_GO == actionId) {
                    // Runs the inherited intent flow with the typed comment; an empty field still
                    // adds an empty EXTRA_TEXT.
                    share(activity, v.getText().toString());
                    // The keyboard action does not close the dialog on its own, so it is closed
                    // here to match the upload button.
                    dialog[0].dismiss();
                    return true;
                }
                // Returning false leaves other actions unconsumed by this listener.
                return false;
            }
        });

        alertDialogBuilder.setView(rootView);
        // The positive button closes the dialog itself after this runs.
        alertDialogBuilder.setPositiveButton(R.string.upload_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                share(activity, shareCommentEditText.getText().toString());
            }
        });

        // A null listener means Cancel just closes the dialog without sharing.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        // The dialog is created before it is shown, so the GO handler always finds it set.
        dialog[0] = alertDialogBuilder.create();
        activity.showStickyDialog(dialog[0]);
    }
}
