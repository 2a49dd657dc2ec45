/*
 * Shows the connected glasses' hardware and firmware details and lets the user start a firmware
 * update through a CommunicationService, which the fragment starts and binds when it is created.
 * Once the service connects, the fragment asks it to fetch firmware data and renders what it
 * already holds. Later fetch results and update progress arrive as broadcasts, caught by a
 * receiver that is registered only while the fragment is resumed. The handlers share
 * mCommunicationService and the views, so they depend on both the service connection and
 * onCreateView having happened first.
 */
package pl.selletor.hu.glasses;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.selletor.hu.glasses.communication.GlassesCommunication;
import pl.selletor.hu.glasses.models.FirmwareData;

public class FirmwareUpdateFragment extends Fragment {
    private static final String TAG = FirmwareUpdateFragment.class .getSimpleName();

    private LinearLayout backButton;
    private LinearLayout firmwareUpdateButton;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    private TextView firmwareInfo;
    private TextView text1;

    /** Service where the communication methods are.  */
    private CommunicationService mCommunicationService = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting the service as well as binding it keeps it running as a started service, so the
        // unbind in onDestroy does not by itself stop it.
        getActivity().startService(new Intent(getActivity(), CommunicationService.class));
        Intent intent = new Intent(getActivity(), CommunicationService.class);
        // Binding is asynchronous: mCommunicationService stays null until onServiceConnected runs.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.firmware_update_fragment, container, false);

        text1 = (TextView) rootView.findViewById(R.id.text1);

        firmwareUpdateButton = (LinearLayout) rootView.findViewById(R.id.firmwareUpdateButton);
        firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(FirmwareUpdateFragment.this.getActivity())
                        .setTitle(getString(R.string.firmware_update))
                        .setMessage(getString(R.string.firmware_update_warning))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The button is enabled only by displayFirmwareData or by a
                                // failed-update broadcast, so the service reference is expected to
                                // be set by the time this runs.
                                mCommunicationService.firmwareUpdate();
                                // Disabling the button keeps a second update from being requested
                                // while one runs. The progress note is appended rather than
                                // replacing the text, so the firmware details stay visible.
                                firmwareUpdateButton.setEnabled(false);
                                firmwareInfo.setText(firmwareInfo.getText()+
                                        getString(R.string.firmware_update_progress));
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
        // The button stays disabled until displayFirmwareData finds a newer firmware version or an
        // update fails.
        firmwareUpdateButton.setEnabled(false);

