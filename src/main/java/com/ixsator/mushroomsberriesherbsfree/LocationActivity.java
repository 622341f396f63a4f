/*
 * Shows a map screen that follows the device position, saves user-placed pins to the database and
 * shows them again. onCreate picks a location provider from one of three accuracy sets, loads
 * stored MapPoint rows as markers, and builds the row lists used by the pin and item selector
 * dialogs. Each fix that the map's location layer accepts passes through onLocationChanged, which
 * moves the camera and may step to a coarser or finer set and re-register. The markers map links
 * each marker id to its MapPoint, so info, delete and save all go through it. Several static
 * fields keep state across activity instances.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.ListItems;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;
import com.ixsator.mushroomsberriesherbsfree.database.MapPoint;
import com.ixsator.mushroomsberriesherbsfree.database.MapPointRepository;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Provides functionality for Navigator
 * 
 */

public class LocationActivity extends AbstractActivity implements LocationListener, LocationSource {

	/**
	 * Catalogue entities from ListItems.getItems; addElements turns each one into a row in
	 * listItem.
	 */
	private List<Entity> items;
	/**
	 * Rows for the item selector. Each row is a map of strings keyed id, edibility, title,
	 * title_advanced, harvest_type and img.
	 */
	private ArrayList<HashMap<String,String>> listItem;
	/**
	 * Twelve rows for the pin selector, in pin order: row i describes icon i + 1.
	 */
	private ArrayList<HashMap<String,String>> pins;
	/**
	 * Three update profiles, ordered from coarse to fine and indexed by navSetIndex. Each holds
	 * accuracy, power, time (Long) and distance (Float).
	 */
	private ArrayList<HashMap<String,Object>> navSettingsList;
	
	private GoogleMap mMap;
	/**
	 * Latest fix from the provider, or the last known one at registration. It is null until one of
	 * these arrives, and distance, share and save all check it.
	 */
	private Location location;
	 
	/**
	 * Callback given by the map in activate. Fixes reach the map, and the adaptive logic, only
	 * while it is set.
	 */
	private OnLocationChangedListener mListener;
	private LocationManager locationManager;
	/**
	 * Static, so the value outlives the activity. It is set from getLastKnownLocation in
	 * setLocationUpdates and from each fix in onLocationChanged, and it is the position used when
	 * sharing or saving a point without a map tap.
	 */
	private static Double latitude;
	private static Double longitude;
	/**
	 * Provider currently registered, or null after updates stop. The provider callbacks compare
	 * against it to ignore other providers.
	 */
	private String provider;
	
	/**
	 * Cleared after the first onCreate, so the GPS and Wi-Fi alert shows at most once per process.
	 */
	private static boolean isFirstRun = true;
	/**
	 * State of the compass toggle. It is static, so menu icon and my-location layer keep it when
	 * the activity is recreated.
	 */
	private static boolean isLocationEnabled = true;
	/**
	 * Static mirror of whether setLocationUpdates last enabled or disabled updates. onResume
	 * compares it with isLocationEnabled and registers or stops updates only when the two differ.
	 */
	private static boolean isUpdatesRunning = false;
	private boolean isGPSEnabled = false;
	private boolean isNetworkEnabled = false;
	private boolean isWiFiConnected = false;
	private boolean isMobileDataEnabled = false;
	
	/**
	 * One-based pin icon number for the next saved point. It must stay in step with
	 * pinDrawableSelected: 3 goes with pin3.
	 */
	private int pinSelected = 3;
	private int pinDrawableSelected = R.drawable.pin3;
	/**
	 * Id of the catalogue item linked to the next point. 0 means none.
	 */
	private int itemSelected = 0;
	private TextView itemText;
	private EditText nameText;
	private EditText descriptionText;
	/**
	 * Holds whichever selector dialog is open, pin or item, so its list click handler can dismiss
	 * it.
	 */
	private AlertDialog selectorDialog;	
	private ListView listView;
	private ImageButton pinButton;
	/**
	 * Marker id to stored MapPoint. Marker clicks and deletes look the point up here, so every
	 * marker added to the map must also be put in it.
	 */
	private HashMap<String, MapPoint> mapPoints;
	/**
	 * True when the create dialog was opened by a map tap. Save then uses selectedLatLng instead
	 * of the device position.
	 */
	private boolean isClickedOnMap = false;
	private LatLng selectedLatLng;
	
	/**
	 * Index into navSettingsList for the current profile. It is static, survives recreation and is
	 * reset to 0 only in onDestroy.
	 */
	private static int navSetIndex = 0;
	/**
	 * Counts fixes received while below the navType profile. Once it passes navType it can force a
	 * step to a finer profile.
	 */
	private static int navSetIncreaseAccuracyCounter = 0;
	/**
	 * Time of the previous accepted fix. Its first value of 0 makes the first interval huge.
	 */
	private static long lastUpdateTime = 0;
	
	@SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The profiles must exist before setLocationUpdates indexes them, and
        // showAlert reads the provider flags that setLocationUpdates has just filled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
        
