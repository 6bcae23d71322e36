/*
 * Abstract activity base that shares one cast session manager, controller and main-thread handler
 * across all subclass instances through static fields, built lazily in onStart once Play Services
 * support is confirmed. Each activity registers its own ChromecastEventHandler with the shared
 * controller in onResume and removes it in onDestroy, and controller events are forwarded to
 * overridable onChromecast* hooks that mostly call updateMenu. updateMenu rebuilds the options
 * menu, and onPrepareOptionsMenu picks the cast icon from the connected, connecting and available
 * state. Tapping the icon opens either a route list or a connected/connecting dialog, and
 * closeChromecast tears down and nulls the shared statics.
 */
package com.milelix.cast.session;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelix.cast.CastSessionManager;
import com.milelix.cast.api.CastApi;
import com.milelix.cast.channel.CastMessageChannel;
import com.milelix.cast.device.CastDeviceHandle;
import com.milelix.cast.error.CastErrorInfo;
import com.milelix.cast.metadata.CastSession;
import com.milelix.cast.res.R;
import com.milelix.cast.route.CastRoute;
import com.milelix.cast.route.MediaRouteWrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Helper class for activities that want to support Chromecasts.  Add all Chromecast override methods and delegate the
 * Chromecast actions to the controller class from this class instead.  
 * 
 *
 */
public abstract class BaseChromecastActivity extends AppCompatActivity {
	
	/** Chromecast function handler */
	static CastSessionController _chromecastListener = null;
	/** Chromecast manager */
	static CastSessionManager _chromecastManager = null;
	/** Chromecast icon update message loop */
	private static Handler _chromecastHandler = null;
	/** Finish the activity when the Chromecast disconnects */
	private static boolean _finishActivityOnDisconnect = false;
	/** Chromecast icon update loop runnable */
	private static Runnable _chromecastConnectingIconRunnable;
	/** Loading dialog that is shown while disconnect is in progress */
	private static ProgressDialog _disconnectChromecastDialog;
	/**
	 * Delay in milliseconds between connecting-icon animation frames; with three frames a full
	 * cycle takes 1875 ms.
	 */
	private static final int ICON_REFRESH_INTERVAL = 625;
	/**
	 * Bitwise AND with a text colour keeps the RGB bits and clears alpha bits not set in 0xaa, so
	 * opaque 0xff000000 becomes 0xaa000000.
	 */
	private static final int SUBTITLE_ALPHA_MASK = 0xaaffffff;
	/**
	 * Opaque colour applied with SRC_IN to the connected icon by getColorThemedIconDrawable.
	 */
	private static final int ICON_THEME_COLOR = 0xff5ad091;
	/** Icon index */
	private static int _connectingIconIndex = 0;
	
	/** GUI menu reference */
	private Menu _menu;
	/** Paused state flag */
	private boolean _paused;
	/** Chromecast enabled flag */
	private int _chromecastSupported = -1;
	/** Chromecast callbacks implementation */
	private CastSessionListener _chromecastEventListener;
	
