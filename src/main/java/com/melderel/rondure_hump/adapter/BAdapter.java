/*
 * Supplies list rows for Bluetooth devices, each showing a device's name and hardware address.
 * getView inflates bt_device_item only when no recycled row is passed in. It stores that row's two
 * TextViews in a DeviceItem set as the row's tag, and later calls read them back from the tag
 * instead of searching the layout again. The adapter reads the caller's ArrayList directly, so
 * rows follow that list once the adapter is told its data changed.
 */
package com.melderel.rondure_hump.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melderel.rondure_hump.R;

import java.util.ArrayList;

public final class BAdapter extends BaseAdapter {

	ArrayList<BluetoothDevice> arraySource;
	private Context context;
	private LayoutInflater factory;

	/**
	 * Holder kept as the row view's tag, so a recycled row skips findViewById.
	 */
	private class DeviceItem {
		TextView deviceName;
		TextView deviceAddress;
	}

	public BAdapter(Context context, ArrayList<BluetoothDevice> arraySource) {
		this.context = context;
		this.arraySource = arraySource;
		this.factory = LayoutInflater.from(this.context);
	}

	public int getCount() {
		return arraySource.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		DeviceItem item;
		if (convertView == null) {
			convertView = factory.inflate(R.layout.bt_device_item, null);
			item = new DeviceItem();

			item.deviceName = (TextView) convertView
					.findViewById(R.id.mp_text_devicename);
			item.deviceAddress = (TextView) convertView
					.findViewById(R.id.mp_text_deviceaddress);
			convertView.setTag(item);
		} else {
			item = (DeviceItem) convertView.getTag();
		}

		BluetoothDevice device = arraySource.get(index);
		String deviceName = device.getName();
		// A null or empty device name shows the bt_unnamed_device string instead of a blank line.
		if ((deviceName == null) || (deviceName.equals(""))) {
			item.deviceName.setText(R.string.bt_unnamed_device);
		} else {
			item.deviceName.setText(deviceName);
		}
		item.deviceAddress.setText(device.getAddress());
		return convertView;
	}
}
