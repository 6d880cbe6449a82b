/*
 * Builds the about dialog's view: it shows the installed app's version name and a device label
 * made from the build's manufacturer and model, writes a set of build properties to the log each
 * time the view is created, and removes the dialog's title bar.
 */
package co.dravilor.app.ui;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import co.dravilor.app.R;

public class AboutFragment extends DialogFragment {
	
	@Override
	@SuppressLint("DefaultLocale")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		
		TextView txtVersion = (TextView)v.findViewById(R.id.version_text);
		try{
			// Looks up this app's own package with no extra flags; only versionName is read, and a
			// failed lookup leaves the version text empty.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			txtVersion.setText(pInfo.versionName);
		}catch(PackageManager.NameNotFoundException e){
			txtVersion.setText("");
			e.printStackTrace();
		}
		
		TextView txtDevice = (TextView)v.findViewById(R.id.device_text);
		txtDevice.setText(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
		// Avoids repeating the maker: for manufacturer "maker" and model "Maker 5" the model is
		// longer and its first five characters match ignoring case, so "Maker 5" replaces "MAKER
		// Maker 5".
		if(Build.MODEL.length() > Build.MANUFACTURER.length()){
			if(Build.MODEL.substring(0, Build.MANUFACTURER.length()).toUpperCase().equals(Build.MANUFACTURER.toUpperCase())){
				txtDevice.setText(Build.MODEL);
			}
		}
		
		Log.e("BUILD", "BOARD " + Build.BOARD);
		Log.e("BUILD", "BOOTLOADER " + Build.BOOTLOADER);
		Log.e("BUILD", "BRAND " + Build.BRAND);
		Log.e("BUILD", "DEVICE " + Build.DEVICE);
		Log.e("BUILD", "DISPLAY " + Build.DISPLAY);
		Log.e("BUILD", "FINGERPRINT " + Build.FINGERPRINT);
		Log.e("BUILD", "HARDWARE " + Build.HARDWARE);
		Log.e("BUILD", "HOST " + Build.HOST);
		Log.e("BUILD", "ID " + Build.ID);
		Log.e("BUILD", "PRODUCT " + Build.PRODUCT);
		Log.e("BUILD", "SERIAL " + Build.SERIAL);
		Log.e("BUILD", "TAGS " + Build.TAGS);
		Log.e("BUILD", "USER " + Build.USER);
		Log.e("BUILD", "VERSION.CODENAME " + Build.VERSION.CODENAME);
		Log.e("BUILD", "VERSION.RELEASE " + Build.VERSION.RELEASE);

		// Works here because a window feature must be requested before content is set, and the
		// dialog's content is attached only after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return v;
	}
}
