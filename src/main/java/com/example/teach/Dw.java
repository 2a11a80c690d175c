/*
 * Shows where a tracked device is: one SOAP call checks that the device is online, a second
 * fetches its last position, and the result is reverse-geocoded, written as text and marked on a
 * map. onCreate starts the chain by posting to startHandler. Each SOAP request runs on its own
 * worker thread, and onlineCheckRunnable starts trackingRunnable only after the online check
 * passes. Worker threads report failures through failureHandler and results through
 * locationHandler and runOnUiThread, because views may only be touched on the main thread.
 * latitude, longitude and deviceTime are written by the tracking thread and read later on the main
 * thread.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Silences the lint warning for the anonymous Handler subclasses below, each of which keeps an
 * implicit reference to this Activity.
 */
@SuppressLint("HandlerLeak")
public class Dw extends Activity {
	private TextView tv_adress;
	private LinearLayout image;
	Button login;//登录;
	Button register;//注册;
	EditText username;//用户
	EditText password;//密码;
	/**
	 * Looked up only after coordinates arrive, inside the main-thread runnable posted by
	 * trackingRunnable.
	 */
	MapView mMapView = null;
	/**
	 * Copied from Xx.im in onCreate and sent in both SOAP requests.
	 */
	private String imei;
    private final String SERVICE_NAMESPACE = "http://tempuri.org/";
	private final String SERVICE_URL = "http://tracker.example/API/TrackingAPI.asmx";
	private BaiduMap mBaiduMap;
    private InfoWindow mInfoWindow;
    /**
     * These three fields are filled from the tracking JSON on the worker thread. The coordinates
     * are parsed as float for the map, and all three are shown as text by showLocation.
     */
    String latitude = null;
    String longitude = null;
    String deviceTime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState); 
		SDKInitializer.initialize(getApplicationContext());       
       //注意该方法要再setContentView方法之前实现   
	    setContentView(R.layout.dw);
	    image=(LinearLayout) findViewById(R.id.ii);
		// The ii container starts hidden, and every startHandler branch hides it again.
		image.setVisibility(View.GONE);
		Ee.getInstance().addActivity(this);
	    tv_adress=(TextView) findViewById(R.id.tv_adress);
	    TextView back = (TextView) findViewById(R.id.button2);
	    back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Dw.this.finish();
			}
		});
	    
	    // When Xx.im holds this marker value, no request is made and only the no-IMEI toast
	    // appears; otherwise the online check begins.
	    if(Xx.im.equals("无")){
	    	startHandler.sendEmptyMessage(2);
	    }else{
	    imei=Xx.im;
	    startHandler.sendEmptyMessage(0);
	    }
		
}
	
	
	  /**
	   * Created on the main thread, so its toasts run there even when messages come from worker
	   * threads: 0 means the coordinates could not be obtained, 1 means the device is offline.
	   */
	  private Handler failureHandler = new Handler(){
	public void handleMessage(android.os.Message msg){
		switch(msg.what){
		case 0:
			showLocateFailed();
			break;
		case 1:
			showDeviceOffline();
			break;
		}
	}
	 };
	 /**
	  * Entry point of the flow: 0 launches the online check on a new thread and 2 reports a
	  * missing IMEI.
	  */
	 private Handler startHandler = new Handler(){
			public void handleMessage(android.os.Message msg){
				switch(msg.what){
				case 0:
					
					image.setVisibility(View.GONE);  
					new Thread(onlineCheckRunnable).start(); 
					break;
				case 1:
					image.setVisibility(View.GONE);  
					showConnectFailed();
					break;
				case 2:
					image.setVisibility(View.GONE);  
					showNoImei();
					break;
		}
	}
	 };
	 
	 /**
	  * Second network step, started only by onlineCheckRunnable; it calls GetTracking with the
	  * IMEI, a fixed time zone name and a map type.
	  */
	 Runnable trackingRunnable=new Runnable(){
			public void run() {
				String METHOD_NAME = "GetTracking";
				String SOAP_ACTION = SERVICE_NAMESPACE + METHOD_NAME;
				SoapObject rpc = new SoapObject(SERVICE_NAMESPACE, METHOD_NAME);
				rpc.addProperty("IMEI", imei);  
				rpc.addProperty("TimeZone", "China Standard Time");  
				rpc.addProperty("MapType", "Baidu");  
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
				envelope.bodyOut = rpc;  
				// dotNet makes ksoap2 encode the request in the form an ASP.NET web service
				// expects.
				envelope.dotNet = true;  
				HttpTransportSE httpTransporSE = new  HttpTransportSE(SERVICE_URL);  
				httpTransporSE.debug = true;  
				try {  
					httpTransporSE.call(SOAP_ACTION, envelope);  
				SoapObject obj = (SoapObject) envelope.bodyIn;  
				// The whole JSON document comes back as the first child of the response body.
				String string = obj.getProperty(0).toString();  
				String state=null;
				JSONObject json = null;
				try {
					json = new JSONObject(string);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(json!=null){
				try {
					// A state of 2002 is treated as a failure to obtain coordinates; any other
					// state is taken as success.
					state=(String) json.get("state");				
				} catch (JSONException e) {
				}
				if(state.equals("2002")){
					failureHandler.sendEmptyMessage(0);
				}else{
					try {
						// A missing key leaves the field at its previous value, because the
						// exception is swallowed.
						latitude=(String) json.get("latitude");				
					} catch (JSONException e) {
					}
					try {
						longitude=(String) json.get("longitude");				
					} catch (JSONException e) {
					}
				try {
					deviceTime=(String) json.get("deviceUtcDate");				
				} catch (JSONException e) {
				}
				
					// 地址在后台线程查询，地图在主线程更新
					final String adress = reverse(Float.valueOf(latitude), Float.valueOf(longitude));
					// Geocoding above can block on the network, so it stays on this worker thread;
					// only the map changes are posted to the main thread.
					runOnUiThread(new Runnable() {
						public void run() {
					mMapView = (MapView) findViewById(R.id.bmapView);  
					mBaiduMap = mMapView.getMap();	
			        //普通地图
			        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					// The same coordinates centre the map at zoom 18 and place the marker.
					LatLng point = new LatLng(Float.valueOf(latitude),Float.valueOf(longitude));
					 //定义地图状态
			        MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(18).build();
			        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
			        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			        //改变地图状态
			        mBaiduMap.setMapStatus(mMapStatusUpdate);
			        
					//定义Maker坐标点
			        LatLng markerPoint = new LatLng(Float.valueOf(latitude),Float.valueOf(longitude));
			        //构建Marker图标
			        BitmapDescriptor bitmap = BitmapDescriptorFactory
			            	.fromResource(R.drawable.icon_gcoding);
			        //构建MarkerOption，用于在地图上添加Marker
			        OverlayOptions option = new MarkerOptions()
			            .position(markerPoint)
			            .icon(bitmap);
			        //在地图上添加Marker，并显示
			        mBaiduMap.addOverlay(option);
						}
					});
				// locationHandler runs on the main thread and writes the address, together with
				// the stored time and coordinates, into the text view.
				locationHandler.obtainMessage(0, adress).sendToTarget();
				}
			}else{
				// JSON that cannot be parsed is reported the same way as state 2002.
				failureHandler.sendEmptyMessage(0);
			}
				} catch (SoapFault e) {  
					e.printStackTrace();  
				} catch (IOException e) {  
					e.printStackTrace();  
				} catch (XmlPullParserException e) {  
					e.printStackTrace();  
				} 
			
			}
		};

	       /**
	        * Receives the geocoded address as msg.obj; the time and coordinates are read from the
	        * fields set by trackingRunnable.
	        */
	       Handler locationHandler = new Handler(){
	    	   public void handleMessage(Message msg){
	    		   showLocation((String) msg.obj, deviceTime,latitude,longitude);		  
	    		   }  
	    	  
	    	  };   
		/**
		 * First network step: calls GetLKlocation, passing the IMEI under the IMEIs parameter, and
		 * decides whether to fetch the position.
		 */
		Runnable onlineCheckRunnable=new Runnable(){
			public void run() {
				String METHOD_NAME = "GetLKlocation";
			   	String SOAP_ACTION = SERVICE_NAMESPACE + METHOD_NAME;	
				SoapObject rpc = new SoapObject(SERVICE_NAMESPACE, METHOD_NAME);
				rpc.addProperty("IMEIs", imei);  
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
				envelope.bodyOut = rpc;  
				envelope.dotNet = true;  
				HttpTransportSE httpTransporSE = new  HttpTransportSE(SERVICE_URL);  
				httpTransporSE.debug = true;  
				try {  
					httpTransporSE.call(SOAP_ACTION, envelope);  
				SoapObject obj = (SoapObject) envelope.bodyIn;  
				String string = obj.getProperty(0).toString();  
				
				String state=null;
				String msg=null;
				JSONObject json = null;
				try {
					json = new JSONObject(string);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(json!=null){
				try {
					state=(String) json.get("state");				
				} catch (JSONException e) {
				}
				if(state.equals("2002")){
					failureHandler.sendEmptyMessage(0);
				}else{
				try {
					msg=(String) json.get("msg");				
				} catch (JSONException e) {
				}
				
				// The device counts as offline only when msg exactly equals the IMEI followed by
				// the fixed disconnected text. Any other message starts trackingRunnable on a new
				// thread.
				if(msg.equals(imei+"设备与服务器已经断开连接")){
					 System.out.println(msg+"sdfsd");
					failureHandler.sendEmptyMessage(1);
				}else{
					System.out.println(msg+"112");
				new Thread(trackingRunnable).start();
				}
				}
				}else{
					// JSON that cannot be parsed is shown as a failure to obtain coordinates.
					failureHandler.sendEmptyMessage(0);
				}
				} catch (SoapFault e) {  
					e.printStackTrace();  
				} catch (IOException e) {  
					e.printStackTrace();  
				} catch (XmlPullParserException e) {  
					e.printStackTrace();  
				} 
				
			
			}
		};
		
	   
	/**
	 * Builds a three-line label: the address, then the device time, then latitude and longitude
	 * separated by a tab.
	 */
	private void showLocation(String adress,String time,String latitudeText,String longitudeText) {
		System.out.println("经纬度：：：：：："+latitudeText+"|||"+longitudeText);
	tv_adress.setText("地址："+adress+"\n"+"时间:"+time+"\n"+"纬度:"+latitudeText+"\t"+"经度:"+longitudeText);
	}
	/**
	 * Asks the platform Geocoder for at most one result and joins its first three address lines
	 * with no separator, skipping null lines; lines A, B and none give AB. Returns an empty string
	 * when nothing is found or the lookup throws IOException.
	 */
	private String reverse(double lat,double lng) {

		String address = "";
		Geocoder gc = new Geocoder(this, Locale.getDefault());
		try {
			List<Address> addresses = gc.getFromLocation(lat, lng, 1);
			StringBuilder sb = new StringBuilder();
			if (addresses.size() > 0) {
				Address address0 = addresses.get(0);
				String locality0 = address0.getAddressLine(0);
				String locality1 = address0.getAddressLine(1);
				String locality2 = address0.getAddressLine(2);
				
				if(locality0!=null)
					address += locality0;
				if(locality1!=null)
					address += locality1;
				if(locality2!=null)
					address += locality2;
				
			}
		} catch (IOException e) {
		}
		return address;
	}

	
        /**
         * Reached through startHandler message 1; the three toasts below are reached through
         * failureHandler 0 and 1 and startHandler 2.
         */
        public void showConnectFailed() {
		Toast toast = Toast.makeText(getApplicationContext(), "连接失败", Toast.LENGTH_SHORT);
		toast.show();
	}
        public void showLocateFailed() {
    		Toast toast = Toast.makeText(getApplicationContext(), "获取坐标失败", Toast.LENGTH_SHORT);
    		toast.show();
    }
        public void showDeviceOffline() {
    		Toast toast = Toast.makeText(getApplicationContext(), "设备不在线", Toast.LENGTH_SHORT);
    		toast.show();
    }
        public void showNoImei() {
    		Toast toast = Toast.makeText(getApplicationContext(), "无Imei号", Toast.LENGTH_SHORT);
    		toast.show();
    }

}
