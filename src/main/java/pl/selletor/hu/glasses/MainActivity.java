/*
 * Hosts the main screen: a web fragment in the main container and a play-state fragment in a
 * sliding-up panel, with an action-bar icon that mirrors the glasses connection state. onCreate
 * starts and binds CommunicationService, and the bound reference then drives the icon, the connect
 * and disconnect menu actions and the web-view callbacks. Receivers registered in onStart and
 * removed in onStop update the icon and turn notification events into web navigation. A
 * notification event carried by the launch intent gets the same handling. Menu items put other
 * fragments in the main container on the back stack, and Back unwinds them after collapsing the
 * panel.
 */
package pl.selletor.hu.glasses;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import pl.selletor.hu.glasses.communication.BackgroundTask;
import pl.selletor.hu.glasses.communication.GlassesCommunication;
import pl.selletor.hu.glasses.communication.SetPlayStateTask;
import pl.selletor.hu.glasses.utils.ConnectionListener;
import pl.selletor.hu.glasses.webview.GlassesWebViewListener;

public class MainActivity extends AppCompatActivity implements GlassesWebViewListener, PlayStateFragment.FragmentUtils {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Static, so it is shared by all instances: true from onStart until onStop.
	 */
	static boolean active = false;

	public static final int REQUEST_FILE_PICKER = 1;
	public ValueCallback<Uri> mFilePathCallback4;
	public ValueCallback<Uri[]> mFilePathCallback5;

	/**
	 * Restored from the saved state in onCreate and written back in onSaveInstanceState, so it
	 * survives recreation such as a rotation.
	 */
	private int fragmentPosition;
	/**
	 * Held from onCreateOptionsMenu so setConnectionIcon can reach the connect item; it is null
	 * until the menu is created, and icon updates made before then are skipped.
	 */
	private Menu mMenu;