	/**
	 * The handler is only created here; it is not registered with the controller until onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_chromecastEventListener = new ChromecastEventHandler();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Without Play Services the shared statics are never built, so the null-guarded getters
		// below return null or false.
		if(!isChromecastSupported()) {
			return;
		}
		
		// Initialize Chromecast manager	
		if(_chromecastManager == null) {
			String applicationId = getChromecastAppId();
			List<CastMessageChannel> stream_list = new LinkedList<CastMessageChannel>();	
			// Reset only when a new shared manager is built; an existing session keeps its
			// previous value.
			_finishActivityOnDisconnect = false;
			List<CastMessageChannel> addStreams = getChromecastMessageStreams();
			if(addStreams != null) {
				stream_list.addAll(addStreams);
			}
			
			int casting_flags = getChromecastFlags();
			String[] protocol_list = getChromecastProtocolList(stream_list);
			
			// init controller and event listeners, reconnect to a running session if available
			_chromecastManager = new CastSessionManager(this, applicationId);
			// Bound to the main looper so the posted icon animation runs on the UI thread
			// whichever thread starts it.
			_chromecastHandler = new Handler(Looper.getMainLooper());
			_chromecastListener = new CastSessionController(_chromecastManager, 
					_chromecastHandler, stream_list);
			// The manager reports to the controller, and the controller in turn notifies the
			// activity listeners registered in onResume.
			_chromecastManager.listeners.add(_chromecastListener);
		}
		
		// Recreated on every onStart and stored in a static field, so removeCallbacks in
		// onChromecastDeviceConnecting matches only the most recently assigned instance.
		_chromecastConnectingIconRunnable = new Runnable() {
			@Override
			public void run() {
				// Frame index cycles 0, 1, 2, 0: at 2 it increments to 3 and is reset to 0.
				_connectingIconIndex++;
				if(_connectingIconIndex > 2) {
					_connectingIconIndex = 0;
				}
				updateMenu();
				
				boolean isConnected = _chromecastListener != null ? _chromecastListener.isConnected() : false;
				boolean isConnecting = _chromecastListener != null ? _chromecastListener.connecting : false;
				
				// Reschedules itself while connecting or connected-but-not-ready; because
				// isChromecastReadyToCast returns the same as isConnected unless a subclass
				// overrides it, the loop normally continues only while connecting.
				if(isConnecting || (isConnected && !isChromecastReadyToCast())) {
					_chromecastHandler.postDelayed(_chromecastConnectingIconRunnable, ICON_REFRESH_INTERVAL);
				}
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(!isChromecastSupported()) {
			return;
		}
		// Clearing the flag lets updateMenu run again, and the call at the end of onResume picks
		// up any state change missed while paused.
		_paused = false;
		if(_chromecastListener != null) {
			// Added on every resume; removal happens only in onDestroy or closeChromecast.
			_chromecastListener.listeners.add(_chromecastEventListener);
		}
		
		if (_chromecastManager != null) {
			// routeCallbackAdded guards against registering the media route callback twice when
			// several activities resume.
			if(!isChromecastDiscoveryActive()) {
				_chromecastManager.registerMediaRouteCallback();
			}
		}
		updateMenu();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(!isChromecastSupported()) {
			return;
		}
		// While paused, updateMenu does nothing; the menu is refreshed on the next onResume.
		_paused = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(!isChromecastSupported()) {
			return;
		}
		// The shared manager and controller outlive this activity, so other activities keep the
		// session after this one is destroyed.
		if(_chromecastListener != null) {
			_chromecastListener.listeners.remove(_chromecastEventListener);
		}
	}
	
	/**
	 * Add Chromecast selector menu button
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		if(!isChromecastSupported()) {
			return ret;
		}
		
		// The menu reference is kept so updateMenu can clear and rebuild it later from any
		// callback.
		getMenuInflater().inflate(R.menu.framework_main, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_chromecast),
        		MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        _menu = menu;
		
		return ret;
	}
	
	/**
	 * Update the Chromecast selector menu button GUI to reflect
	 * Chromecast connection state
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		if(!isChromecastSupported()) {
			return ret;
		}
		
		// Three cases: connected and ready shows the tinted "on" icon; idle shows the plain route
		// icon only when a session is available, otherwise hides it; anything else (connecting, or
		// connected but not ready) shows the animation frame for _connectingIconIndex.
		boolean lightItem = useLightChromecastIcon();
		boolean isConnected = _chromecastListener != null ? _chromecastListener.isConnected() : false;
		boolean isConnecting = _chromecastListener != null ? _chromecastListener.connecting : false;
		boolean isAvailable = _chromecastListener != null ? _chromecastListener.isSessionActive() : false;
		
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.action_chromecast);
		if(mediaRouteMenuItem == null) {
			return ret;
		}
		
    	// Set the proper icon.
		if(isConnected && isChromecastReadyToCast()) {
            mediaRouteMenuItem.setIcon(getColorThemedIconDrawable(lightItem ?
            		R.drawable.ic_media_route_on_mono_dark : R.drawable.ic_cast_on_light));
            mediaRouteMenuItem.setVisible(true);
        } else if(!isConnecting && !isConnected) {
    		if(isAvailable) {
    			mediaRouteMenuItem.setIcon(getResources().getDrawable(lightItem ?
        			R.drawable.mr_ic_media_route_mono_dark :
   					R.drawable.mr_ic_media_route_mono_light));
                mediaRouteMenuItem.setVisible(true);
    		} else {
    			mediaRouteMenuItem.setVisible(false);
    		}
        } else {
	        // -1 marks "no frame"; an index outside 0..2 leaves the item's icon and visibility
	        // unchanged.
	        int resId = -1;
	        if(_connectingIconIndex == 0) {
	        	resId = lightItem ? R.drawable.ic_media_route_on_0_mono_dark : R.drawable.ic_cast_on_0_light;
	        } else if(_connectingIconIndex == 1) {
	        	resId = lightItem ? R.drawable.ic_media_route_on_1_mono_dark : R.drawable.ic_cast_on_1_light;
	        } else if(_connectingIconIndex == 2) {
	        	resId = lightItem ? R.drawable.ic_media_route_on_2_mono_dark : R.drawable.ic_cast_on_2_light;
	        }
	        if (resId != -1) {
	            mediaRouteMenuItem.setIcon(getResources().getDrawable(resId));
	            mediaRouteMenuItem.setVisible(true);
	        }
        }
		return ret;
	}
	
	/**
	 * Show the Chromecat select dialog, where user can select route to which to play on,
	 * or disconnect from the connected Chromecast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(!isChromecastSupported()) {
			return super.onOptionsItemSelected(item);
		}
		
		boolean handled = false;
		if(item.getItemId() == R.id.action_chromecast) {
			boolean isConnected = _chromecastListener != null ? _chromecastListener.isConnected() : false;
			boolean isConnecting = _chromecastListener != null ? _chromecastListener.connecting : false;
			
			// A connection in progress counts as connected here, so the user gets the disconnect
			// dialog and can cancel it instead of picking another route.
			if(isConnected || isConnecting) {
				showChromecastDisconnectDialog();
			} else {
				showChromecastSelectDialog();
			}
			
            handled = true;
		}
		
		if(handled) {
			return handled;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	// -------------------------------------------------------------------
	// Chromecast state and control
	// -------------------------------------------------------------------

	/**
	 * Is Google Play Services Chromecast support enabled
	 */
	public boolean isChromecastSupported() {
		// Tri-state cache: -1 not yet checked, 1 supported, 0 not; Play Services is queried once
		// per activity instance.
		if(_chromecastSupported == -1) {
			_chromecastSupported = CastSessionManager.isPlayServicesAvailable(this) ?
					1 : 0;
		}
		return _chromecastSupported == 1;
	}
	
