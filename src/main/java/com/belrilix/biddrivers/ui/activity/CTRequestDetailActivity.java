/*
 * Shows one request, taken from the static mRequestObj, with its image, description and condition,
 * a pull-to-refresh list of the bids on it, and a map. The first list refresh is requested only
 * from onMapReady. Each load goes through getServerData, which fills mDataList from BidModel and
 * then calls showData. showData updates the list and always ends by redrawing the map in showMap,
 * which draws the request's stops, one numbered marker per bidder that has a location, and then
 * fits the camera. Tapping a bid hands the request and bid to CTBidderDetailsActivity through its
 * static fields.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.BidModel;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.MyMath;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CTRequestDetailActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener, OnMapReadyCallback {

	/**
	 * Set in onCreate and used as the Context for MapsInitializer, for inflating rows and for
	 * starting the bidder details activity.
	 */
	public static CTRequestDetailActivity instance = null;
	/**
	 * The caller must assign this before starting the activity, as CTRequestListActivity does. If
	 * it is null only the header is skipped; the bid and place queries still receive it.
	 */
	public static ParseObject mRequestObj;

	DragListView lst_bids;
	ListAdapter adapter;
	/**
	 * Bids in the order the query returns them. Index i appears as number i+1 both in the list
	 * rows and on the map markers, so both displays depend on this one order.
	 */
	ArrayList<ParseObject> mDataList = new ArrayList<ParseObject>();
	View layout_nodata;
	GoogleMap googleMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		SetTitle("Bids Received", -1);
		ShowActionBarIcons(true, R.id.action_back);

		setContentView(R.layout.activity_ct_request_detail);

		MySquareImageView img_request = (MySquareImageView) findViewById(R.id.img_request);
		TextView txt_description = (TextView) findViewById(R.id.txt_description);
		TextView txt_condition = (TextView) findViewById(R.id.txt_condition);
		
		// The null check guards only the header views; the list and the map still run without a
		// request.
		if (mRequestObj != null) {
			img_request.showImage(mRequestObj.getParseFile("image"), 2);
			txt_description.setText(mRequestObj.getString("description"));
			txt_condition.setText(mRequestObj.getString("condition"));
		}
		
		lst_bids = (DragListView) findViewById(R.id.listView);
		adapter = new ListAdapter();
		lst_bids.setAdapter(adapter);

		layout_nodata = findViewById(R.id.layout_nodata);

		layout_nodata.setVisibility(View.GONE);
		// Tapping the empty-state view retries the same fetch that a drag refresh runs.
		layout_nodata.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getServerData();
			}
		});

		lst_bids.setOnRefreshListener(this);

	    // Getting reference to the SupportMapFragment
	    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	    // No data is loaded here. Loading waits for onMapReady so that googleMap is set before
	    // showMap can be reached.
	    mapFragment.getMapAsync(this);

	}

	@Override
	public void onDragRefresh() {
		getServerData();
	}

	@Override
	public void onDragLoadMore() {
	}

	/**
	 * Stores the map and initializes Maps with this activity before any BitmapDescriptorFactory
	 * use in showMap. It then asks the list to refresh, which is why data loading follows the map
	 * being ready.
	 */
	public void onMapReady(GoogleMap map){
		googleMap = map;
		MapsInitializer.initialize(instance);
		
		lst_bids.refresh();
	}
	
	private void getServerData() {
		lst_bids.setVisibility(View.VISIBLE);
		layout_nodata.setVisibility(View.GONE);
		// The callback always replaces mDataList. A null list, an empty list or an error all leave
		// it empty, so the no-data view is shown; the error text itself is not displayed.
		BidModel.GetBidsList(mRequestObj, new ObjectListListener() {
			
			@Override
			public void done(List<ParseObject> objects, String error) {
				mDataList.clear();
				if (objects != null && objects.size() > 0) {
					mDataList.addAll(objects);
				}
				showData();
			}
		});
	}
	
	/**
	 * Both branches notify the adapter so the row count matches mDataList. The refresh indicator
	 * is closed in either case, and the map is redrawn after every load, including an empty one.
	 */
	private void showData(){
		if (mDataList.size() > 0){
			layout_nodata.setVisibility(View.GONE);
			lst_bids.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		} else {
			layout_nodata.setVisibility(View.VISIBLE);
			lst_bids.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
		lst_bids.onRefreshComplete();
		
		showMap();
	}
	
	private void showMap() {
		// Removes the markers and lines from the previous load. The stop markers are added later,
		// inside the PlaceModel callback, so they can appear after the camera has already moved.
		googleMap.clear();

		// The user's last stored point serves as the map center when there are no bids and as an
		// extra point inside the bounds otherwise.
		ParseGeoPoint currPoint = UserModel.GetLastGeoPoint();

	    // add stop markers and the route polyline
		PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {
			
			@Override
			public void done(List<ParseObject> objects, String error) {
				// Stops are drawn only when exactly one, two or three locations come back. Any
				// other count, or an error, draws no stops. Two stops are joined by one red
				// segment.
				if (error == null){
					if (objects.size() == 1){
				        ParseGeoPoint point1 = objects.get(0).getParseGeoPoint("lonLat");

				        googleMap.addMarker(new MarkerOptions().position(new LatLng(point1.getLatitude(), point1.getLongitude())).title("Stop1").anchor(0.5f, 0.875f).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));
					} else if (objects.size() == 2){
				        ParseGeoPoint point1 = objects.get(0).getParseGeoPoint("lonLat");
				        ParseGeoPoint point2 = objects.get(1).getParseGeoPoint("lonLat");

				        googleMap.addMarker(new MarkerOptions().position(new LatLng(point1.getLatitude(), point1.getLongitude())).title("Stop1").anchor(0.5f, 0.875f).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));
				        googleMap.addMarker(new MarkerOptions().position(new LatLng(point2.getLatitude(), point2.getLongitude())).title("Stop2").anchor(0.5f, 0.875f).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow2)));
				        
					    PolylineOptions line = 
					        new PolylineOptions().add(
					            new LatLng(point1.getLatitude(), point1.getLongitude()),
					            new LatLng(point2.getLatitude(), point2.getLongitude())
					        ).width(5).color(Color.RED);
					    googleMap.addPolyline(line);
					} else if (objects.size() == 3){
				        ParseGeoPoint point1 = objects.get(0).getParseGeoPoint("lonLat");
				        ParseGeoPoint point2 = objects.get(1).getParseGeoPoint("lonLat");
				        ParseGeoPoint point3 = objects.get(2).getParseGeoPoint("lonLat");

				        googleMap.addMarker(new MarkerOptions().position(new LatLng(point1.getLatitude(), point1.getLongitude())).title("Stop1").anchor(0.5f, 0.875f).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));
				        googleMap.addMarker(new MarkerOptions().position(new LatLng(point2.getLatitude(), point2.getLongitude())).title("Stop2").anchor(0.5f, 0.875f).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow2)));
				        googleMap.addMarker(new MarkerOptions().position(new LatLng(point3.getLatitude(), point3.getLongitude())).title("Stop3").anchor(0.5f, 0.875f).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow3)));

				        // Repeating point1 as the fourth vertex closes the route into a triangle,
				        // Stop1 to Stop2 to Stop3 and back to Stop1.
				        PolylineOptions line = 
					        new PolylineOptions().add(
					            new LatLng(point1.getLatitude(), point1.getLongitude()),
					            new LatLng(point2.getLatitude(), point2.getLongitude()),
					            new LatLng(point3.getLatitude(), point3.getLongitude()),
					            new LatLng(point1.getLatitude(), point1.getLongitude())
					        ).width(5).color(Color.RED);
					    googleMap.addPolyline(line);				        
					}
				}
			}
		});

		// Each bid gets a red marker carrying the text i+1, matching txt_number in the list.
		// Bidders without a lonLat are skipped but keep their index, so numbers can have gaps. For
		// example, if the second bidder has no location, the markers read 1 and 3.
		for (int i = 0; i < mDataList.size(); i++){
	        ParseUser bidedUserObj = mDataList.get(i).getParseUser("owner");
	        ParseGeoPoint point = bidedUserObj.getParseGeoPoint("lonLat");
	        if (point != null){
	        	googleMap.addMarker(new MarkerOptions().position(new LatLng(point.getLatitude(), point.getLongitude())).snippet(bidedUserObj.getString("fullName")).anchor(0.5f, 0.9f).icon(BitmapDescriptorFactory.fromBitmap(CommonUtil.writeOnDrawable(R.drawable.marker_red_number, String.valueOf(i+1)))));
	        }
		}
		
		// With no bids, the map centers on the user's point at zoom 12 and the bounds logic is
		// skipped.
		if (mDataList.size() == 0){
		    CameraPosition cameraPosition = new CameraPosition.Builder()
		    .target(new LatLng(currPoint.getLatitude(), currPoint.getLongitude()))      // Sets the center of the map to location user
		    .zoom(12)                   // Sets the zoom
		    .build();                   // Creates a CameraPosition from the builder
		    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


		} else {
			// The bounds cover every bidder that has a location, plus currPoint. currPoint
			// guarantees at least one point even when no bidder has a location.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
	        for (int i = 0; i < mDataList.size(); i++){
		        ParseUser bidedUserObj = mDataList.get(i).getParseUser("owner");
		        ParseGeoPoint point = bidedUserObj.getParseGeoPoint("lonLat");
		        if (point != null){
		        	LatLng curpoint = new LatLng(point.getLatitude(), point.getLongitude());
		        	builder.include(curpoint);
		        }
	        }
	        builder.include(new LatLng(currPoint.getLatitude(), currPoint.getLongitude()));
	        LatLngBounds bounds = builder.build();
	        
	        // widen the bounds around the center so close points are not over-zoomed
	        double distance = 2000.0 * Math.sqrt(2) / 2;
	        // The value 2000 * sqrt(2) / 2 (about 1414.21) is passed to MyMath.move for both
	        // offsets, once positive and once negative, around the current center. Including both
	        // resulting corners keeps the bounds from shrinking to a single spot, for example when
	        // the only bidder stands at the user's position.
	        LatLng currCenter = bounds.getCenter();
	        LatLng northeast = MyMath.move(currCenter, distance, distance);
	        LatLng southwest = MyMath.move(currCenter, -distance, -distance);
	        builder.include(northeast);
	        builder.include(southwest);
        
	        
	        bounds = builder.build();
	        int padding = AppGlobals.padding; // offset from edges of the map in pixels
	        // One camera update is built, using the padding from AppGlobals. It is applied
	        // immediately below and once more from the camera change listener.
	        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	        // On the first camera change the listener reapplies the same bounds, then unregisters
	        // itself, so later pans by the user are not snapped back.
	        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition arg0) {
			        googleMap.moveCamera(cu);
			        googleMap.animateCamera(cu);
			        // Remove listener to prevent position reset on camera move.
			        googleMap.setOnCameraChangeListener(null);
				}
			});
	        googleMap.moveCamera(cu);
		}
	}
	
	/**
	 * Reads mDataList directly. getItem returns null, so row code looks bids up by position in
	 * mDataList.
	 */
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null){
				// A row is inflated only when no recycled view is offered. The ViewHolder stored
				// in the tag saves repeated findViewById calls on reuse.
				convertView = View.inflate(instance, R.layout.cell_to_bid, null);
				
				holder = new ViewHolder();
				holder.layout_container = convertView.findViewById(R.id.layout_container);
				holder.txt_number = (TextView) convertView.findViewById(R.id.txt_number);
				holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
				holder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
				holder.img_avatar = (MySquareImageView) convertView.findViewById(R.id.img_avatar);
				holder.img_truck = (MySquareImageView) convertView.findViewById(R.id.img_truck);
				holder.txt_rate_up = (TextView) convertView.findViewById(R.id.txt_rate_up);
				holder.txt_rate_down = (TextView) convertView.findViewById(R.id.txt_rate_down);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ParseObject bidObj = mDataList.get(position);
			ParseUser bidUserObj = bidObj.getParseUser("owner");

			// The click listener is set again on every bind. A recycled row would otherwise keep a
			// listener bound to the bid it showed before.
			holder.layout_container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Both static fields must be assigned before startActivity, because the
					// details activity reads them rather than Intent extras.
					CTBidderDetailsActivity.mRequestObj = CTRequestDetailActivity.mRequestObj;
					CTBidderDetailsActivity.mBidObj = bidObj;
					startActivity(new Intent(instance, CTBidderDetailsActivity.class));
				}
			});
			
			holder.txt_number.setText(String.valueOf(position + 1));
			holder.txt_name.setText(bidUserObj.getString("fullName"));
			// The stored price passes through CommonUtil.GetChargeAmount and is shown with two
			// decimals after a dollar sign. For example, a charge of 12.5 displays as "$12.50".
			holder.txt_price.setText(String.format("$%.02f", CommonUtil.GetChargeAmount(bidObj.getDouble("price"))));
			holder.img_avatar.showImage(bidUserObj.getParseFile("avatar"), 1);
			holder.img_truck.showImage(bidUserObj.getParseFile("truckPhoto"), 2);
			// Concatenating with "" passes a String. A bare int would select
			// TextView.setText(int), which treats the number as a resource id.
			holder.txt_rate_up.setText("" + bidUserObj.getInt("reviewGoodCount"));
			holder.txt_rate_down.setText("" + bidUserObj.getInt("reviewBadCount"));
			
			return convertView;
		}
	    class ViewHolder {
	    	View layout_container;
	    	TextView txt_number;
	    	TextView txt_name;
	    	TextView txt_price;
	    	MySquareImageView img_avatar;
	    	MySquareImageView img_truck;
	    	TextView txt_rate_up;
	    	TextView txt_rate_down;
	    }				
		
	}

}