	/**
	 * Null until the binding completes and again after the service disconnects; most callers check
	 * it before use.
	 */
	private CommunicationService mCommunicationService;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast expects the binder returned by CommunicationService's in-process binding,
			// which hands out the service object directly.
			CommunicationService.LocalBinder binder = (CommunicationService.LocalBinder) service;
			mCommunicationService = binder.getService();
			// Shows the current state at once instead of waiting for the next connection-changed
			// broadcast.
			setConnectionIcon(mCommunicationService.getConnectionState());
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mCommunicationService = null;
		}
	};

	/**
	 * Handles two actions. A connection change carries the new state as the int extra "param",
	 * defaulting to 0 when it is absent. A finished play-state request carries a serialized result
	 * whose code chooses between connected and disconnected.
	 */
	BroadcastReceiver connectionChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("pl.selletor.hu.glasses.connectionChanged")) {
				int connectionState = intent.getIntExtra("param", 0);
				setConnectionIcon(connectionState);
			}
			if (action.equals("pl.selletor.hu.glasses.setPlayStatePostExecute")) {
				SetPlayStateTask.SetPlayStateTaskReturnValue returnValue = (SetPlayStateTask.SetPlayStateTaskReturnValue)intent.getSerializableExtra("param");
				// The play-state result changes the icon only while the service is bound and
				// glasses communication is not switched off. Results that arrive while
				// communication is disabled leave the icon as it is.
				if (mCommunicationService != null && mCommunicationService.isGlassesCommunicationDisable() == false) {
					// Any code other than GlassesCommunication.SUCCESS shows disconnected. For
					// example, a failed request switches the icon to the not-connected drawable.
					setConnectionIcon(returnValue.returnValue != GlassesCommunication.SUCCESS ? ConnectionListener.STATE_DISCONNECTED : ConnectionListener.STATE_CONNECTED);
				}
			}
		}
	};

	/**
	 * Reacts only to the notification-event action and ignores broadcasts whose "backgroundEvent"
	 * extra is missing.
	 */
	private BroadcastReceiver notificationEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("pl.selletor.hu.glasses.notificationEvent")) {
				BackgroundTask.BackgroundTaskEvent event = (BackgroundTask.BackgroundTaskEvent) intent.getSerializableExtra("backgroundEvent");
				if (event != null) {
					handleBackGroundEvent(event);
				}
			}
		}
	};

	/**
	 * Maps a ConnectionListener state to the connect item's drawable. Connected and disabled each
	 * have their own icon, and any other value falls back to not-connected.
	 */
	private void setConnectionIcon(int connectionState) {
		// Does nothing until onCreateOptionsMenu has stored the menu; that method then sets the
		// icon from the service itself.
		if (mMenu != null) {
			// Update icon depending on status
			MenuItem connectMenuItem = mMenu.findItem(R.id.action_connect);
			if (connectMenuItem != null) {
				int icon = R.drawable.bt_icon_not_connected;

				switch (connectionState) {
					case ConnectionListener.STATE_CONNECTED:
						icon = R.drawable.bt_icon;
						break;

					case ConnectionListener.STATE_DISABLED:
						icon = R.drawable.bt_disabled;
						break;
				}

				connectMenuItem.setIcon(icon);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        // Toolbar init
        toolbar =  (Toolbar) findViewById(R.id.toolbar);

		// The toolbar becomes the action bar, so the menu inflated in onCreateOptionsMenu appears
		// on it.
		setSupportActionBar(toolbar);

		// get previous selected fragment position
		if (savedInstanceState != null) {
			// Only a recreated activity restores the position; on a fresh start it stays 0.
			fragmentPosition = savedInstanceState.getInt("fragmentPosition", 0);
		}

        FragmentManager fragmentManager = getFragmentManager();

        // After each back-stack change, hides the firmware-update menu item while the colour-test
        // or firmware-update fragment is showing, and shows it otherwise. Both fragments are
        // pushed onto the back stack from the menu and found here by their class-name tags.
        fragmentManager.addOnBackStackChangedListener(
			new FragmentManager.OnBackStackChangedListener() {
				public void onBackStackChanged() {
					FirmwareUpdateFragment firmwareUpdateFragment = (FirmwareUpdateFragment)getFragmentManager().findFragmentByTag(FirmwareUpdateFragment.class.getName());
                    ColorTestFragment colorTestFragment = (ColorTestFragment)getFragmentManager().findFragmentByTag(ColorTestFragment.class.getName());
					// Example: with ColorTestFragment on screen the first clause is false, so the
					// item is hidden. After Back pops it, neither fragment is visible and the item
					// returns.
					boolean visible =  (colorTestFragment == null || !colorTestFragment.isVisible()) && (firmwareUpdateFragment == null || !firmwareUpdateFragment.isVisible());

                    // Reads the menu from the toolbar, which serves as the action bar, rather than
                    // from mMenu.
                    Menu menu = toolbar.getMenu();
                    MenuItem item = menu.findItem(R.id.action_fw_update);
                    item.setVisible(visible);
				}
			}
        );

        // Init fragments
        webFragment = new WebFragment();
        // An empty bundle is attached so handleBackGroundEvent can later put the "path" argument
        // into it.
        Bundle args = new Bundle();
        webFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The web fragment is added without a back-stack entry, so it stays the base of the main
        // container under any pushed fragments.
        fragmentTransaction.add(R.id.main_fragment, webFragment, WebFragment.class.getName());
        fragmentTransaction.commit();

        playStateFragment = new PlayStateFragment();

        fragmentTransaction = fragmentManager.beginTransaction();
        // The play-state fragment lives in the panel's own container, separate from main_fragment,
        // so menu fragment swaps never replace it.
        fragmentTransaction.add(R.id.slide_fragment, playStateFragment, PlayStateFragment.class.getName());
        fragmentTransaction.commit();


        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_up_layout);

        // Forwards slide progress and state changes to the play-state fragment; the anchored and
        // hidden states need no handling.
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                playStateFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                playStateFragment.onPanelCollapsed();
            }

            @Override
            public void onPanelExpanded(View panel) {
                playStateFragment.onPanelExpanded();
                // On expansion the play state is refreshed and the connection state re-read, so
                // the icon matches what the panel now shows.
                if (playStateFragment != null) {
                    playStateFragment.refreshPlayState();
                }
               if (mCommunicationService != null) {
                   setConnectionIcon(mCommunicationService.getConnectionState());
               }
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });


        // Bind to the service since we need to display the status ASAP
		startService(new Intent(this, CommunicationService.class));
		// startService keeps the service running past this binding, so unbinding in onDestroy does
		// not stop it. BIND_AUTO_CREATE gives the direct reference used throughout the activity.
		Intent intent = new Intent(this, CommunicationService.class);
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Runs on UI layout and rendering context change (like created from main one)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Runs on Device configuration change (like rotate from vertical to horizontal)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Registers the receivers, handles a notification event from the start intent
	 * and requests location permission if needed.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		active = true;

		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction("pl.selletor.hu.glasses.connectionChanged");
		receiverFilter.addAction("pl.selletor.hu.glasses.setPlayStatePostExecute");
		// These receivers are active only between onStart and onStop. Broadcasts sent at other
		// times are missed, and onServiceConnected and onPanelExpanded resync the icon.
		registerReceiver(connectionChangedReceiver, receiverFilter);

		IntentFilter receiverFilter2 = new IntentFilter();
		receiverFilter2.addAction("pl.selletor.hu.glasses.notificationEvent");
		registerReceiver(notificationEventReceiver, receiverFilter2);

		Intent startIntent = getIntent();
		String action = startIntent.getAction();
		// A notification that launched the activity delivers its event through the start intent,
		// and it is handled by the same method as the live broadcast.
		if (action != null && action.equals("pl.selletor.hu.glasses.notificationEvent")) {
			// The event is handled once, not again when the user comes back to the app.
			startIntent.setAction(null);
			BackgroundTask.BackgroundTaskEvent event = (BackgroundTask.BackgroundTaskEvent) startIntent.getSerializableExtra("backgroundEvent");
			if (event != null) {
				handleBackGroundEvent(event);
			}
		}

		// Asks for both location permissions only when neither is granted; holding either one
		// skips the request.
		if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			 && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
		}
	}

	// handles the location permission result
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}
			}
			break;
		}
	}

	/**
	 * Only EVENT_NOTIFY is handled. It collapses the panel, pops the top pushed fragment, and
	 * points the web fragment at the event's path.
	 */
	private void handleBackGroundEvent(BackgroundTask.BackgroundTaskEvent event) {
		switch (event.eventId) {
			case BackgroundTask.BackgroundTaskEvent.EVENT_NOTIFY: {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                FragmentManager fragmentManager = getFragmentManager();

				// pop the top back stack entry
				int backStackCount = fragmentManager.getBackStackEntryCount();
				// popBackStack removes only the top entry, restoring whatever that transaction
				// replaced.
				if (backStackCount > 0) {
					fragmentManager.popBackStack();
				}

				webFragment.getArguments().putString("path", event.path);
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.main_fragment, webFragment, WebFragment.class.getName());
				fragmentTransaction.commit();
				webFragment.loadPath(event.path);
			}
			break;
		}
	}

	/**
	 * Unregisters the receivers registered in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		active = false;
		// Must match the registrations in onStart; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(connectionChangedReceiver);
		unregisterReceiver(notificationEventReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate; the service keeps running because it was also
		// started.
		unbindService(mServiceConnection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Stored before the icon update below, which reads mMenu.
		mMenu = menu;

		if (mCommunicationService != null) {
			setConnectionIcon(mCommunicationService.getConnectionState());
		}

		MenuItem connectMenuItem = mMenu.findItem(R.id.action_connect);
		// The connect item re-enables glasses communication, refreshes the play state and updates
		// the icon. Returning false lets the click continue to onOptionsItemSelected, which only
		// marks it handled.
		connectMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if (mCommunicationService != null) {
					mCommunicationService.setGlassesCommunicationDisable(false);
					if (playStateFragment != null) {
						playStateFragment.refreshPlayState();
					}

					setConnectionIcon(mCommunicationService.getConnectionState());
				}

				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {

			case R.id.action_mp3_stream:
			case R.id.action_color_test:
			case R.id.action_fw_update: {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                // mp3 stream maps to Mp3StreamFragment, colour test to ColorTestFragment, and the
                // remaining id, firmware update, to FirmwareUpdateFragment; each is a new
                // instance.
                Fragment fragment = id == R.id.action_mp3_stream ? new Mp3StreamFragment()
                        : id == R.id.action_color_test ? new ColorTestFragment() : new FirmwareUpdateFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The class-name tag is what the back-stack listener in onCreate uses to find the
                // colour-test and firmware-update fragments.
                fragmentTransaction.replace(R.id.main_fragment, fragment, fragment.getClass().getName());
                // The back-stack entry lets Back and handleBackGroundEvent pop it to return to the
                // web fragment.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

				result = true;
			}
			break;

			case R.id.action_connect: {
				result = true;
			}
			break;

			case R.id.action_bt_disconnect: {
				if (mCommunicationService != null) {
					// Only switches communication off; the icon is not changed directly here.
					mCommunicationService.setGlassesCommunicationDisable(true);
				}

				result = true;
			}
			break;

			default:
				// Other ids, such as Home/Up, go to the default handling.
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * On Save Instance State handler that allows the save of all necessary data.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save fragmentPosition
		outState.putInt("fragmentPosition", fragmentPosition);

	}

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    Toolbar toolbar;
    private WebFragment webFragment;
    private PlayStateFragment playStateFragment;
    private SlidingUpPanelLayout slidingUpPanelLayout;


    /*************************************/
    /*** GlassesWebViewListener Methods ***/
    /*************************************/

    @Override
    public void downloadCompilation(ArrayList<String> scIds) {
        // Web-view requests are passed as they are to the service bound in onCreate.
        mCommunicationService.downloadCompilation(scIds);
    }

    @Override
    public void removeNotification(int type, long contentId) {
        mCommunicationService.removeNotification(type, contentId);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onReconnected(WebView view, String urlString) {

    }

    @Override
    public void showPlayFragment() {
        // Lets web content open or close the play panel; expanding also leads to the
        // onPanelExpanded handler, which refreshes the play state.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void collapsePlayFragment() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void setDragView(View dragView) {
        // Limits panel dragging to the view supplied by the web side.
        slidingUpPanelLayout.setDragView(dragView);
    }

    // collapse the expanded panel first, otherwise go back in the fragment back stack
    @Override
    public void onBackPressed() {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else {
            FragmentManager fragmentManager = getFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 0) {
                fragmentManager.popBackStack();
            } else {
                // With nothing to pop, the default Back behaviour finishes the activity.
                super.onBackPressed();
            }
        }
    }




}
