/*
 * Listens for connectivity changes and, whenever an available network is active, starts a thread
 * that resolves a fixed host name, trying up to five times. On success, the address goes into
 * MainActivity's static udpIP and tcpIP fields and into private preferences under the key IP. The
 * network type and a disconnection are only printed.
 */
package com.example.teach.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.teach.MainActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectionChangeReceiver extends BroadcastReceiver
{     
	private Context ctx;
	
	private ConnectivityManager mConnectivityManager;    
    private NetworkInfo netInfo;    
    
    @Override    
    public void onReceive(Context context, Intent intent)    
    {     
    	// The context is kept in a field because the resolver thread needs it to open
    	// SharedPreferences after onReceive has returned.
    	ctx=context;
    	
        String action = intent.getAction();    
            
        // Only connectivity broadcasts are handled; any other action falls through with no effect.
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))    
        {     
            mConnectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );    
            netInfo = mConnectivityManager.getActiveNetworkInfo();  
            if (netInfo!= null && netInfo.isAvailable()) {    
                // The thread is started before the type check, so every connected network type
                // triggers a lookup, not only the three printed below.
                Thread analysisIPThread = new Thread(analysisIPRunnable);
                analysisIPThread.start();
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    System.out.println("WiFi网络");
                else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                    System.out.println("有线网络");
                else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    System.out.println("3g网络");
            }    
            else{
            	System.out.println("网络断开");
            }
                
        }   
    }
	public Runnable analysisIPRunnable = new Runnable() {
		@Override
		public void run() {//解析IP地址
			InetAddress address=null;
			int count=0;
			// The loop tries at most five times. Each failed lookup sleeps 2000 ms and increments
			// count, so after about ten seconds it gives up without touching the stored IP.
			do {
				try {
					address = InetAddress.getByName("www.app-server.example");
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				if (address !=null) {
					MainActivity.udpIP=address.getHostAddress();
					setIPSharedPreferences(MainActivity.udpIP);
					MainActivity.tcpIP=MainActivity.udpIP;
					return;
				}else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count++;
				}
			} while (count<5);
		}
	};
	private void setIPSharedPreferences(String IP) {
		SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
				"SharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("IP", IP);
		editor.commit();
	}
}
