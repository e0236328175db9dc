/*
 * Login screen built in code: a logo, username and password fields with New and Forgot? buttons, a
 * login button, and license text from a raw resource, all placed in a RelativeLayout by view ids.
 * login stores the credentials in default shared preferences, starts a Database update and
 * broadcasts LOGGING_IN. The receiver registered in onResume catches that broadcast and finishes
 * this screen. Forgot? posts the username and device id to a password reminder service and turns
 * the numeric reply into a dialog. Pressing back asks for confirmation before leaving without a
 * login.
 */
package com.pelvora.PathCare.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Installation;
import com.pelvora.PathCare.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LoginPopup extends Activity {
	
	/**
	 * Live only between onResume and onPause; a new one is made on every resume.
	 */
	BroadcastReceiver lbc;
	
	EditText username = null;
	EditText password = null;
	Button forgotBtn = null;
	/**
	 * Null until Forgot? is first pressed; kept so onDestroy can cancel a request still pending.
	 */
	AsyncHttpClient client = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Login");
		
		ScrollView sv = new ScrollView(this);
		RelativeLayout layout = new RelativeLayout(this);
		sv.addView(layout);
		setContentView(sv);
		
		ImageView imgView = new ImageView(this);
		// RelativeLayout rules refer to sibling views by these ids, so each id must stay distinct
		// within this layout.
		imgView.setId(1);
		imgView.setImageResource(R.drawable.pathcarelogo);
		imgView.setScaleType(ScaleType.CENTER_INSIDE);
		// The height of 90 is in pixels, as plain LayoutParams values are.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 90);
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		lp.addRule(RelativeLayout.ALIGN_TOP);
		imgView.setLayoutParams(lp);
		layout.addView(imgView);
		
		TextView textLabel = new TextView(this);
		textLabel.setId(2);
		textLabel.setText("Username");
		textLabel.setPadding(10, 10, 0, 0);
		textLabel.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, imgView.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel.setLayoutParams(lp);
		layout.addView(textLabel);
		
		Button newBtn = new Button(this);
		newBtn.setId(9);
		newBtn.setText("New");
		newBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				newBtnPressed();
			}
		});
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, textLabel.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		newBtn.setLayoutParams(lp);
		layout.addView(newBtn);
		
		username = new EditText(this);
		username.setId(3);
		username.setMaxLines(1);
		username.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, textLabel.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		// Keeps the username field to the left of the New button, so both share the row below the
		// label.
		lp.addRule(RelativeLayout.LEFT_OF, newBtn.getId());
		username.setLayoutParams(lp);
		layout.addView(username);
		// On a verified device with a saved username, the field is filled in and locked, so only
		// that user can log in here.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("verified", false)) {
			if (PreferenceManager.getDefaultSharedPreferences(this).getString("username", "").length() > 0) {
				username.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("username", ""));
				username.setEnabled(false);
			}
		}
		
		TextView textLabel2 = new TextView(this);
		textLabel2.setId(4);
		textLabel2.setText("Password");
		textLabel2.setPadding(10, 2, 0, 0);
		textLabel2.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, username.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel2.setLayoutParams(lp);
		layout.addView(textLabel2);
		
		forgotBtn = new Button(this);
		forgotBtn.setId(8);
		forgotBtn.setText("Forgot?");
		forgotBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				forgotBtnPressed();
			}
		});
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, textLabel2.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		forgotBtn.setLayoutParams(lp);
		layout.addView(forgotBtn);
		
		password = new EditText(this);
		password.setId(5);
		password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password.setMaxLines(1);
		password.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME_NULL is what the Enter key reports, so pressing Enter in the password field
				// logs in.
				if (actionId == EditorInfo.IME_NULL) {
					login();
					handled = true;
				}
				return handled;
			}
		});
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, textLabel2.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		lp.addRule(RelativeLayout.LEFT_OF, forgotBtn.getId());
		password.setLayoutParams(lp);
		layout.addView(password);
		
		Button btn = new Button(this);
		btn.setId(7);
		btn.setText("Accept & Login");
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, password.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		lp.setMargins(0, 10, 0, 0);
		btn.setLayoutParams(lp);
		layout.addView(btn);
		
		TextView license = new TextView(this);
		license.setId(6);
		license.setText(loadText(R.raw.license));
		license.setPadding(10, 10, 10, 10);
		license.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		license.setGravity(Gravity.CENTER);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, btn.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		license.setLayoutParams(lp);
		layout.addView(license);
	}
	
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	void newBtnPressed() {
		Intent intent = new Intent("com.pelvora.PathCare.ASK_NEW_USER");
		startActivity(intent);
	}
	
	void forgotBtnPressed() {
		// The reminder request is keyed on the username, so it is asked for before anything is
		// sent.
		if (username.getText().toString().length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Username Required");
			builder.setMessage("Please enter your username first.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
		} else {
			// Shows that a request is pending; both forgotSuccess and forgotFailed put the label
			// back.
			forgotBtn.setText("Sending...");
			client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("mpnumber", username.getText().toString());
			params.put("deviceid", Installation.id(this));
			params.put("submit", "Submit");
			
			// The response handler's callbacks arrive on the main thread, so they can update the
			// button and show dialogs directly.
			client.post(this, "https://secure.labportal.example/iPad/password_reminder/ippw.php", params, new AsyncHttpResponseHandler() {
				public void onSuccess(String response) {
					forgotSuccess(response);
				}
				
				public void onFailure(Throwable e, String response) {
					forgotFailed();
				}
			});
		}
	}
	
	public void forgotFailed() {
		forgotBtn.setText("Forgot?");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Server Unavailable");
		builder.setMessage("Unable to access the server to get password information.");
		builder.setPositiveButton("Dismiss", null);
		builder.show();
	}
	
	public void forgotSuccess(String response) {
		forgotBtn.setText("Forgot?");
		// Logs the raw reply at error level under the tag "E".
		Log.e("E", response);
		int answer;
		try {
			// Trimmed first, so a reply such as "1\n" parses as 1.
			answer = Integer.parseInt(response.trim());
		} catch (NumberFormatException e) {
			// Not one of the server's answers, e.g. an error page
			forgotFailed();
			return;
		}
		// Reply meanings as shown to the user: 0 is an unknown username, 1 is email, 2 is SMS, and
		// 3 is both; any other integer shows no dialog.
		if (answer == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Invalid Username");
			builder.setMessage("The username you entered wasn't found in the database!");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
		} else if (answer == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Password Sent");
			builder.setMessage("Your password has been sent to your email address.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
		} else if (answer == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Password Sent");
			builder.setMessage("Your password has been sent to your phone via SMS.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
		} else if (answer == 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Password Sent");
			builder.setMessage("Your password has been sent to your email address and your phone via SMS.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Yes closes the screen; No only dismisses the dialog and stays on the login screen.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            finish();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Login Required");
		builder.setMessage("If you don't log in no data will be displayed! Are you sure you want to go back?");
		builder.setPositiveButton("Yes", dialogClickListener);
		builder.setNegativeButton("No", dialogClickListener).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted each time the login screen comes to the
        // front.
        notificationManager.cancelAll();
		lbc = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// login on this screen sends this same broadcast, so a successful submit finishes
				// the screen through this path.
				if (intent.getAction().equals("com.pelvora.PathCare.LOGGING_IN"))
					finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvora.PathCare.LOGGING_IN");
		registerReceiver(lbc, intentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// lbc is not cleared here; the next onResume replaces it.
		unregisterReceiver(lbc);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A reminder still pending must not answer into this closed screen
		if (client != null)
			client.cancelRequests(this, true);
	}
	
	void login() {
		if (username.getText().length() != 0 && password.getText().length() != 0) {
			PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
			e.putString("username", username.getText().toString());
			e.putString("password", password.getText().toString());
			// Writes back the stored verified flag unchanged, so logging in here never marks the
			// user as verified.
			e.putBoolean("verified", PreferenceManager.getDefaultSharedPreferences(this).getBoolean("verified", false));
			e.commit();
			
			// commit is synchronous, so the new credentials are stored before the update starts
			// and before the broadcast goes out.
			Database.sharedDatabase(this).update();
			Intent intent = new Intent();
			intent.setAction("com.pelvora.PathCare.LOGGING_IN");
			sendBroadcast(intent);
		} else {
			Toast toast = Toast.makeText(this, "Please enter a username and password!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Reads the resource line by line and joins the lines with "\n", so every line, including the
	 * last, ends in "\n". Bytes are encoded and decoded with the platform default charset. On an
	 * IOException it returns an empty string.
	 */
	public String loadText(int resourceId) {
		InputStream is = getResources().openRawResource(resourceId);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String str = "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				bos.write(line.getBytes());
				bos.write("\n".getBytes());
			}
			is.close();
			br.close();
			str = bos.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}
}
