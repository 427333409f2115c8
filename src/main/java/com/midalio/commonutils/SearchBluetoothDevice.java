/*
 * Finds Bluetooth devices whose name equals a target and hands each new address to a listener.
 * searchDevice registers one receiver for device-found and adapter-state broadcasts, turns the
 * adapter on if needed, starts discovery and queues matching paired devices. The receiver queues
 * matching devices as they are found, and queues paired ones again once the adapter is on. A
 * background thread drains the queue once per second through connectDevice, which handles each
 * address once. stopSearch, valid only after searchDevice, unregisters the receiver and clears
 * running; the thread then closes the sockets list and clears the addresses.
 */
package com.midalio.commonutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchBluetoothDevice{
	private String targetName = "HC-05";
	private Context context;
	private BluetoothAdapter adapter;	
	private BluetoothDevice connectedDevice;
	private DeviceFoundReceiver foundReceiver;
	
	/**
	 * getDeviceSocket and getDeviceAddress return these same collections, which the worker clears
	 * when it ends.
	 */
	private ArrayList<BluetoothSocket> sockets = new ArrayList<>();
	private HashSet<String> addresses = new HashSet<>();
	private volatile boolean running = false;
	// Filled on the main thread and drained by the worker, so it must be thread-safe.
	private CopyOnWriteArrayList<BluetoothDevice> pendingDevices = new CopyOnWriteArrayList<>();
	/**
	 * Runs until stopSearch clears running; a device queued during the one-second sleep waits for
	 * the next pass.
	 */
	private Runnable connectThread = new Runnable() {
		@Override
		public void run() {
			String tag = "ConnectDeviceThread";
			Log.d(tag, "Thread Started.");
			while(running){
				while(!pendingDevices.isEmpty()){
					// get(0) with remove takes the oldest entry; a device queued twice is handled
					// twice, and connectDevice ignores the repeat by address.
					BluetoothDevice device = pendingDevices.get(0);
					pendingDevices.remove(device);
					connectDevice(device);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// close all socket when thread terminated.
			for(BluetoothSocket socket:sockets){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			sockets.clear();
			addresses.clear();
			Log.d(tag, "Thread Ended.");
		}			
	};
	
	private OnNewDeviceListener newDeviceListener = null;
	public interface OnNewDeviceListener{
		public void onNewDeviceConnected(String address, BluetoothDevice device);
	}
	
	public void setOnNewDeviceListener(OnNewDeviceListener listener){
		newDeviceListener = listener;
	}

	public boolean isDeviceConnected(){
		if(connectedDevice != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the PIN, opens an RFCOMM socket to the standard Serial Port Profile UUID, and blocks in
	 * connect. The socket is closed on failure. Any IOException, including the ConnectException
	 * for a socket reporting not connected, reaches the caller unchecked through rethrow.
	 */
	static public BluetoothSocket getSocketFromDevice(BluetoothDevice device){
		try{
			device.setPin("1234".getBytes());
			BluetoothSocket s = device.createRfcommSocketToServiceRecord
					(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			
			// After s.connect() is called, it can be hang up.
			// we may select it to use new Thread.
			try{
				s.connect();
			}catch(IOException e){
				s.close();
				throw e;
			}
			if(s.isConnected()){
				return s;
			}
			
			s.close();
			throw new ConnectException("Fail to connect with socket.");
			
		}catch(IOException e){
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes this cast unchecked, so the checked exception is thrown as is while T is
		// inferred as an unchecked type at the call site; the return type only lets callers write
		// throw rethrow(e).
		throw (T) thrown;
	}
	
	// remain for other works.
	public ArrayList<BluetoothSocket> getDeviceSocket(){
		return sockets;
	}
	
	public HashSet<String> getDeviceAddress(){
		return addresses;
	}

	/**
	 * Only the first call for an address notifies the listener and sets connectedDevice; repeats
	 * do neither, and every call returns true.
	 */
	private boolean connectDevice(BluetoothDevice device){
		String tag = "connectDevice";
		Log.i(tag, "Device found.");
		String ma = device.getAddress();	
		boolean isDup = false;

		for(String prev_ma : addresses){
			if(prev_ma.equals(ma)){
				isDup = true;
				break;
			}
		}
		if(isDup){
			return true;
		}
		else{
			addresses.add(ma);
		}
		
		Log.i(tag, "Device connected.");
		// The listener runs on the worker thread, not the thread that called searchDevice.
		if(null != newDeviceListener){
			newDeviceListener.onNewDeviceConnected(ma,device);
		}
		connectedDevice = device;
		return true;
	}

	
	private class DeviceFoundReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String tag = "onReceive";
			String action = intent.getAction();
			
			if(BluetoothDevice.ACTION_FOUND.equals(action)){
				// Get BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra
						(BluetoothDevice.EXTRA_DEVICE);
				Log.i(tag, "Called ACTION_FOUND");
				if(isTargetDevice(device)){
					pendingDevices.add(device);
				}
			}
			// enable() is asynchronous: discovery and the paired devices wait for the adapter to be on.
			else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && intent.getIntExtra
					(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON){
				adapter.startDiscovery();
				// Paired devices can be queued both here and in searchDevice; connectDevice drops
				// the repeats by address.
				for(BluetoothDevice pairedDevice : adapter.getBondedDevices()){
					if(isTargetDevice(pairedDevice)){
						pendingDevices.add(pairedDevice);
					}
				}
			}
		}
	};

    /**
     * A device reporting no name matches only when the target name is empty.
     */
    private boolean isTargetDevice(BluetoothDevice device){
        if(device.getName() == null){
            return (targetName.isEmpty());
        }
        return device.getName().equals(targetName);
    }

	public void searchDevice(Context context, String target){
		// A second call while the worker runs does nothing, so the first target and context stay
		// in use.
		if(running){
			return;
		}
		
		this.context = context;
		targetName = target;
		foundReceiver = new DeviceFoundReceiver();
		
		// register receiver of BluetoothDevice
        IntentFilter ifFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(foundReceiver, ifFound);
        // register receiver of Bluetooth STATE
        
        IntentFilter ifState = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same receiver also gets state changes, and starts discovery once the adapter is on.
        this.context.registerReceiver(foundReceiver, ifState);
        
		adapter = BluetoothAdapter.getDefaultAdapter();

		// While the adapter is still turning on, the discovery and paired lookup below may find
		// nothing; the receiver repeats both on STATE_ON.
		if(!adapter.isEnabled()){
			adapter.enable();
		}
		
		// newly discover device.
		adapter.startDiscovery();
		
		// append already paired device to connecting pool
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		for(BluetoothDevice pairedDevice : pairedDevices){
			// List former connected devices.
			if(isTargetDevice(pairedDevice)){
				pendingDevices.add(pairedDevice);
			}
		}

		if(!running){
			running = true;
	    	(new Thread(connectThread)).start();
		}
	}
	
	/**
	 * Needs a prior searchDevice, since context, foundReceiver and adapter are set there; the
	 * worker sees the cleared flag after its current sleep.
	 */
	public void stopSearch(){
		context.unregisterReceiver(foundReceiver);
		adapter.cancelDiscovery();
		if(running){
			running = false;
		}
	}
	
}
