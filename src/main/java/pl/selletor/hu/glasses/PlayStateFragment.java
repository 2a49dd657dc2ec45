/*
 * Drives a remote player's playback and shows its state. The connection is a bound
 * CommunicationService. The play button, the playlist rows and four sliders all write into one
 * shared PlayStateData and send it through setPlayStateAndGetMetaData. Results come back later as
 * a broadcast handled by mSetPlayStateReceiver, which fills the playlist from metadata and sets
 * the sliders and play indicators from the returned state. The service is started and bound in
 * onCreate and unbound in onDestroy, and the receiver is registered only between onResume and
 * onPause. Hosts that implement FragmentUtils are handed a drag view as the sliding panel
 * collapses or expands.
 */
package pl.selletor.hu.glasses;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import pl.selletor.hu.glasses.adapters.PlayListArrayAdapter;
import pl.selletor.hu.glasses.communication.GlassesCommunication;
import pl.selletor.hu.glasses.communication.SetPlayStateTask;
import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.PlayListItemData;
import pl.selletor.hu.glasses.models.PlayStateData;
import pl.selletor.hu.glasses.utils.ViewAnimation;

public class PlayStateFragment extends Fragment {

    private static final String TAG = PlayStateFragment.class.getSimpleName();

    /**
     * Null until onServiceConnected and set back to null on disconnect; every send path checks it,
     * so requests made while unbound are dropped without notice.
     */
    private CommunicationService mCommunicationService = null;
    /**
     * Sent with every request; the receiver reads metadata from the value carried in the
     * broadcast, not from this field.
     */
    private ColorMovieMetaData.ColorMovieMetaDataParam mColorMovieMetaDataParam;
    /**
     * One mutable request shared by all controls: each handler sets state to a command code and
     * changes only its own field, so the other fields keep the last values set; randomPlay is the
     * selected playlist index.
     */
    private PlayStateData mPlayStateData;

    private ListView listViewPlay;
    private SeekBar seekBarVolume;
    private SeekBar seekBarBass;
    private SeekBar seekBarTreble;
    private SeekBar seekBarBrightness;
    private ImageButton buttonPlay;
    private PlayListArrayAdapter listViewPlayAdapter;

    private FloatingActionButton moreSettingsButton;
    private LinearLayout moreSettingsPanel;
    private TextView textViewTitle;

    private LinearLayout sliderPanel;
    private LinearLayout collapseLayout;
    /**
     * Slider panel height taken at the first onPanelSlide that finds it laid out; 0 means not yet
     * measured.
     */
    private int sliderPanelBaseHeight;
    /**
     * True while the user drags any of the four seek bars; the receiver skips slider and indicator
     * updates meanwhile so returned values do not overwrite the bar under the finger.
     */
    private boolean barsTouched = false;
    /**
     * Set in onAttach only when the host implements FragmentUtils; otherwise it stays null.
     */
    private FragmentUtils fragmentUtils;

    /**
     * Millisecond time of the last userColorMovieLoadDate seen in a play state result; a different
     * value triggers a metadata reload.
     */
    private long userColorMovieLastLoadTime;
    /**
     * Cleared in onStart and set once metadata fills the list; while false, every play state
     * result triggers a metadata request.
     */
    private boolean metaDataLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mColorMovieMetaDataParam = new ColorMovieMetaData.ColorMovieMetaDataParam();
        mPlayStateData = new PlayStateData();

        // Defaults carried by the first requests: bass and treble frequencies 9 and 5, first
        // playlist entry selected, and brightness 1, which is the top of the slider's 0 to 1000
        // scale.
        mPlayStateData.bassTrebleControl.bassFreq = 9;
        mPlayStateData.bassTrebleControl.trebleFreq = 5;
        mPlayStateData.randomPlay = 0;
        mPlayStateData.baseBrightness = 1;

        // Started as well as bound, so the service is not tied only to this fragment's binding,
        // which onDestroy releases.
        getActivity().startService(new Intent(getActivity(), CommunicationService.class));

        Intent intent = new Intent(getActivity(), CommunicationService.class);
        // BIND_AUTO_CREATE creates the service if needed; mServiceConnection sends the first state
        // and metadata request once connected.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.play_state_fragment, container, false);

        listViewPlay = (ListView) rootView.findViewById(R.id.listViewPlay);
        seekBarVolume = (SeekBar) rootView.findViewById(R.id.seekBarVolume);
        seekBarBass = (SeekBar) rootView.findViewById(R.id.seekBarBass);
        seekBarTreble = (SeekBar) rootView.findViewById(R.id.seekBarTreble);
        seekBarBrightness = (SeekBar) rootView.findViewById(R.id.seekBarBrightness);
        moreSettingsButton = (FloatingActionButton) rootView.findViewById(R.id.moreSettingsButton);
        moreSettingsPanel = (LinearLayout) rootView.findViewById(R.id.moreSettingsPanel);
        textViewTitle = (TextView) rootView.findViewById(R.id.play_title2);
        buttonPlay = (ImageButton) rootView.findViewById(R.id.button_play);
        sliderPanel = (LinearLayout) rootView.findViewById(R.id.slider_panel);
        collapseLayout = (LinearLayout) rootView.findViewById(R.id.collapse_layout);