	/**
	 * Set whether the Chromecast app is closed when the session ends
	 */
	protected void setCloseAppWhenEnding(boolean flag) {
		// Requires the shared manager, which exists only after onStart on a supported device;
		// otherwise this throws NullPointerException.
		_chromecastManager.stopApplicationOnEnd = flag;
	}

	/**
	 * Attempt joining an existing Chromecast session
	 */
	public void setJoinSessionInfo(boolean flag, String sessionId) {
		// Same precondition as setCloseAppWhenEnding: the shared manager must already exist.
		_chromecastManager.joinExisting = flag;
		_chromecastManager.joinSessionId = sessionId;
	}
	
	/**
	 * Report a Chromecast error
	 */
	public void reportChromecastError(String info) {
		_chromecastManager.endSessionWithMessage(info);
	}
	
	protected boolean isChromecastConnecting() {
		if(_chromecastListener != null) {
			return _chromecastListener.connecting;
		}
		return false;
	}
	
	protected boolean isChromecastConnected() {
		if(_chromecastListener != null) {
			return _chromecastListener.isConnected();
		}
		return false;
	}
	
	/**
	 * Returns the same as isChromecastConnected; subclasses can override it to add readiness
	 * conditions, which then change both the icon choice and the animation loop.
	 */
	protected boolean isChromecastReadyToCast() {
		if(_chromecastListener != null) {
			return _chromecastListener.isConnected();
		}
		return false;
	}
	
	protected boolean isChromecastAvailable() {
		if(_chromecastListener != null) {
			return _chromecastListener.isSessionActive();
		}
		return false;
	}
	
	/**
	 * Reflects the manager's own flag for whether the media route callback is registered; false
	 * when there is no manager.
	 */
	protected boolean isChromecastDiscoveryActive() {
		return _chromecastManager != null ?
				_chromecastManager.routeCallbackAdded : false;
	}
	
	protected CastDeviceHandle getActiveChromecastDevice() {
		if(_chromecastManager != null) {
			return _chromecastManager.session;
		}
		return null;
	}
	
	protected CastApi getActiveChromecastClient() {
		if(_chromecastManager != null) {
			return _chromecastManager.client;
		}
		return null;
	}
	
