/*
 * Lists MP3 streams taken from a string-array resource and lets the user start one, start with no
 * stream given, or stop playback through CommunicationService. The view setup starts and binds the
 * service, and onDestroy unbinds it. Each control checks that the bound reference is not null
 * before using it. The playing stream's name is shown on binding and refreshed on each
 * stream-start broadcast, through a receiver registered only while the fragment is resumed.
 */
package pl.selletor.hu.glasses;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.selletor.hu.glasses.adapters.GenericArrayAdapter;
import pl.selletor.hu.glasses.models.StreamData;

public class Mp3StreamFragment extends Fragment {

    private static final String TAG = Mp3StreamFragment.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared on disconnect; button and list clicks made before
     * binding are ignored.
     */
    private CommunicationService mCommunicationService = null;
    private ListView listView;
    private TextView textPlayed;
    private ImageButton buttonPlay;
    private ImageButton buttonStop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mp3_stream_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        textPlayed = (TextView) rootView.findViewById(R.id.text_played);
        buttonPlay = (ImageButton) rootView.findViewById(R.id.button_play);
        buttonStop = (ImageButton) rootView.findViewById(R.id.button_stop);

        // add events
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mCommunicationService != null) {
                    // Passes null, so no particular stream is named; the service decides what that
                    // means.
                    mCommunicationService.startStreamMp3(null);
                }
            }
        });

        buttonStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mCommunicationService != null) {
                    mCommunicationService. stopStreamMp3();
                }
            }
        });

        // Create list of items from "name|url" entries
        ArrayList<StreamData> streams = new ArrayList<StreamData>();
        // Each entry must hold a pipe, or reading index 1 throws. The pipe is escaped because
        // split takes a regex. Example: "Jazz|stream-url" splits into "Jazz" and "stream-url",
        // passed in that order to StreamData.
        String streamRaw[] = getResources().getStringArray(R.array.streams);
        for (int i = 0; i < streamRaw.length; i++) {
            String streamDataRaw[] = streamRaw[i].split("\\|");
            StreamData streamData = new StreamData(streamDataRaw[0], streamDataRaw[1]);
            streams.add(streamData);
        }

        // Create mp3 stream adapter
        StreamListArrayAdapter streamListArrayAdapter = new StreamListArrayAdapter(getActivity(), streams);
        // bind list with Adapter
        this.listView.setAdapter(streamListArrayAdapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter holds the StreamData objects built above, so the item at the tapped
                // position casts back to StreamData.
                StreamData streamData = (StreamData)listView.getItemAtPosition(position);

                if (mCommunicationService != null) {
                    mCommunicationService.startStreamMp3(streamData);
                }
            }

        });

	    // Start the service
        getActivity().startService(new Intent(getActivity(), CommunicationService.class));
        // Connect to the service
        Intent intent = new Intent(getActivity(), CommunicationService.class);
        // startService keeps the service alive apart from this binding, so unbinding in onDestroy
        // leaves it running.
        getActivity().bindService(intent,  mServiceConnection, Context.BIND_AUTO_CREATE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.mp3_stream);

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("pl.selletor.hu.glasses.mp3StreamPreExecute");
        // Registered in onResume and unregistered in onPause, so updates arrive only while the
        // fragment is in front; onServiceConnected covers the name shown on opening.
        getActivity().registerReceiver(mMp3StreamReceiver, receiverFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mMp3StreamReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreateView.
        getActivity().unbindService(mServiceConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to CommunicationService, cast the IBinder and get the service instance
            CommunicationService.LocalBinder binder = (CommunicationService.LocalBinder) service;
            mCommunicationService = binder.getService();

            // Shows what is already playing when the screen opens; a null stream leaves the text
            // as laid out.
            StreamData streamData = mCommunicationService.getCurrentStreamData();
            if (streamData != null) {
                textPlayed.setText(streamData.getName());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mCommunicationService = null;
        }
    };

    private final BroadcastReceiver mMp3StreamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("pl.selletor.hu.glasses.mp3StreamPreExecute")) {
                // The broadcast carries no stream itself, so the name is read from the service,
                // and nothing changes before binding.
                StreamData streamData = mCommunicationService != null ? mCommunicationService.getCurrentStreamData() : null;

                if (streamData != null) {
                    textPlayed.setText(streamData.getName());
                }
            }
        }
    };

    /**
     * Tells GenericArrayAdapter how to label a row: the row text is the stream's name.
     */
    public class StreamListArrayAdapter extends GenericArrayAdapter<StreamData> {

        public StreamListArrayAdapter(Context context, ArrayList<StreamData> objects) {
            super(context, objects);
        }

        public void drawText(TextView textView, StreamData object) {
            textView.setText(object.getName());
        }
    }

}
