/*
 * Renders each printer device as a list row with its name and a details line. Rows are recycled
 * through a view holder stored in the view's tag. A connected device's name is passed through a
 * format string from resources. The details line shows the IP address for network printers and is
 * blank for other connection types.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrinix.checkins.R;
import com.elrinix.checkins.labelprinting.network.NetworkPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.network.NetworkPCOLabelPrinterConnectionManager;

import java.util.List;

public class PrinterSetupListAdapter extends ArrayAdapter<PrinterConnectionDevice> {

    private LayoutInflater inflater;
    /**
     * Format string read from resources once in the constructor; getView passes the device name to
     * it as the format argument.
     */
    private String deviceConnectedIndicatorText;

    public PrinterSetupListAdapter(final Context context, int textViewResourceId, List<PrinterConnectionDevice> devices) {
        super(context, textViewResourceId, devices);
        this.inflater = LayoutInflater.from(context);
        this.deviceConnectedIndicatorText = context.getString(R.string.device_connected_indicator_text);
    }

    /**
     * Caches the two text views of a row so a recycled row skips findViewById.
     */
    static class PrinterConnectionDeviceViewHolder {
        TextView name;
        TextView details;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrinterConnectionDeviceViewHolder holder;
        // A fresh row is inflated and tagged with a new holder; a recycled row reuses the holder
        // from its tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.printer_setup_list_item, parent, false);

            holder = new PrinterConnectionDeviceViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.details = convertView.findViewById(R.id.details);
            convertView.setTag(holder);
        } else {
            holder = (PrinterConnectionDeviceViewHolder) convertView.getTag();
        }
        PrinterConnectionDevice device = getItem(position);
        // For a null item, nothing is set, so a recycled row keeps its earlier text.
        if (device != null) {
            if(device.connected) {
                holder.name.setText(String.format(deviceConnectedIndicatorText, device.name));
            } else {
                holder.name.setText(device.name);
            }
            if(device.type != null) {
                switch (device.type) {
                    // For network connections, the IP address stored under NETWORK_IP_ADDRESS_KEY
                    // in connectionIdInfoMap becomes the details text.
                    case NetworkPCOLabelPrinterConnectionManager.CONNECTION_TYPE:
                        holder.details.setText(device.connectionIdInfoMap.get(NetworkPCOLabelPrinter.NETWORK_IP_ADDRESS_KEY));
                        break;
                    default:
                        holder.details.setText("");
                        break;
                }
            } else {
                // A recycled row must not keep the details of the device it showed before.
                holder.details.setText("");
            }
        }

        return convertView;
    }
}
