/*
 * Lists named test colours and sends the tapped one to the glasses through the bound
 * CommunicationService. onCreate starts the service and binds to it, and the connection callbacks
 * set and clear mCommunicationService. The click listener reads that field, so taps made before
 * the binding completes or after a disconnect do nothing. Each array entry holds a display name
 * and a colour separated by '|': the row shows the part before the bar and a tap parses the part
 * after it. onDestroy releases the binding made in onCreate.
 */
package pl.selletor.hu.glasses;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import pl.selletor.hu.glasses.adapters.GenericArrayAdapter;

/**
 * Lists the test colours of R.array.test_colors ("name|#RRGGBB"); a tap sends the colour to the
 * glasses through CommunicationService.testColor.
 */
public class ColorTestFragment extends Fragment {

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; the click
     * listener checks it before each send.
     */
    private CommunicationService mCommunicationService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting the service as well as binding to it keeps it running after this fragment
        // unbinds in onDestroy.
        getActivity().startService(new Intent(getActivity(), CommunicationService.class));
        Intent intent = new Intent(getActivity(), CommunicationService.class);
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView listView = (ListView) inflater.inflate(R.layout.color_test_fragment, container, false);

        listView.setAdapter(new GenericArrayAdapter<String>(getActivity(),
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.test_colors)))) {
            public void drawText(TextView textView, String object) {
                textView.setText(object.split("\\|")[0]);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The string is read back from the adapter rather than from the row view, because
                // the row shows only the name and the colour part is needed here.
                String colorRaw = (String) listView.getItemAtPosition(position);
                if (mCommunicationService != null) {
                    try {
                        // For an entry such as "name|#00FF00", index 1 is "#00FF00", and
                        // Color.parseColor gives 0xFF00FF00 because a six-digit colour gets full
                        // alpha.
                        mCommunicationService.testColor(Color.parseColor(colorRaw.split("\\|")[1]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.color_test);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unbindService(mServiceConnection);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCommunicationService = ((CommunicationService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCommunicationService = null;
        }
    };
}