	protected List<CastRoute> getAvailableChromecastRoutes() {
		if(_chromecastManager != null) {
			return _chromecastManager.getRoutes();
		}
		return null;
	}
	
	public CastRoute getChromecastRoute(String id) {
		if(_chromecastManager != null) {
			return _chromecastManager.getRoute(id);
		}
		return null;
	}
	
	public String getConnectedChromecastName() {
		if(_chromecastListener != null) {
			if(_chromecastListener.connectedDevice != null) {
				return _chromecastListener.connectedDevice.getName();
			}
		}
		return null;
	}
	
	/**
	 * Disconnect from the active Chromecast session
	 */
	protected boolean disconnectChromecast(boolean userInitiated) {
		if(_chromecastManager != null) {
			// Returns the manager's result; false when no manager exists.
			return _chromecastManager.disconnect();
		}
		return false;
	}
	
	/**
	 * Close the Chromecast connection and deregister all system callbacks
	 */
	protected void closeChromecast() {
		if(_chromecastManager != null) {
			// Teardown order: end the session, stop route discovery, drop the activity listeners
			// from the controller, unregister the controller from the manager, then null the
			// statics.
			_chromecastManager.endSession(null);
			_chromecastManager.removeRouteCallback();
		}
		
		if(_chromecastListener != null) {
			_chromecastListener.listeners.clear();
		}
		
		if(_chromecastManager != null && _chromecastListener != null) {
			_chromecastManager.listeners.remove(_chromecastListener);
		}
		
		if(_chromecastManager != null) {
			// Second removal runs only if the manager still reports the callback as registered
			// after the first removeRouteCallback.
			if(isChromecastDiscoveryActive()) {
				_chromecastManager.removeRouteCallback();
			}
		}
		
		// With the statics nulled, the next onStart in any subclass builds a fresh manager,
		// handler and controller.
		_chromecastManager = null;
		_chromecastHandler = null;
		_chromecastListener = null;		
	}
	
	public void selectChromecastRoute(CastRoute clickedRoute) {
		// Requires the shared manager; the hook call afterwards refreshes the menu.
		_chromecastManager.selectRoute(clickedRoute);
		onChromecastRouteSelected(clickedRoute);
		String msg = "connecting to " + clickedRoute.getName();
		CastSessionController.isAvailable();
		
	}
	
	protected void connectToChromecastDevice(CastDeviceHandle device) {
		List<CastRoute> routes = _chromecastManager.getRoutes();
		String deviceId = device != null ? device.getDeviceId() : null;
		// A null device or device id selects nothing.
		if(deviceId == null) {
			return;
		}
		for(CastRoute sidx : routes) {
			// Routes are matched by id against the device id; only the first match is selected.
			if(deviceId.equals(sidx.getId())) {
				_chromecastManager.selectRoute(sidx);
				onChromecastRouteSelected(sidx);
				String msg = "connecting to " + sidx.getName();
				CastSessionController.isAvailable();
				
				break;
			}
		}
	}
	
	
	// -------------------------------------------------------------------
	// Public methods to customize the GUI
	// -------------------------------------------------------------------
	
	/**
	 * Override this method to return your Chromecast app ID
	 */
	protected abstract String getChromecastAppId();
	
	/**
	 * Override this method to return your Chromecast casting flags, other than the default
	 */
	protected int getChromecastFlags() {
		return 0;
	}
	
	/**
	 * Override this method to return list of your data stream channels other than the default
	 */
	protected abstract List<CastMessageChannel> getChromecastMessageStreams();
	
	/**
	 * Returns the menu item id of the Chromecast button
	 */
	protected int getChromecastMenuItemId() {
		return R.id.action_chromecast;
	}
	
	/**
	 * Should the light or dark Chromecast icons be used
	 */
	protected boolean useLightChromecastIcon() {
		return true;
	}
	
