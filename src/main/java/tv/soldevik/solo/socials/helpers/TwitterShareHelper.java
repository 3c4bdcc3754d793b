/*
 * Posts to Twitter through TwitterComposer instead of a targeted intent, with no check that the
 * app is installed. share(activity) first opens a comment dialog. Both the GO key and the upload
 * button then call share(activity, comment), which attaches the file as an image or a video, shows
 * the composer and logs the analytics event.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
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
import tv.soldevik.solo.socials.TwitterComposer;

public class TwitterShareHelper extends BaseShareHelper {

    /**
     * Put into the comment dialog's title string.
     */
    private final static String SOCIAL_NAME = "Twitter";

    public TwitterShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.TWITTER;
    }

    @Override
    public void share(BaseActivity activity) {
        // Sharing always starts with the comment dialog; the actual post happens in
        // share(activity, comment).
        showAddCommentDialog(activity);
    }

    @Override
    public void showAddCommentDialog(final BaseActivity activity) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // The title resource is formatted with the social name, so the same layout and string
        // serve each target.
        alertDialogBuilder.setTitle(getContext().getString(R.string.share_dialog_comment_title, SOCIAL_NAME));
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View shareView = layoutInflater.inflate(R.layout.share_dialog_edit_text, null);
        final EditText shareCommentEditText = (EditText) shareView.findViewById(R.id.etShareComment);

        // The GO key on the keyboard and the positive button both share with the text typed at
        // that moment.
        // Set once the dialog is made below, so that GO closes it as the upload button does.
        final AlertDialog[] dialog = new AlertDialog[1];
        // A one-element array is used because the anonymous listener can capture only final
        // locals, and the dialog does not exist until create runs below.
        shareCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_GO == actionId) {
                    // The text comes from the view that raised the action, which is the same
                    // EditText.
                    share(activity, v.getText().toString());
                    // The positive button closes the dialog on its own, but the keyboard action
                    // does not, so the dialog is closed by hand here.
                    dialog[0].dismiss();
                    return true;
                }
                // Returning false leaves other actions unconsumed by this listener.
                return false;
            }
        });

        alertDialogBuilder.setView(shareView);
        // An empty field is passed on as an empty string, never as null.
        alertDialogBuilder.setPositiveButton(R.string.upload_button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                share(activity, shareCommentEditText.getText().toString());
            }
        });

        // A null listener means Cancel just closes the dialog without sharing.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        // The dialog exists before it is shown, so the GO handler always finds it set.
        dialog[0] = alertDialogBuilder.create();
        activity.showStickyDialog(dialog[0]);
    }

    @Override
    public void share(BaseActivity activity, String comment) {
        final Uri shareFileUri = getShareFileUri();
        // Without a file the composer is not opened and no analytics event is sent.
        if (shareFileUri == null) {
            if (getShareResultListener() != null) getShareResultListener().onError();
        } else {
            TwitterComposer.Builder builder = new TwitterComposer.Builder(getContext())
                    .text(comment);
            if (isSharingPhotoContent()) {
                builder.image(shareFileUri);
            } else {
                builder.video(shareFileUri);
            }
            builder.show();
            // Logged right after the composer is shown; the post's own outcome is not checked
            // here.
            sendFlurryAction();
        }
    }
}
