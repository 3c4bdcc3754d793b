/*
 * Drives the add-sound button and track title as one control. The constructor binds both fields
 * via ButterKnife, so the given view must hold both ids before any other method is used.
 */
package tv.soldevik.solo.view_helper;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import tv.soldevik.solo.R;

public class SoundSelectionViewHelper {

    @Bind(R.id.ib_add_sound)
    ImageButton mAddSoundButton;
    
    @Bind(R.id.tv_track_title)
    TextView mTrackTitleTextView;

    public SoundSelectionViewHelper(View view) {
        ButterKnife.bind(this, view);
    }

    /**
     * Both views get the same listener, so tapping either triggers the same action.
     */
    public void setClickListener(View.OnClickListener listener){
        mAddSoundButton.setOnClickListener(listener);
        mTrackTitleTextView.setOnClickListener(listener);
    }

    public void setTrackTitle(String title) {
        // Null and empty titles are treated alike; they deselect and clear the text but leave
        // visibility as it was, while a real title also makes both views visible.
        if (TextUtils.isEmpty(title)) {
            mAddSoundButton.setSelected(false);
            mTrackTitleTextView.setText("");
        } else {
            mAddSoundButton.setSelected(true);
            mTrackTitleTextView.setText(title);
            setVisibility(View.VISIBLE);
        }
    }

    public void setVisibility(int visibility) {
        mAddSoundButton.setVisibility(visibility);
        mTrackTitleTextView.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        mAddSoundButton.setEnabled(enabled);
        mTrackTitleTextView.setEnabled(enabled);
    }
}