        backButton = (LinearLayout) rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progressLayout);
        // The progress area stays hidden until the first progress broadcast arrives.
        progressLayout.setVisibility(View.GONE);
        firmwareInfo = (TextView)rootView.findViewById(R.id.firmwareInfo);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.firmware_update);

        IntentFilter receiverFilter = new IntentFilter();
        // These action strings must match the ones the service broadcasts, or the matching
        // branches in onReceive never run.
        receiverFilter.addAction("pl.selletor.hu.glasses.getFirmwareDataPostExecute");
        receiverFilter.addAction("pl.selletor.hu.glasses.firmwareUpdatePreExecute");
        receiverFilter.addAction("pl.selletor.hu.glasses.firmwareUpdateProgressUpdate");
        receiverFilter.addAction("pl.selletor.hu.glasses.firmwareUpdatePostExecute");
        // This registration is paired with the unregister in onPause. Broadcasts sent while the
        // fragment is paused are not delivered to it.
        getActivity().registerReceiver(mGetFirmwareDataReceiver, receiverFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mGetFirmwareDataReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This is paired with the bind in onCreate.
        getActivity().unbindService(mServiceConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Service connection for communication with CommunicationService.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast depends on the service returning its LocalBinder, which is the case when it
            // runs in the same process.
            mCommunicationService = ((CommunicationService.LocalBinder) service).getService();

            // The fetch runs in the service, so displayFirmwareData shows whatever data is already
            // held. A fresh result arrives as getFirmwareDataPostExecute with SUCCESS, which
            // renders again.
            mCommunicationService.startGetFirmwareData();
            displayFirmwareData();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCommunicationService = null;
        }
    };

    /**
     * Handling broadcasts.
     */
    private final BroadcastReceiver mGetFirmwareDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getFirmwareDataReceiver
            if (intent.getAction().equals("pl.selletor.hu.glasses.getFirmwareDataPostExecute")) {
                // A missing extra yields -1, which reaches the default branch unless it equals one
                // of the GlassesCommunication codes. Every failure branch disables the update
                // button.
                int ret = intent.getIntExtra("param", -1);
                switch (ret) {
                    case GlassesCommunication.SUCCESS:
                        displayFirmwareData();
                        break;
                    case GlassesCommunication.ERROR_SERVER_COMMUNICATION:
                        firmwareInfo.setText(R.string.error_server_communication);
                        firmwareUpdateButton.setEnabled(false);
                        break;
                    case GlassesCommunication.ERROR_DEVICE_COMMUNICATION:
                        firmwareInfo.setText(R.string.error_device_communication);
                        firmwareUpdateButton.setEnabled(false);
                        break;
                    default:
                        firmwareInfo.setText(R.string.error_unknown);
                        firmwareUpdateButton.setEnabled(false);
                        break;
                }
            }

            // firmwareUpdateReceiver
            if (intent.getAction().equals("pl.selletor.hu.glasses.firmwareUpdatePreExecute")) {
                int param = intent.getIntExtra("param", -10);
            }
            if (intent.getAction().equals("pl.selletor.hu.glasses.firmwareUpdateProgressUpdate")) {
                // The extra is used directly as the bar position and the shown number. For
                // example, 42 sets the bar to 42, and the text reads the download string followed
                // by "42 %", because "%%" formats as a literal percent sign.
                int progressUpdate = intent.getIntExtra("param", 0);
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(progressUpdate);
                text1.setText(String.format(getString(R.string.download)+" %d %%", progressUpdate));
            }
            if (intent.getAction().equals("pl.selletor.hu.glasses.firmwareUpdatePostExecute")) {
                // On success, the end text is appended and the button stays disabled. On failure,
                // the code is appended, so a code of 3 ends the text with the error string, then
                // "3" and a newline, and the button is re-enabled so the update can be retried.
                // The progress area is hidden in both cases.
                int ret = intent.getIntExtra("param", -10);
                if (ret == GlassesCommunication.SUCCESS) {
                    firmwareInfo.setText(firmwareInfo.getText() +
                            getString(R.string.firmware_update_end_text));
                    firmwareUpdateButton.setEnabled(false);
                } else {
                    firmwareInfo.setText(firmwareInfo.getText() +
                            getString(R.string.firmware_update_error_text)+ret+"\n");
                    firmwareUpdateButton.setEnabled(true);
                }
                progressLayout.setVisibility(View.GONE);
            }
        }
    };

    private void displayFirmwareData() {
        // This reads the service's current state, so mCommunicationService must already be
        // connected. It is called from onServiceConnected and from the SUCCESS fetch broadcast.
        FirmwareData firmwareData = mCommunicationService.getFirmwareData();

        boolean firmwareUpdateinProgress = mCommunicationService.isFirmwareUpdateInProgress();

        // If firmwareData or its deviceVersion is null, the caught NullPointerException leaves the
        // previous text in place instead of failing.
        try {
            firmwareInfo.setText(String.format("Hardware verzi\u00f3: %d.%d\n" +
                            "Bluetooth c\u00edm: %s\n" +
                            "DId: %d\n" +
                            "Protokoll verzi\u00f3: %d\n\n" +
                            "Aktu\u00e1lis firmware verzi\u00f3: %s\n" +
                            "Legfrissebb firmware verzi\u00f3: %s\n",
                    firmwareData.deviceVersion.hardwareVersionMajor,
                    firmwareData.deviceVersion.hardwareVersionMinor,
                    firmwareData.deviceVersion.bdAddress,
                    firmwareData.deviceVersion.deviceId,
                    firmwareData.deviceVersion.protocolVersion,
                    firmwareData.deviceVersion.firmwareVersion,
                    firmwareData.lastFirmwareVersion));

        } catch (NullPointerException e) {}

        // The in-progress note is appended after the details, which matches what the update dialog
        // appends.
        if (firmwareUpdateinProgress) {
            firmwareInfo.setText(firmwareInfo.getText() +
                    getString(R.string.firmware_update_progress));
        }

        // The button is enabled only when no update is running and the latest version is non-empty
        // and differs from the installed one. For example, installed "1.2" and latest "1.3"
        // enables it, while latest "1.2" or "" disables it.
        if (!firmwareUpdateinProgress && firmwareData.lastFirmwareVersion != null
                && firmwareData.lastFirmwareVersion.length() > 0
                && !firmwareData.deviceVersion.firmwareVersion.equals
                (firmwareData.lastFirmwareVersion)) {
            firmwareUpdateButton.setEnabled(true);

        } else {
            firmwareUpdateButton.setEnabled(false);
        }
    }

}
