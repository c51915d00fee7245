package ps.intro.wizardiptv;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The app's preferences, the device's MAC and the message dialog.
 */
public class AppPrefs {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("wizard_iptv_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The hardware address of the first network interface that has one (eth0 and wlan0 come
     * first), as AA:BB:CC:DD:EE:FF, or empty when no interface has one.
     */
    public static String getMacAddress() {
        try {
            NetworkInterface found = null;
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length != 6 || nif.isLoopback()) continue;
                if (found == null || nif.getName().equals("eth0") || nif.getName().equals("wlan0")) found = nif;
            }
            if (found == null) return "";
            StringBuilder text = new StringBuilder();
            for (byte b : found.getHardwareAddress()) {
                if (text.length() > 0) text.append(':');
                text.append(String.format("%02X", b));
            }
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.txt_ok, null)
                .show();
    }
}