	/**
	 * Update the active Chromecast icon
	 */
	protected void updateMenu() {
		// Skipped while paused or before the menu exists; the rebuild is posted to the UI thread
		// because session callbacks may arrive on other threads.
		if(!_paused && _menu != null) {
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	// Clearing and re-inflating before preparing makes onPrepareOptionsMenu apply
	            	// the current state to a fresh item.
	            	_menu.clear();
	            	onCreateOptionsMenu(_menu);
		            onPrepareOptionsMenu(_menu);
	            }
	        });
		}
	}
	
	/**
	 * Show Chromecast route selection dialog
	 */
	protected void showChromecastSelectDialog() {
		// No route list without a manager, for example on devices without Play Services.
		if(_chromecastManager == null) {
			return;
		}
		
		List<CastRoute> routes = _chromecastManager.getRoutes();
		List<DeviceListItem> items = new LinkedList<DeviceListItem>();
		final List<CastRoute> routeList = new LinkedList<CastRoute>();
		
		for(CastRoute sidx : routes) {
			// The route id's hash becomes the list item id returned by
			// DeviceListAdapter.getItemId.
			int dorder = sidx.getId().hashCode();
			String dname = sidx.getName();
			String ddesc = sidx.getDescription();
			
			// The default route is left out; routeList is filled in step with items, so a list
			// position maps straight to its route.
			if(!sidx.isDefault()) {
				items.add(new DeviceListItem(dorder, dname, ddesc));
				routeList.add(sidx);
			}
		}
		
		Dialog d = new DeviceListDialog(this, "Connect to device", items) {
			@Override
			public void onItemSelected(int index) {
				// -1 means no selection and is ignored.
				if(index == -1) {
					return;
				}
				
				// An active connection is dropped before switching routes.
				if(_chromecastListener != null && _chromecastListener.isConnected()) {
					_chromecastManager.disconnect();
				}
				
				CastRoute clickedRoute = routeList.get(index);
				selectChromecastRoute(clickedRoute);
			}
		};
		d.show();
		
	}
	
	/**
	 * Show Chromecast disconnect dialog
	 */
	protected void showChromecastDisconnectDialog() {
		showChromecastDialog(true);
	}
	
	/**
	 * Show Chromecast info dialog
	 */
	public void showChromecastInfoDialog() {
		showChromecastDialog(false);
	}
	
	/**
	 * Show Chromecast dialog
	 */
	protected void showChromecastDialog(final boolean disconnect) {
		// Nothing is shown unless a device is connected or connecting.
		final boolean isConnected = _chromecastListener != null && _chromecastListener.isConnected();
		boolean isConnecting = _chromecastListener != null && _chromecastListener.connecting;
		
		if(!isConnected && !isConnecting) {
			return;
		}
		
		final String titleString;
		final String subtitleString;
		final String descriptionString;
		final Bitmap iconBitmap;
		
		if(isConnected) {
			titleString = "Connected";
			iconBitmap = getConnectedChromecastContentIcon();
			subtitleString = getConnectedChromecastContentTitle();
			descriptionString = getConnectedChromecastContentDescription();
		} else {
			titleString = "Connecting...";
			iconBitmap = null;
			CastRoute activeRoute = _chromecastListener != null ? _chromecastListener.route : null;
			subtitleString = "Connecting to " + (activeRoute != null ? activeRoute.getName() : null) + "...";
			descriptionString = null;
		}
		
		// The connecting branch is always text-only since both icon and description are null, and
		// so is the connected branch while the content getters return their default null.
		boolean isTextOnly = iconBitmap == null && descriptionString == null;
	
	    LayoutInflater inflater =
	            (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View dv = inflater.inflate(isTextOnly ?
	    		R.layout.item_chromecast_entry_1 : R.layout.item_chromecast_entry_2, null);
	
	    TextView tv = (TextView) dv.findViewById(R.id.item_title);
	    tv.setText(subtitleString);
	    if(!isTextOnly) {
	    	ImageView iv = (ImageView) dv.findViewById(R.id.item_icon);
	    	iv.setImageBitmap(iconBitmap);
	    	// In the two-line layout the image and description are hidden individually when their
	    	// value is null.
	    	iv.setVisibility(iconBitmap != null ? View.VISIBLE : View.GONE);
	    	TextView tv2 = (TextView) dv.findViewById(R.id.item_description);
	    	tv2.setText(descriptionString);
	    	tv2.setVisibility(descriptionString != null ? View.VISIBLE : View.GONE);
	    }
		
	    final AlertDialog dialog = new AlertDialog.Builder(BaseChromecastActivity.this)
	    	.setTitle(titleString)
	    	.setView(dv)
	    	.setPositiveButton(disconnect ? R.string.dialog_button_disconnect : 
	    		R.string.disconnect_dialog_close_btn, 
	    		new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// In info mode the positive button only closes the dialog.
					if(!disconnect) {
						dialog.dismiss();
						return;
					}
					
					// isConnected was captured when the dialog was built, not when the button is
					// pressed.
					if(isConnected) {
						disconnectChromecast(true);
					} else {
						// disconnect while connecting
						if(_chromecastManager != null && _chromecastHandler != null && 
								isChromecastConnecting()) {
							// attempt to stop route connection
							final Runnable action = new Runnable() {		
								@Override
								public void run() {
									disconnectChromecast(true);
								}
							};
							// The currently selected route is selected again (wrapped, or null if
							// none) before disconnecting.
							MediaRouter.RouteInfo tmpRoute = _chromecastManager.selectedRoute;
							_chromecastManager.selectRoute(tmpRoute != null ?
									new MediaRouteWrapper(tmpRoute) : null);
							// Posting runs the disconnect on the main looper after the current
							// click handling returns, and so after the route reselection.
							_chromecastHandler.post(action);
						}
					}
				}
	    	})
	    	.create();
	    
	    // Tapping the dialog body while connected closes it and hands over to
	    // showCurrentChromecastContent.
	    if(isConnected) {
		    dv.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		dialog.dismiss();
		    		showCurrentChromecastContent();
		    	}
		    });
	    }
	    dialog.show();
	}
	
	/**
	 * Override to implement your Chromecast content showing method
	 */
	protected void showCurrentChromecastContent() {
		
	}
	
	/**
	 * Override to return Chromecast content source icon for the connected device dialog
	 * @return bitmap
	 */
	protected Bitmap getConnectedChromecastContentIcon() {
		return null;
	}
	protected String getConnectedChromecastContentTitle() {
		return null;
	}
	protected String getConnectedChromecastContentDescription() {
		return null;
	}
	protected Bitmap getConnectedChromecastContentPhoto() {
		return null;
	}
	
	// -------------------------------------------------------------------
	// Cast Session Change events
	// -------------------------------------------------------------------
	
	protected void onChromecastDeviceListUpdated() {
		updateMenu();
	}
	
	protected void onChromecastRouteSelected(CastRoute route) {
		updateMenu();
	}
	
	protected void onChromecastDeviceConnecting(CastRoute route) {
		// Removing before posting leaves a single pending animation tick even if connecting is
		// reported repeatedly.
		_chromecastHandler.removeCallbacks(_chromecastConnectingIconRunnable);
		_chromecastHandler.postDelayed(_chromecastConnectingIconRunnable, ICON_REFRESH_INTERVAL);
		
		updateMenu();
	}
	
	protected void onChromecastDeviceReady(CastDeviceHandle device, 
			CastSession sessionMetadata, String sessionId, String launchedAppId, 
			boolean launchedByLocal) {
		// Resetting the frame means the next connection animation starts from frame 0.
		_connectingIconIndex = 0;
		updateMenu();
	}
	
	protected void onChromecastDeviceGone(CastDeviceHandle device) {
		// Any disconnect progress dialog is dismissed and forgotten before the optional finish.
		if(_disconnectChromecastDialog != null) {
			_disconnectChromecastDialog.dismiss();
			_disconnectChromecastDialog = null;
		}
		if(_finishActivityOnDisconnect) {
			finish();
		}
		_connectingIconIndex = 0;
		updateMenu();
	}
	
	protected void onChromecastDeviceVolumeChanged(CastDeviceHandle device, double newVolume) {
		
	}
	
	protected void onChromecastDeviceError(CastDeviceHandle device, CastErrorInfo errorInfo) {
		_connectingIconIndex = 0;
		updateMenu();
	}
	
	protected void onChromecastDeviceAppStatusChanged(CastDeviceHandle device, 
			String newStatus) {
		
	}
	
	// -------------------------------------------------------------------
	// Internal helper methods
	// -------------------------------------------------------------------
	
	private String[] getChromecastProtocolList(List<CastMessageChannel> streams) {
		// One namespace per channel, in list order; an empty channel list yields an empty array.
		String[] ret = new String[streams.size()];
		int idx = 0;
		
		for(CastMessageChannel cidx : streams) {
			ret[idx++] = cidx.namespace;
		}
		return ret;
	}
	
	private Drawable getColorThemedIconDrawable(int drawableId) {
	    Drawable icon = getResources().getDrawable(drawableId);
		// SRC_IN keeps the drawable's alpha shape and replaces its colours with ICON_THEME_COLOR.
		icon.setColorFilter(ICON_THEME_COLOR,
                PorterDuff.Mode.SRC_IN);
	    return icon;
	}
	
	// -------------------------------------------------------------------
	// Cast Session Events
	// -------------------------------------------------------------------
	
	final class ChromecastEventHandler implements CastSessionListener {

		@Override
		public void onStateChanged() {
			// Each callback forwards to the matching protected hook so subclasses can react by
			// overriding it.
			onChromecastDeviceListUpdated();
		}

		@Override
		public void onConnecting(CastRoute route) {
			onChromecastDeviceConnecting(route);
		}
		
		@Override
		public void onDeviceConnected(CastDeviceHandle device, CastSession sessionMetadata,
				String sessionId, String launchedAppId, boolean launchedByLocal) {
			onChromecastDeviceReady(device, sessionMetadata, sessionId, launchedAppId, 
					launchedByLocal);
		}

		@Override
		public void onDeviceDisconnected(CastDeviceHandle device) {
			onChromecastDeviceGone(device);
		}
		
		@Override
		public void onDeviceError(CastDeviceHandle device, CastErrorInfo errorInfo) {
			onChromecastDeviceError(device, errorInfo);
		}

		@Override
		public void onVolumeChanged(CastDeviceHandle device, double newVolume) {
			onChromecastDeviceVolumeChanged(device, newVolume);
		}
		
		@Override
		public void onAppStatusChanged(CastDeviceHandle device, String newStatus) {
			onChromecastDeviceAppStatusChanged(device, newStatus);
		}		
	}	
	
	abstract class DeviceListDialog extends Dialog {

		private List<DeviceListItem> items;
		
		public DeviceListDialog(Context context, String dialogName, List<DeviceListItem> menuItems) {
			super(context);
			
			items = menuItems;
			setTitle(dialogName);

			ListView listView = new ListView(context);
		    LayoutInflater inflater =
		            (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    listView.setAdapter(new DeviceListAdapter(items, inflater));
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
		    	public void onItemClick(AdapterView<?> parent, View view, int position,
		    			long id) {
		    		// The dialog is dismissed before the callback runs, so the callback can open a
		    		// new dialog.
		    		dismiss();
		    		// The list position is passed as the index, matching the order of the items
		    		// list given to the constructor.
		    		onItemSelected(position);
		    	}
		    });
		    
		    setContentView(listView);
		}
		
		public abstract void onItemSelected(int index);
	}
	
	final static class DeviceListAdapter extends BaseAdapter {

		private List<DeviceListItem> items;
		private LayoutInflater inflater;
		
		DeviceListAdapter(List<DeviceListItem> menuItems, LayoutInflater inflaterInstance) {
			inflater = inflaterInstance;
			items = menuItems;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
			    // Views are reused when offered; new rows always use the two-line layout.
			    convertView = inflater.inflate(R.layout.item_chromecast_entry_2, null);
			}
			
			DeviceListItem item = items.get(position);
			// The only constructor sets icon to null, so in the shown code the image view is
			// always hidden.
			boolean isTextOnly = item.icon == null;
			
			ImageView iv = (ImageView) convertView.findViewById(R.id.item_icon);
			iv.setImageBitmap(!isTextOnly ? item.icon : null);
			iv.setVisibility(!isTextOnly ? View.VISIBLE : View.GONE);
			TextView tv = (TextView) convertView.findViewById(R.id.item_title);
			tv.setText(item.title);
		    TextView tv2 = (TextView) convertView.findViewById(R.id.item_description);
		    tv2.setText(item.description);
		    // Applied on every bind, including recycled rows whose colour is already masked; the
		    // AND gives the same result when repeated, since 0xaa & 0xaa is 0xaa.
		    tv2.setTextColor(SUBTITLE_ALPHA_MASK & tv2.getCurrentTextColor());
		    
		    return convertView;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the route id hash set in showChromecastSelectDialog.
			return items.get(position).id;
		}
	}
	
	final static class DeviceListItem {
		int id;
		Bitmap icon;
		String title;
		String description;
		
		/**
		 * The item id is the route id's hash code, and icon always starts null.
		 */
		public DeviceListItem(int iid, String ititle, String idesc) {
			id = iid;
			icon = null;
			title = ititle;
			description = idesc;
		}
	}
	
}
