package pl.selletor.hu.glasses;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

/**
 * Splash screen that starts and binds CommunicationService, then hands over to MainActivity as
 * soon as the binding is made.
 */
public class LogoActivity extends AppCompatActivity {
    private static final String TAG = LogoActivity.class .getSimpleName();

    /** Service where the communication methods are.  */
    private CommunicationService mCommunicationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
    }

    /** Runs the delayed start task, and drops it if the screen stops before it has run. */
    private final Handler handler = new Handler();

    /** True once the delayed task has bound the service and registered the receiver. */
    private boolean started;

    @Override
    protected void onStart() {
        super.onStart();
        Runnable task = new Runnable(){
            public void run() {
                startService(new Intent(LogoActivity.this, CommunicationService.class));
                Intent intent = new Intent(LogoActivity.this, CommunicationService.class);
                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

                IntentFilter receiverFilter = new IntentFilter();
                receiverFilter.addAction("pl.selletor.hu.glasses.connectionChanged");
                receiverFilter.addAction("pl.selletor.hu.glasses.setPlayStatePostExecute");
                registerReceiver(connectionChangedReceiver, receiverFilter);
                started = true;

            }
        };
        // Starting the service, binding and registering the receiver all run 250 ms after onStart,
        // on this thread's Handler.
        handler.postDelayed(task, 250);
    }

    /**
     * Service connection for communication with CommunicationService.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCommunicationService = ((CommunicationService.LocalBinder) service).getService();

            // The service keeps running after this activity finishes and unbinds, because it was
            // also started with startService.
            startActivity(new Intent(LogoActivity.this, MainActivity.class));
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCommunicationService = null;
        }
    };

    /**
     * Handling broadcasts.
     */
    BroadcastReceiver connectionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("pl.selletor.hu.glasses.connectionChanged")) {
                int param = intent.getIntExtra("param", 0);
            }
            if (action.equals("pl.selletor.hu.glasses.setPlayStatePostExecute")) {
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // A task that has not run yet is dropped, and the next onStart posts it again. Only what
        // the task did is undone: unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        handler.removeCallbacksAndMessages(null);
        if (started) {
            started = false;
            unregisterReceiver(connectionChangedReceiver);
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }
}
