/*
 * Shows a single-choice dialog of audio track names and passes a tap on to a listener. The caller
 * sets the track list and the listener before the dialog is created. onCreateDialog copies the
 * names into an array and checks the row of the selected track. A tap hands the tapped position
 * and its track to the listener, then dismisses the dialog.
 */
package ps.intro.wizardiptv.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.model.AudioTrackItem;

/**
 * Lists the audio tracks by name, the selected one checked, and hands the chosen one to the
 * listener.
 */
public class TrackSelectDialog extends DialogFragment {

    public interface TrackSelectListener {
        void onTrackSelected(int index, AudioTrackItem track);
    }

    /**
     * Starts empty, so a dialog created without setTracks shows no rows.
     */
    private List<AudioTrackItem> tracks = new ArrayList<>();
    private TrackSelectListener listener;

    public void setTracks(List<AudioTrackItem> tracks) {
        this.tracks = tracks;
    }

    public void setTrackSelectListener(TrackSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[tracks.size()];
        // -1 leaves no row checked when no track is selected. If several tracks are flagged, the
        // last one wins: flags false, true, true check row 2.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = tracks.get(i).name;
            if (tracks.get(i).selected) checked = i;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.txt_audio_tracks)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onTrackSelected(which, tracks.get(which));
                        dismiss();
                    }
                })
                .create();
    }
}