        if (getSupportActionBar() != null) {
        	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_1)));
        }
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
        	prepareNavSettingsList();
        	setLocationUpdates(true);
        }
        
        // When locationManager is null the flags keep their false defaults, so the alert still
        // shows on the first run.
        showAlert();
        isFirstRun = false;
        
        // loadMapPoints needs mMap, so the map is set up first. If the map is not ready yet,
        // mapPoints stays null until onResume finds the map.
        setUpMapIfNeeded();
        if (mapPoints == null) {
        	loadMapPoints();
        }
        
        // listItem must exist before addElements appends to it.
        prepareItems();
        listItem = new ArrayList<HashMap<String,String>>();
        addElements();
        preparePins();
    }
	
    /**
     * Called when Activity loses focus
     */
    
    @Override
    public void onPause() {
    	// Unregisters the listener so no provider keeps delivering fixes while the screen is in
    	// the background.
    	if (locationManager != null) {
    		setLocationUpdates(false);
    	}
    	
        super.onPause();
    }
    
    /**
     * Start listen to location changes
     */
    
	@Override
	public void onResume() {
		super.onResume();
        
        // Brings updates in line with the compass toggle: registers again after a pause while
        // location is on, and stops the registration onCreate made while it is off.
        if (locationManager != null && isUpdatesRunning != isLocationEnabled) {
        	setLocationUpdates(isLocationEnabled);
        }
        
        setUpMapIfNeeded();
        if (mapPoints == null) {
        	loadMapPoints();
        }
        if (mMap != null) {
        	mMap.setMyLocationEnabled(isLocationEnabled);
        	// The map type comes from Common.getArrayValue over PREF_MAP_TYPE_IDS, using
        	// preferencesSet index 6, with 0 as the fallback.
        	mMap.setMapType(Common.getArrayValue(PreferencesActivity.PREF_MAP_TYPE_IDS, PreferencesActivity.preferencesSet.get(6), 0));
        }
        
		ItemActivity.clearStaticInitials();
    }
	
	/**
	 * Initialize the map if it not exists
	 */
	
	private void setUpMapIfNeeded() {

		 // getMap can return null while the fragment is not ready. mMap then stays null and the
		 // next onResume tries again.
		 if (mMap == null) {

			 mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			 if (mMap != null) {
				 setUpMap();
				 // Makes this activity the map's location source. The map then calls activate with
				 // the listener that onLocationChanged forwards fixes to.
				 mMap.setLocationSource(this);
			 }
		 }
	}
	
	
	/**
	 * Set map params
	 */
	
	private void setUpMap() {

		mMap.setMyLocationEnabled(isLocationEnabled);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setIndoorLevelPickerEnabled(true);
		mMap.getUiSettings().setMapToolbarEnabled(true);
		
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(final Marker marker) {
				final LocationActivity activity = LocationActivity.this;
				
				//Build dialog
				ContextThemeWrapper ctw = new ContextThemeWrapper(activity , R.style.MyDialog);
				AlertDialog.Builder adb = new AlertDialog.Builder(ctw);

				adb.setTitle( marker.getTitle().isEmpty() ? 
						getString(R.string.navigator_unknown_pin) : marker.getTitle() );
				
				//Calc distance between location and pin
				String measure = "m";
		        Location pinLocation = new Location("pinLocation");
		        pinLocation.setLatitude( marker.getPosition().latitude );
		        pinLocation.setLongitude( marker.getPosition().longitude );
		        // Distance stays 0 when there is no fix. The text below then shows the
		        // unknown-distance string instead.
		        double distance = 0;
		        if (location != null) {
		        	distance = location.distanceTo(pinLocation);
			        // Switches to km above 1000 m. For 1534 m the value becomes 1.534 before
			        // Common.round is given one place and ROUND_HALF_UP. For 850.26 m it stays in
			        // metres and is rounded the same way.
			        if (  distance > 1000) {
			        	distance = distance / 1000;
			        	distance = Common.round(distance, 1, BigDecimal.ROUND_HALF_UP);
			        	measure = "km";
			        } else {
			        	distance = Common.round(distance, 1, BigDecimal.ROUND_HALF_UP);
			        }
				}
		        
		        
		        View view = LayoutInflater.from(ctw).inflate(R.layout.pin_info_dialog, null);
		        adb.setView(view);
		        
		        //Check is pin relates with item
		        LinearLayout listItemLayout = (LinearLayout) view.findViewById(R.id.container_list_item);
				
				// A positive item id means the pin is linked to a catalogue item. Its title,
				// thumbnail and edibility background are loaded, and tapping the row opens
				// ItemActivity.
				if ( mapPoints.get(marker.getId()).getItemId() > 0) {
					//Create layout for pin
					
					final Item catalogueItem = (Item) activity.getEntityManager().find(
							ItemRepository.getInstance(), mapPoints.get(marker.getId()).getItemId()
					);

					TextView titleText = (TextView) view.findViewById(R.id.title);	
					titleText.setText( catalogueItem.getTitle() );
					
					TextView titleAdvancedText = (TextView) view.findViewById(R.id.title_advanced);	
					titleAdvancedText.setText( catalogueItem.getTitleAdvanced() );
					
					ImageView img = (ImageView) view.findViewById(R.id.img);
					// The thumbnail is found by name, item_<categoryId>_<itemId>_thumb, and the
					// background by edibility_img_<edibilityId>.
					img.setImageResource( getResources().getIdentifier("drawable/item_" +
							catalogueItem.getCategoryId() + "_" + catalogueItem.getItemId() + "_thumb", 
							"drawable", activity.getPackageName()) );
					img.setBackgroundResource( getResources().getIdentifier(
							"drawable/edibility_img_" + catalogueItem.getEdibilityId(), 
							"drawable", activity.getPackageName() ) );
					
					//Add listeners for list item
			        listItemLayout.setOnClickListener(new View.OnClickListener() {					
			           public void onClick(View view) {
			        	   Intent intent = new Intent(activity, ItemActivity.class);
			           	   intent.putExtra("id", catalogueItem.getId());
			       		   activity.startActivity(intent);
			          }				
			        });
				} else {
					//No item, hide list item
					listItemLayout.setVisibility(View.GONE);
				}

				//Create layout for info window
				
		        TextView text = (TextView) view.findViewById(R.id.text);
		        
		        // A non-empty snippet is wrapped in a paragraph before the distance line, and
		        // Html.fromHtml renders the result.
		        text.setText( Html.fromHtml( 
		        		(marker.getSnippet().isEmpty() ? "" : "<p>" + marker.getSnippet() + "</p>") +
		        		getString(R.string.navigator_distance) + ": " +
		        		( (location == null) || (latitude == null) || (longitude == null)  ? 
		        				getString(R.string.navigator_distance_unknown) :
		        			distance + " " + measure 
		        		)
		        ));
		        
				adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
				    }
				});
		        adb.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		activity.deletePin(marker);
		        		dialog.dismiss();
		        	}
		        	
		        });

				adb.show();
				
				// Returning true consumes the click, so the map does not run its own marker click
				// handling, such as the info window.
				return true;
			}
		});
		
		// A tap on empty map opens the create dialog for that exact spot.
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latLng) {
				isClickedOnMap = true;
				selectedLatLng = latLng;
				openCreatePointDialog();				
			}
			
		});
		
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		// Called by the map after setLocationSource. Until then, and after deactivate,
		// onLocationChanged ignores fixes.
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onLocationChanged(Location location) {
		if (mListener != null) {
			mListener.onLocationChanged(location);
			
			// Move the map camera to the new user location
			
			this.location = location;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			if (mMap != null) {
				mMap.animateCamera( CameraUpdateFactory.newLatLng( 
						new LatLng(location.getLatitude(), location.getLongitude())
				));
			}
			
			long updateTime = System.currentTimeMillis();
			
			if (navSettingsList != null) {
				long updateTimeDiff = updateTime - lastUpdateTime;
				// Time interval of the current profile, read before any step changes navSetIndex.
				long navSetTime = (Long) navSettingsList.get(navSetIndex).get("time");
				// Upper bound for navSetIndex, taken from preferencesSet index 3.
				int navType = PreferencesActivity.preferencesSet.get(3);
				
				if (navSetIndex < navType) {
					navSetIncreaseAccuracyCounter++;
				}
	
				int prevNavSetIndex = navSetIndex;
				
				// Worked case at index 1 (time 10000): an interval over 15000 ms steps down, and
				// one under 7500 ms steps up if 1 < navType. At index 0 with navType 2, the third
				// fix without such a gap pushes the counter to 3, which is over 2, and steps up.
				// An index above navType is clamped first.
				if (navSetIndex > navType) {
					navSetIndex = navType;
				} else if (navSetIndex > 0 && updateTimeDiff > navSetTime / 2 + navSetTime){
					navSetIndex--;
				} else if (navSetIndex < navType && updateTimeDiff < navSetTime - navSetTime / 4) {
					navSetIndex++;
				} else if (navSetIndex < 2 && navSetIncreaseAccuracyCounter > navType) {
					navSetIndex++;
				}
				
				if (navSetIndex != prevNavSetIndex) {
					navSetIncreaseAccuracyCounter = 0;
					setLocationUpdates(true);
				}
			}
			
			// Updated only while the map listener is set, so intervals span only the fixes this
			// method processed.
			lastUpdateTime = updateTime;
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
		// When the active provider is turned off, registers again and passes it as the provider to
		// skip. For example, a disabled GPS is swapped for network.
		if (isUpdatesRunning && provider.equals(this.provider)) {
			setLocationUpdates(true, provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Re-picks the provider when GPS comes on while another provider is active, so the best
		// provider can choose GPS.
		if (isUpdatesRunning && !provider.equals(this.provider) && provider.equals(LocationManager.GPS_PROVIDER)) {
			setLocationUpdates(true);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Re-picks the provider when the active one reports OUT_OF_SERVICE.
		if (isUpdatesRunning && provider.equals(this.provider) && status == LocationProvider.OUT_OF_SERVICE) {
			setLocationUpdates(true);
		}
	}
	
	public void setLocationUpdates(boolean enable) {
		// Shorthand that skips no provider.
		setLocationUpdates(enable, null);
	}
	
	/**
	 * Stops updates when enable is false. Otherwise it refreshes the provider and connectivity
	 * flags, picks a provider from the current profile's criteria, registers this activity with
	 * the profile's time and distance, and seeds location from the last known fix. navSettingsList
	 * must be built before it is called with true.
	 */
	public void setLocationUpdates(boolean enable, String providerToSkip) {
		isUpdatesRunning = enable; 
		if (!isUpdatesRunning) {
			  locationManager.removeUpdates(this);
			  provider = null;
		} else {
			// These flags also drive the first-run alert in showAlert.
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWiFiConnected = wifiInfo != null && wifiInfo.isConnected();
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isMobileDataEnabled = mobileInfo != null && mobileInfo.isConnected();
			
			HashMap<String, Object> navSet = navSettingsList.get(navSetIndex);
			  
			Criteria criteria = new Criteria();
		    criteria.setAccuracy( (Integer) navSet.get("accuracy") );
		    criteria.setSpeedRequired(false);
		    criteria.setAltitudeRequired(false);
		    criteria.setBearingRequired(false);
		    criteria.setCostAllowed(true);
		    criteria.setPowerRequirement( (Integer) navSet.get("power") );

		    if (isGPSEnabled || isNetworkEnabled) {
			    // getBestProvider with enabledOnly false may return a disabled provider. Null
			    // falls back to GPS if it is on, else network.
			    provider = locationManager.getBestProvider(criteria, false);
			    
			    if (provider == null) {
				    provider = isGPSEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			    }
			    // The skipped provider is swapped down one level: GPS to network, and network to
			    // passive. Any other value leaves the choice as it is.
			    if (providerToSkip != null && providerToSkip.equals(provider)) {
				    if (providerToSkip.equals(LocationManager.GPS_PROVIDER)) {
				    	provider = LocationManager.NETWORK_PROVIDER;
				    } else if (providerToSkip.equals(LocationManager.NETWORK_PROVIDER)) {
				    	provider = LocationManager.PASSIVE_PROVIDER;
				    }
			    }
			    
		    } else {
		    	// With GPS and network both off, only passive fixes that other apps request can
		    	// arrive.
		    	provider = LocationManager.PASSIVE_PROVIDER;
		    }
			
			long navTime = ((Long)navSet.get("time")).longValue();
			float navDistance = ((Float)navSet.get("distance"));
			
		    locationManager.requestLocationUpdates(provider, navTime, navDistance, this);
		    // May be null if the provider has no cached fix. latitude and longitude then keep
		    // their earlier values.
		    location = locationManager.getLastKnownLocation(provider);
		    
		    if (location != null) {
		    	latitude = location.getLatitude();
		    	longitude = location.getLongitude();
		    }
		}
	}
	
	private void showAlert() {
		// Runs only on the first creation in the process and only while GPS is off. The GPS line
		// therefore always shows, and the Wi-Fi line shows only when Wi-Fi is not connected.
		if (isFirstRun && !isGPSEnabled) {
			ContextThemeWrapper ctw = new ContextThemeWrapper(this , R.style.MyDialog);
			View layout = LayoutInflater.from( ctw ).inflate(R.layout.navigator_alert_dialog, null);
			
			if (!isGPSEnabled) {
				TextView textGPS = (TextView) layout.findViewById(R.id.gps);
				textGPS.setVisibility(View.VISIBLE);
			}
			if (!isWiFiConnected) {
				TextView textWiFi = (TextView) layout.findViewById(R.id.wifi);
				textWiFi.setVisibility(View.VISIBLE);
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(ctw);
			
			adb.setView(layout);
			adb.setTitle(R.string.navigator_alert_title);
      
			adb.setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			adb.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens location source settings while GPS is off, otherwise wireless
					// settings. The flag is read when the button is pressed.
					Intent intent = new Intent(
							!isGPSEnabled ? Settings.ACTION_LOCATION_SOURCE_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS
					);
					startActivity(intent);
					dialog.dismiss();
					}
			});
      
			AlertDialog ad = adb.create();
			ad.show();
		}
	}

	private void prepareNavSettingsList() {
		// Built once per instance. The order gives index 0 as the coarsest and 2 as the finest,
		// and the stepping logic in onLocationChanged relies on it.
		if (navSettingsList == null) {
			navSettingsList = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> navSet;
			
			//Set 1 - Coarse accuracy, low power, long time, long distance
			navSet = new HashMap<String, Object>();
			navSet.put("accuracy", Criteria.ACCURACY_COARSE);
			navSet.put("power", Criteria.POWER_LOW);
			navSet.put("time", 20000L);
			navSet.put("distance", 20F);
			
			navSettingsList.add(navSet);
			
			//Set 2 - Fine accuracy, low power, middle time, middle distance
			navSet = new HashMap<String, Object>();
			navSet.put("accuracy", Criteria.ACCURACY_FINE);
			navSet.put("power", Criteria.POWER_LOW);
			navSet.put("time", 10000L);
			navSet.put("distance", 10F);
			
			navSettingsList.add(navSet);
			
			//Set 3 - Fine accuracy, low power, short time, short distance
			navSet = new HashMap<String, Object>();
			navSet.put("accuracy", Criteria.ACCURACY_FINE);
			navSet.put("power", Criteria.POWER_LOW);
			navSet.put("time", 5000L);
			navSet.put("distance", 5F);
			
			navSettingsList.add(navSet);
		}
	}
	
	private void loadMapPoints() {
		// Skipped when the map is not ready, which leaves mapPoints null.
		if (mMap != null) {	

			List<Entity> points = getEntityManager().findAll( MapPointRepository.getInstance() );
			
			mapPoints = new HashMap<String, MapPoint>();
			
			MarkerOptions markerOptions;
			
            for (Entity entity : points) {
            	MapPoint point = (MapPoint)entity;
            	markerOptions = new MarkerOptions()
		            .title( point.getName() )
		            .snippet( point.getDescription() )
		            .position(new LatLng( point.getLatitude() ,  point.getLongitude()));
		            // Icon 0 keeps the default marker. Values 1 to 12 map to pin drawables through
		            // getIconResource.
		            if (point.getIcon() != 0) {
		        		markerOptions.icon( BitmapDescriptorFactory.fromResource( getIconResource(point.getIcon()) ) );
		        	}
	            Marker m = mMap.addMarker(markerOptions);
            	// The marker id returned by the map is the key that clicks and deletes use to find
            	// this MapPoint.
            	mapPoints.put(m.getId(), point);
            }
		}
	}
	
	@Override
	protected void onDestroy() {    	
		items = null;
		ListItems.setItems(null, this);
		// Restores the coarsest profile for the next instance. The counter and lastUpdateTime are
		// left as they are.
		navSetIndex = 0;
		super.onDestroy();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_location, menu);
		
		// With location switched off, the second menu item gets the crosshairs icon that the
		// compass toggle uses for the off state.
		if (!isLocationEnabled ) {
			menu.getItem(1).setIcon(R.drawable.ic_crosshairs);
		}
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	    		case R.id.ic_menu_location:
	    			isClickedOnMap = false;
	    			openCreatePointDialog();
	    			
	               break;
	            case R.id.ic_menu_compass:
	            	if (locationManager != null) {
		            	if (isLocationEnabled) {
		            		isLocationEnabled = false;
		            		// Turning location off also unregisters the listener. Turning it on
		            		// registers again with the current profile.
		            		setLocationUpdates(false);
		            		
		            		item.setIcon(R.drawable.ic_crosshairs);
		            	} else {
		            		isLocationEnabled = true;
		            		setLocationUpdates(true);
		            		
		            		item.setIcon(R.drawable.ic_crosshairs_gps);
		            	}
		            	if (mMap != null) {
		            		mMap.setMyLocationEnabled(isLocationEnabled);
		            	}
	            	}
	            	
	                break;
	            case R.id.ic_menu_share:
	            	
	            	// Sharing needs a fix and the static coordinates set from the last known
	            	// location or the latest fix.
	            	if ( (location != null) && (latitude != null) && (longitude != null)) {
		            		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					        sharingIntent.setType("text/plain");
					        
					        String[] shareMessages = getResources().getStringArray(R.array.share_messages);
							// Fills the share template's placeholders with a random entry from
							// share_messages, the coordinates, and the app name and link strings.
							String shareBody = getString(R.string.link_share_text)
									.replace("{MESSAGE}", shareMessages[(new Random()).nextInt(shareMessages.length)])
									.replace("{LATITUDE}", String.valueOf(latitude))
									.replace("{LONGITUDE}", String.valueOf(longitude))
									.replace("{APP_NAME}", getString(R.string.app_name))
									.replace("{APP_LINK}", getString(R.string.link_app))
							;
							sharingIntent.putExtra(Intent.EXTRA_SUBJECT, 
									getString(R.string.link_share_title).replace("{APP_NAME}", getString(R.string.app_name))
							);
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		
							startActivity(Intent.createChooser(
									sharingIntent, getString( R.string.menu_context_share ))
							);
	            	} else {
	            		Common.openInfoDialog(this, 
	            				R.string.error_title, 
	            				R.string.navigator_point_alert_text
	            		);
	            	}
	                break;
	        default:
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the create-point dialog from the current selections. The pin, the linked item and its
	 * colour carry over from the last dialog because they are fields. On save it stores a
	 * MapPoint, puts its database id back on the object, and adds a marker to the map and to
	 * mapPoints.
	 */
	private void openCreatePointDialog() {
		//Build dialog
		ContextThemeWrapper ctw = new ContextThemeWrapper(this , R.style.MyDialog);
		View layout = LayoutInflater.from( ctw ).inflate(R.layout.map_point_dialog, null);
      
		pinButton = (ImageButton) layout.findViewById(R.id.pin);
		pinButton.setImageResource(pinDrawableSelected);
		
		pinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPinSelectorDialog();
			}
		});
		
		itemText = (TextView) layout.findViewById(R.id.item);
		
		// Shows the linked item's title, coloured by edibility: 1 and 2 use edibility1, 3 and 4
		// use edibility2, 5 and 6 use edibility6. Other values keep the layout colour.
		if (itemSelected != 0) {
			//Set item name
			Item selectedItem = (Item) getEntityManager().find(
					ItemRepository.getInstance(), itemSelected
			);
			itemText.setText(selectedItem.getTitle());
			
			//If item is selected set color
			switch (selectedItem.getEdibilityId()) {
			case 1:
				itemText.setTextColor(getResources().getColor(R.color.edibility1));
				break;
			case 2:
				itemText.setTextColor(getResources().getColor(R.color.edibility1));
				break;
			case 3:
				itemText.setTextColor(getResources().getColor(R.color.edibility2));
				break;
			case 4:
				itemText.setTextColor(getResources().getColor(R.color.edibility2));
				break;
			case 5:
				itemText.setTextColor(getResources().getColor(R.color.edibility6));
				break;
			case 6:
				itemText.setTextColor(getResources().getColor(R.color.edibility6));
				break;
			}
		}
		itemText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSelectItemDialog();		
			}
		});
		
		nameText = (EditText) layout.findViewById(R.id.name);
		descriptionText = (EditText) layout.findViewById(R.id.description);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(ctw);
				
		adb.setView(layout);
		adb.setTitle(R.string.navigator_point_title);
		adb.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Saving needs a map tap or a known device position. Otherwise an error dialog is
				// shown and nothing is stored.
				if (   ( (location != null) && (latitude != null) && (longitude != null) ) || 
					  isClickedOnMap ) {
					String name = nameText.getText().toString().trim();
					MapPoint point = new MapPoint();
					point.setIcon(pinSelected);
					point.setItemId(itemSelected);
					
					// An empty name with a linked item falls back to the item title shown in the
					// dialog.
					if (name.isEmpty() && (itemSelected > 0)) {
						name = itemText.getText().toString().trim();
					}
					point.setName(name);
					point.setDescription(descriptionText.getText().toString().trim());
					
					point.setLatitude(isClickedOnMap ? selectedLatLng.latitude : latitude );
					point.setLongitude(isClickedOnMap ? selectedLatLng.longitude : longitude );
					
					int pointId = getEntityManager().persist(point);	
					// Writes the id from persist back onto the object, so deletePin can later
					// delete this row by id.
					getEntityManager().setId(point, pointId);
							
					if (mMap != null) {
						MarkerOptions markerOptions = new MarkerOptions()
					            .title( point.getName() )
					            .snippet( point.getDescription() )
					            .position(new LatLng( 
					            		isClickedOnMap ? selectedLatLng.latitude : latitude , 
					            		isClickedOnMap ? selectedLatLng.longitude : longitude ));
					            if (point.getIcon() != 0) {
					        		markerOptions.icon( BitmapDescriptorFactory.fromResource( getIconResource(point.getIcon()) ) );
					        	}
					    Marker m = mMap.addMarker(markerOptions);
					    mapPoints.put(m.getId(), point);
					}
					dialog.dismiss();
				} else {
					Common.openInfoDialog(LocationActivity.this, 
           				R.string.error_title, 
           				R.string.navigator_point_alert_text
					);
				}
			}
		});
      
		adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
				
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	/**
	 * Lists the twelve pins from the pins rows. A tap sets the selected pin and closes the dialog
	 * through selectorDialog.
	 */
	private void openPinSelectorDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this , R.style.MyDialog);
		View layout = LayoutInflater.from( ctw ).inflate(R.layout.list_dialog,(ViewGroup) findViewById(R.id.dialog_root));

		AlertDialog.Builder builder = new AlertDialog.Builder( ctw );
		
		builder.setView(layout);
		builder.setTitle(R.string.navigator_pin_title);
		
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});  
    
		listView = (ListView)layout.findViewById(R.id.listview);     
		listView.setAdapter(new PinsListAdapter(layout.getContext()));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View v, int position, long id) {
				onPinSelectorDialogClicked(position);
				selectorDialog.dismiss();
			}
		});
		selectorDialog = builder.create();
		selectorDialog.show();
	}
	
	private void onPinSelectorDialogClicked(int position) {
		// List positions are zero-based and icon numbers one-based: position 0 gives pin 1, and
		// position 11 gives pin 12.
		pinSelected = position + 1;
		pinDrawableSelected= getIconResource(pinSelected);
		pinButton.setImageResource(pinDrawableSelected);
	}
	
	@SuppressWarnings("unchecked")
	public void deletePin(Marker marker) {
		getEntityManager().write("DELETE FROM " + 
				MapPointRepository.getInstance().getTableName() + " WHERE " +
				MapPointRepository.getInstance().getIdFieldName() + " = " + 
				mapPoints.get(marker.getId()).getId()
		);
		mapPoints.remove(marker.getId());
		if (mMap != null) {
			marker.remove();
		}
	}
	
	/**
	 * Lists the catalogue rows from listItem. A tap copies the title, edibility colour and id into
	 * the create dialog's state. Reset clears the link back to 0.
	 */
	private void openSelectItemDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this , R.style.MyDialog);
		View layout = LayoutInflater.from( ctw ).inflate(R.layout.list_dialog,(ViewGroup) findViewById(R.id.dialog_root));

		AlertDialog.Builder builder = new AlertDialog.Builder( ctw );
		
		builder.setView(layout);
		builder.setTitle(R.string.selector_item_title);
		
		builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialogInterface, int i) {
				    itemText.setText(R.string.navigator_point_other);
					itemText.setTextColor( getResources().getColor(R.color.black_1) );
				    itemSelected = 0;
			   }
		});
      
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
			   }
		});  
       
		listView = (ListView)layout.findViewById(R.id.listview);     
		ListAdapter adapter = new ListAdapter(layout.getContext());
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent,
				View v, int position, long id) {
				// The row is one of the string maps built in addElements, so the id and edibility
				// values must be parsed back to ints.
				HashMap<String,String> map=(HashMap<String,String>)listView.getItemAtPosition(position);
				itemText.setText( map.get("title") );
				
				//If item is selected set color
				switch (Integer.valueOf(map.get("edibility"))) {
				case 1:
					itemText.setTextColor( getResources().getColor(R.color.edibility1) );
					break;
				case 2:
					itemText.setTextColor( getResources().getColor(R.color.edibility1) );
					break;
				case 3:
					itemText.setTextColor( getResources().getColor(R.color.edibility2) );
					break;
				case 4:
					itemText.setTextColor( getResources().getColor(R.color.edibility2) );
					break;
				case 5:
					itemText.setTextColor( getResources().getColor(R.color.edibility6) );
					break;
				case 6:
					itemText.setTextColor( getResources().getColor(R.color.edibility6) );
					break;
				}
				
				itemSelected = Integer.valueOf( map.get("id") );
				
				selectorDialog.dismiss();
			}
		});
		selectorDialog = builder.create();
		selectorDialog.show();
	}
	
	/**
	 * Calls ListItems.saveFilterData before getItems, so the item list is fetched after those
	 * values are stored.
	 */
	protected void prepareItems() {
		ListItems.saveFilterData(this, 
				0, 
				0, 
				false, 
				false, 
				true, 
				false, 
				null
		);
		items = ListItems.getItems(this, true);
	}
	
	protected void addElements() {		

		 // Every field is stored as a string because the adapter and selector read the rows back
		 // as string maps.
		 for (Entity iEntity : items) {
			Item item = (Item)iEntity;
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("id", String.valueOf(item.getId()) );
			map.put("edibility", String.valueOf(item.getEdibilityId()) );
			map.put("title", item.getTitle() );
			map.put("title_advanced", item.getTitleAdvanced());
			map.put("harvest_type", String.valueOf(item.getHarvestType()) );
			// The thumbnail is found by name and stored as its resource id in text form. If the
			// lookup throws, the row simply has no img entry.
			try {
				map.put("img", String.valueOf( getResources().getIdentifier("drawable/item_" + 
						item.getCategoryId() + "_" + item.getItemId() + "_thumb", "drawable", getPackageName()) )
				);
			} catch (Exception e) {
			}
			
			listItem.add(map);
			
        }
	}
	
	
	/**
	 * Builds the twelve selector rows, pairing each title with its description. Row i uses
	 * drawable pin(i+1), matching the numbers getIconResource accepts.
	 */
	private void preparePins() {
		pins = new ArrayList<HashMap<String,String>>();
		
		String[] pinTitles = {
				getString(R.string.navigator_pin1), getString(R.string.navigator_pin2), 
				getString(R.string.navigator_pin3), getString(R.string.navigator_pin4), 
				getString(R.string.navigator_pin5), getString(R.string.navigator_pin6), 
				getString(R.string.navigator_pin7), getString(R.string.navigator_pin8), 
				getString(R.string.navigator_pin9), getString(R.string.navigator_pin10),
				getString(R.string.navigator_pin11), getString(R.string.navigator_pin12)
		};		
		String[] pinAdvancedTitles = {
				getString(R.string.navigator_pin1_desc), getString(R.string.navigator_pin2_desc), 
				getString(R.string.navigator_pin3_desc), getString(R.string.navigator_pin4_desc), 
				getString(R.string.navigator_pin5_desc), getString(R.string.navigator_pin6_desc), 
				getString(R.string.navigator_pin7_desc), getString(R.string.navigator_pin8_desc), 
				getString(R.string.navigator_pin9_desc), getString(R.string.navigator_pin10_desc),
				getString(R.string.navigator_pin11_desc), getString(R.string.navigator_pin12_desc)
		};
		
		for (int i = 0; i < 12; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", pinTitles[i]);
			map.put("title_advanced", pinAdvancedTitles[i]);
			map.put("img", String.valueOf(getResources().getIdentifier("drawable/pin" + (i+1), "drawable", getPackageName())));
			
			pins.add(map);
		}
	}
	
	/**
	 * Maps icon numbers 1 to 12 to pin drawables. Any other number returns 0.
	 */
	private int getIconResource(int icon) {
		int iconResource = 0; //default
		
		switch (icon) {
		case 1:
			iconResource = R.drawable.pin1;
			break;
		case 2:
			iconResource = R.drawable.pin2;
			break;
		case 3:
			iconResource = R.drawable.pin3;
			break;
		case 4:
			iconResource = R.drawable.pin4;
			break;
		case 5:
			iconResource = R.drawable.pin5;
			break;
		case 6:
			iconResource = R.drawable.pin6;
			break;
		case 7:
			iconResource = R.drawable.pin7;
			break;
		case 8:
			iconResource = R.drawable.pin8;
			break;
		case 9:
			iconResource = R.drawable.pin9;
			break;
		case 10:
			iconResource = R.drawable.pin10;
			break;
		case 11:
			iconResource = R.drawable.pin11;
			break;
		case 12:
			iconResource = R.drawable.pin12;
			break;
		}
		
		return iconResource;
	}
	
	/**
	 * Shared by both adapters. The pin adapter fills only title, titleAdvanced and img, and the
	 * item adapter fills every view.
	 */
	private static class ViewHolder {
		int position;
		TextView title;
		TextView titleAdvanced;
		TextView edibility;
		TextView mType;
		ImageView img;
        ImageView mStatus;
	}
	
	/**
	 * Adapter over the pins rows for the pin selector.
	 */
	private class PinsListAdapter extends BaseAdapter {
		private final Context context;
	    
	    public PinsListAdapter(Context context)
	    {
	        this.context = context;
	    }
	    
	    public int getCount() {	
	        return pins.size(); 
	    }
	    
	    @SuppressWarnings("rawtypes")
		public HashMap getItem(int position) {
	        return pins.get(position);
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	  
	    @SuppressWarnings("rawtypes")
		public View getView(int position, View convertView, ViewGroup parent) {
	      ViewHolder holder;
	      HashMap data = getItem(position);
	      
	      // The font ratio comes from Common.getArrayValue over PREF_FONT_SIZE_RATIOS with
	      // preferencesSet index 0, and 2.0 as the fallback.
	      double fontRatio = Common.getArrayValue(
					PreferencesActivity.PREF_FONT_SIZE_RATIOS, 
					PreferencesActivity.preferencesSet.get(0), 2.0
			); 
	      double fontTitleValueSmall = getResources().getDimensionPixelSize(R.dimen.text_small_size);
			double fontTitleValueMedium = getResources().getDimensionPixelSize(R.dimen.text_medium_size);
			
	      // A recycled row keeps its holder in the view tag, so the view lookups run only for new
	      // rows.
	      if (convertView == null) {
	        holder = new ViewHolder();
	        convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
	        
	        holder.title = (TextView) convertView.findViewById(R.id.title);
	        holder.titleAdvanced = (TextView) convertView.findViewById(R.id.title_advanced);
	        holder.img = (ImageView) convertView.findViewById(R.id.img);
	        holder.position = position;
	        convertView.setTag(holder);
	        
	      } else {
	        holder = (ViewHolder) convertView.getTag();
	      }
	      
	      holder.title.setText(String.valueOf( data.get("title") ));
	      holder.titleAdvanced.setText(String.valueOf( data.get("title_advanced") ));

	      holder.img.setImageResource( getResources().getIdentifier(
						String.valueOf(data.get("img")), "drawable", getPackageName()) 
	      );

	      //Set sizes
		  holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontRatio * fontTitleValueMedium) );
		  holder.titleAdvanced.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontRatio * fontTitleValueSmall) );
	      	
	      return convertView;
	    }
	  }
	
	/**
	 * Adapter over the listItem rows for the item selector. It adds edibility, harvest type and a
	 * status image to the pin adapter's layout.
	 */
	private class ListAdapter extends BaseAdapter {
		private final Context context;
	    
	    public ListAdapter(Context context)
	    {
	        this.context = context;
	    }
	    
	    public int getCount() {	
	        return listItem.size(); 
	    }
	    
	    @SuppressWarnings("rawtypes")
		public HashMap getItem(int position) {
	        return listItem.get(position);
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	  
	    @SuppressWarnings("rawtypes")
		public View getView(int position, View convertView, ViewGroup parent) {
	      ViewHolder holder;
	      HashMap data = getItem(position);
	      
	      double fontRatio = Common.getArrayValue(
					PreferencesActivity.PREF_FONT_SIZE_RATIOS, 
					PreferencesActivity.preferencesSet.get(0), 2.0
			); 
	      double fontTitleValueSmall = getResources().getDimensionPixelSize(R.dimen.text_small_size);
			double fontTitleValueMedium = getResources().getDimensionPixelSize(R.dimen.text_medium_size);
			
	      if (convertView == null) {
	        holder = new ViewHolder();
	        convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
	        
	        holder.title = (TextView) convertView.findViewById(R.id.title);
	        holder.titleAdvanced = (TextView) convertView.findViewById(R.id.title_advanced);
	        holder.edibility = (TextView) convertView.findViewById(R.id.edibility);
	        holder.img = (ImageView) convertView.findViewById(R.id.img);
	        holder.mType = (TextView) convertView.findViewById(R.id.mtype);
	        holder.mStatus = (ImageView) convertView.findViewById(R.id.mstatus);
	        holder.position = position;
	        convertView.setTag(holder);
	        
	      } else {
	        holder = (ViewHolder) convertView.getTag();
	      }
	      
	      holder.title.setText(String.valueOf( data.get("title") ));
	      holder.titleAdvanced.setText(String.valueOf( data.get("title_advanced") ));
	      holder.edibility.setText(String.valueOf( data.get("edibility") ));
	      holder.mType.setText(String.valueOf( data.get("harvest_type") ));
	      
	      holder.img.setImageResource( getResources().getIdentifier(
						String.valueOf(data.get("img")), "drawable", getPackageName()) 
	      );
	      // The background is chosen by the edibility text just set on the row, as
	      // edibility_img_<value>.
	      holder.img.setBackgroundResource( getResources().getIdentifier(
					"drawable/edibility_img_" + holder.edibility.getText(),
					"drawable", getPackageName() )
		  );
		  // Status images are set only when preferencesSet index 2 equals 1. Harvest types 1 to 4
		  // map to mstart, mpoor, mmass and mend, and any other value gets mno.
		  if ( PreferencesActivity.preferencesSet.get(2) == 1) {
		    String harvestType = holder.mType.getText().toString();
        	if ( harvestType.equals("1") ) {
        		holder.mStatus.setBackgroundResource(R.drawable.mstart);
        	} else if (  harvestType.equals("2") ) {
        		holder.mStatus.setBackgroundResource(R.drawable.mpoor);
	        } else if (  harvestType.equals("3") ) {
	        	holder.mStatus.setBackgroundResource(R.drawable.mmass);
	        } else if (  harvestType.equals("4") ) {
		       	holder.mStatus.setBackgroundResource(R.drawable.mend);
	        } else {
		       	holder.mStatus.setBackgroundResource(R.drawable.mno);
	        }
	      }
      
		  //Set sizes
		  holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontRatio * fontTitleValueMedium) );
		  holder.titleAdvanced.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontRatio * fontTitleValueSmall) );
	      	
	      return convertView;
	    }
	  }

}