        // Sends STOP when isPlaying is nonzero, otherwise PLAY_RANDOM for the current randomPlay
        // index; the icon is not changed here but follows the next play state result.
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayStateData.isPlaying != 0) {
                    mPlayStateData.state = PlayStateData.PLAY_STATE_STOP;
                    setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                } else {
                    mPlayStateData.state = PlayStateData.PLAY_STATE_PLAY_RANDOM;
                    setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                }
            }
        });

        moreSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current panel visibility picks the direction; the icon is swapped before the
                // animation starts.
                if (moreSettingsPanel.getVisibility() == View.GONE) {
                    moreSettingsButton.setImageResource(R.drawable.ic_settings_minus_white_24dp);
                    ViewAnimation.expand(moreSettingsPanel);
                } else {
                    moreSettingsButton.setImageResource(R.drawable.ic_settings_plus_white_24dp);
                    ViewAnimation.collapse(moreSettingsPanel);
                }
            }
        });

        // initialize play list array adapter with empty items
        ArrayList<PlayListItemData> playListItemDataArray = new ArrayList<>(ColorMovieMetaData.COLOR_MOVIE_COUNT);
        // One empty row per slot, so the receiver can update rows by index with objects.get(i).
        for (int i = 0; i < ColorMovieMetaData.COLOR_MOVIE_COUNT; i++) {
            playListItemDataArray.add(new PlayListItemData());
        }

        listViewPlayAdapter = new PlayListArrayAdapter(getActivity(), R.layout.play_list_item, playListItemDataArray,
                new PlayListArrayAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int id) {
                        // Tapping the row that is playing stops it; any other row, or any row
                        // while stopped, becomes the selection and plays. For example, with row 2
                        // playing, tapping 2 sends STOP and tapping 4 sets randomPlay to 4 and
                        // sends PLAY_RANDOM.
                        if (mPlayStateData.isPlaying != 0 && mPlayStateData.randomPlay == position) {
                            mPlayStateData.state = PlayStateData.PLAY_STATE_STOP;
                            setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                        } else {
                            mPlayStateData.state = PlayStateData.PLAY_STATE_PLAY_RANDOM;
                            mPlayStateData.randomPlay = position;
                            setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                        }
                    }
                });

        listViewPlay.setAdapter(listViewPlayAdapter);

        // Volume progress 0 to 1000 is sent as is.
        seekBarVolume.setMax(1000);

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps the receiver's own setProgress calls from sending
                // requests back; during a drag, each progress step sends one request.
                if (fromUser) {
                    mPlayStateData.state = PlayStateData.PLAY_STATE_ABS_VOLUME;
                    mPlayStateData.volume = seekBar.getProgress();
                    setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Start of a drag; cleared in onStopTrackingTouch.
                barsTouched = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                barsTouched = false;
            }

        });

        // Bass progress 0 to 15 is sent unshifted.
        seekBarBass.setMax(15);

        seekBarBass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mPlayStateData.state = PlayStateData.PLAY_STATE_BASS_AND_TREBLE;
                    mPlayStateData.bassTrebleControl.bass = seekBar.getProgress();
                    setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                barsTouched = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                barsTouched = false;
            }
        });

        seekBarTreble.setMax(15);
        // Treble is stored as progress minus 8, so the bar's 0 to 15 maps to -8 to 7; for example,
        // a treble of 0 shows as progress 8.
        seekBarTreble.setProgress(mPlayStateData.bassTrebleControl.treble + 8);
        seekBarTreble.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mPlayStateData.state = PlayStateData.PLAY_STATE_BASS_AND_TREBLE;
                    mPlayStateData.bassTrebleControl.treble = seekBar.getProgress() - 8;
                    setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                barsTouched = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                barsTouched = false;
            }
        });

        // Brightness is progress divided by 1000, so 250 sends 0.25; the receiver reverses this
        // with Math.round(value * 1000).
        seekBarBrightness.setMax(1000);

        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mPlayStateData.state = PlayStateData.PLAY_STATE_BASE_BRIGHTNESS;
                    mPlayStateData.baseBrightness = (float) seekBar.getProgress() / 1000;
                    setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                barsTouched = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                barsTouched = false;
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement FragmentUtils makes the cast throw; the exception is
            // swallowed and fragmentUtils stays null.
            fragmentUtils = (FragmentUtils) context;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Same cast through the Activity overload, which covers platform versions that call only
        // this one.
        super.onAttach(activity);

        try {
            fragmentUtils = (FragmentUtils) activity;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When already bound, fetches the current state and metadata on each start; before
        // binding, the connection callback makes the same request.
        if (mCommunicationService != null) {
            mPlayStateData.state = 0;
            // This asks for both play state and metadata.
            setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE | SetPlayStateTask.TYPE_GET_META_DATA, mPlayStateData, mColorMovieMetaDataParam);
        }

        // Cleared so a play state result that comes before metadata still prompts a metadata
        // request.
        metaDataLoaded = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("pl.selletor.hu.glasses.setPlayStatePostExecute");
        // The action string must match the one tested in mSetPlayStateReceiver; results broadcast
        // while paused are not seen.
        getActivity().registerReceiver(mSetPlayStateReceiver, receiverFilter);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume.
        getActivity().unregisterReceiver(mSetPlayStateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate; the started service is not stopped here.
        getActivity().unbindService(mServiceConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The result is not returned here but arrives later through mSetPlayStateReceiver; IOException
     * is printed and swallowed.
     */
    private void setPlayStateAndGetMetaData(int type, PlayStateData playStateData, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) {
        if (mCommunicationService != null) {
            try {
                mCommunicationService.setPlayStateAndGetMetaData(type, playStateData, colorMovieMetaDataParam);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to CommunicationService, cast the IBinder and get the service instance
            CommunicationService.LocalBinder binder = (CommunicationService.LocalBinder) service;
            // Local binder, so the service instance is used directly in this process.
            mCommunicationService = binder.getService();

            // State 0 with both type flags, as in onStart, fetches the current state and the
            // playlist metadata.
            mPlayStateData.state = 0;
            setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE | SetPlayStateTask.TYPE_GET_META_DATA, mPlayStateData, mColorMovieMetaDataParam);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Later sends become no-ops until the service connects again.
            mCommunicationService = null;
        }
    };

    private final BroadcastReceiver mSetPlayStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("pl.selletor.hu.glasses.setPlayStatePostExecute")) {
                SetPlayStateTask.SetPlayStateTaskReturnValue returnValue =
                        (SetPlayStateTask.SetPlayStateTaskReturnValue) intent.getSerializableExtra("param");

                // Only successful results update the UI; failures are ignored.
                if (returnValue.returnValue == GlassesCommunication.SUCCESS) {

                    // A request for both play state and metadata fills both branches.
                    if ((returnValue.type & SetPlayStateTask.TYPE_GET_META_DATA) != 0) {

                        try {
                            // Rows are matched to the metadata array by index; if the array is
                            // longer than the list, get throws and the catch skips the rest of
                            // this branch.
                            ArrayList<PlayListItemData> objects = listViewPlayAdapter.getItems();

                            for (int i = 0; i < returnValue.colorMovieMetaDataParam.colorMovieMetaData.length; i++) {

                                PlayListItemData playListItemData = objects.get(i);
                                // A null createDate marks an empty slot, which is cleared and
                                // marked invalid; filled slots are numbered from 1, so index 0
                                // shows as "1. " plus its title.
                                if (returnValue.colorMovieMetaDataParam.colorMovieMetaData[i].createDate != null) {
                                    playListItemData.title = (i + 1) + ". " + returnValue.colorMovieMetaDataParam.colorMovieMetaData[i].title;
                                    playListItemData.subtitle = returnValue.colorMovieMetaDataParam.colorMovieMetaData[i].username;
                                    playListItemData.setTimeLength(returnValue.colorMovieMetaDataParam.colorMovieMetaData[i].timeLength);
                                    // The stop icon uses this fragment's isPlaying and randomPlay,
                                    // not the returned state.
                                    playListItemData.stopIcon = mPlayStateData.isPlaying != 0 && mPlayStateData.randomPlay == i ? 1 : 0;
                                    playListItemData.valid = true;
                                } else {
                                    playListItemData.title = "";
                                    playListItemData.subtitle = "";
                                    playListItemData.setTimeLength(0L);
                                    playListItemData.stopIcon = 0;
                                    playListItemData.valid = false;
                                }

                                // The header shows the title of the selected row.
                                if (i == mPlayStateData.randomPlay) {
                                    textViewTitle.setText(playListItemData.title);
                                }
                            }

                            // Falls back to entry 0 when the selection is out of range or empty;
                            // for example, randomPlay 5 with slot 5 empty becomes 0. Entry 0 may
                            // itself be empty, leaving a blank title.
                            if (!(mPlayStateData.randomPlay < objects.size()) || !objects.get(mPlayStateData.randomPlay).valid) {
                                mPlayStateData.randomPlay = 0;
                                textViewTitle.setText(objects.get(mPlayStateData.randomPlay).title);
                            }

                            // Set before the play state branch below runs, so a combined result
                            // does not request metadata again.
                            metaDataLoaded = true;

                            listViewPlayAdapter.notifyDataSetChanged();
                        } catch (Exception ignored) {
                        }
                    }

                    if ((returnValue.type & SetPlayStateTask.TYPE_SET_PLAY_STATE) != 0) {

                        // The whole branch is skipped during a drag, including the reload check.
                        if (barsTouched == false) {
                            try {
                                // These setProgress calls have fromUser false, so the slider
                                // listeners send nothing back; a brightness of 0.4 becomes
                                // progress 400.
                                seekBarVolume.setProgress(returnValue.playStateData.volume);

                                seekBarBass.setProgress(returnValue.playStateData.bassTrebleControl.bass);
                                seekBarTreble.setProgress(returnValue.playStateData.bassTrebleControl.treble + 8);

                                seekBarBrightness.setProgress(Math.round(returnValue.playStateData.baseBrightness * 1000));

                                ArrayList<PlayListItemData> objects = listViewPlayAdapter.getItems();
                                boolean isPlaying = false;

                                // Runs over the returned metadata array and recomputes every row's
                                // stop icon; empty slots never show one.
                                for (int i = 0; i < returnValue.colorMovieMetaDataParam.colorMovieMetaData.length; i++) {
                                    PlayListItemData playListItemData = objects.get(i);

                                    // hide visual play indicator if track does not exist
                                    playListItemData.stopIcon = returnValue.colorMovieMetaDataParam.colorMovieMetaData[i].createDate != null &&
                                            mPlayStateData.isPlaying != 0 &&
                                            mPlayStateData.randomPlay == i ? 1 : 0;

                                    // Any row with an icon counts as playing, which picks the play
                                    // or stop image below.
                                    if (playListItemData.stopIcon == 1) {
                                        isPlaying = true;
                                    }

                                    // Keeps the header on the selected row's title after a
                                    // selection change.
                                    if (i == mPlayStateData.randomPlay) {
                                        textViewTitle.setText(playListItemData.title);
                                    }
                                }

                                buttonPlay.setImageResource(isPlaying ? R.drawable.button_stop : R.drawable.button_play);

                                listViewPlayAdapter.notifyDataSetChanged();

                                // Metadata is requested again when the device flags an
                                // update, when none has loaded since the last onStart, or when the
                                // load date differs from the one last seen. The date is stored
                                // first, so one change triggers only one reload.
                                if (returnValue.playStateData.userColorMovieUpdated != 0 || metaDataLoaded == false ||
                                        returnValue.playStateData.userColorMovieLoadDate.getTime() != userColorMovieLastLoadTime) {
                                    userColorMovieLastLoadTime = returnValue.playStateData.userColorMovieLoadDate.getTime();
                                    setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_GET_META_DATA, mPlayStateData, mColorMovieMetaDataParam);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Implemented by the host activity; this fragment calls only setDragView, from the panel
     * callbacks.
     */
    public interface FragmentUtils {
        void setDragView(View view);

        void collapsePlayFragment();

        void showPlayFragment();
    }

    /**
     * Shrinks the slider panel in step with the slide; with a base of 200 px and an offset of 0.25
     * the height becomes 150, and at 1 it becomes 0.
     */
    public void onPanelSlide(float slideOffset) {
        if (sliderPanelBaseHeight == 0) {
            // Measured once; if the panel reports 0 it is measured again on the next call.
            sliderPanelBaseHeight = sliderPanel.getHeight();
        }
        sliderPanel.getLayoutParams().height = (int) (sliderPanelBaseHeight * (1 - slideOffset));
        sliderPanel.requestLayout();
    }

    public void onPanelCollapsed() {
        // When collapsed, the slider panel is the handle the host drags.
        fragmentUtils.setDragView(sliderPanel);
    }

    public void onPanelExpanded() {
        // When expanded, the collapse layout becomes the drag handle instead.
        fragmentUtils.setDragView(collapseLayout);
    }

    /**
     * Asks for play state only with state 0, so sliders and play indicators refresh
     * without reloading metadata.
     */
    public void refreshPlayState() {
        try {
            if (mCommunicationService != null) {
                mPlayStateData.state = 0;
                // The request carries only TYPE_SET_PLAY_STATE, but the receiver's reload check
                // can still ask for metadata.
                mCommunicationService.setPlayStateAndGetMetaData(SetPlayStateTask.TYPE_SET_PLAY_STATE, mPlayStateData, mColorMovieMetaDataParam);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
