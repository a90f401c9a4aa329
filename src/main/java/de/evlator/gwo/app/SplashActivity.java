/*
 * Shows a splash layout for a fixed delay, then replaces itself with MainActivity without a
 * transition animation. If the application reports a system language change, it first clears that
 * flag and relaunches itself with the same intent instead of showing the splash. When no network
 * is detected it shows an error dialog once per application flag. That dialog and the one from
 * alert() share the single aErrorDialog slot, so at most one is open at a time, and onStop
 * dismisses whichever is showing.
 */
package de.evlator.gwo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.caltatec.gwo.R;
import de.evlator.gwo.net.NetworkManager;

public class SplashActivity extends Activity
{
		/**
		 * Delay before MainActivity is started; 1500 ms is 1.5 seconds.
		 */
		final static int SPLASH_DELAY_MILLIS = 1500;

		/**
		 * Currently shown dialog or null; both dialog methods do nothing while it is set, and each
		 * dismiss listener clears it.
		 */
		AlertDialog aErrorDialog = null;


		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);

				// Restart the activity once the system language has changed
				if (Application.getApplication(this).hasSystemLanguageChanged())
				{
						restartActivity();
				}
				else
				{
						setContentView(R.layout.activity_splash);

						Application.getApplication(this).setActivity(this);

						if (!NetworkManager.isNetworkUp(this))
						{
								onNetworkDown();
						}

						// The Handler is created on the main thread in onCreate, so run() executes
						// on the UI thread once the delay has passed.
						Handler h = new Handler();
						h.postDelayed(new Runnable()
						{
								public void run()
								{
										Intent i = new Intent(SplashActivity.this, MainActivity.class);

										startActivity(i);
										// Zero animation ids replace the default activity
										// transition, so the switch from the splash is instant.
										overridePendingTransition(0, 0);
										// Finishing removes the splash from the back stack, so
										// pressing back in MainActivity does not return here.
										finish();
								}
						}, SPLASH_DELAY_MILLIS);
				}
		}


		public void onNetworkDown()
		{
				// Shown at most once per application flag: getNetworkDownIsKnown becomes true
				// right after show(), so later calls skip even after the dialog is dismissed.
				if ((aErrorDialog == null) && (!Application.getApplication(this).getNetworkDownIsKnown()))
				{
						final Activity a = this;

						aErrorDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.textOnNetworkDownErrorTitle)).setMessage(getString(R.string.textOnNetworkDownErrorContent)).setPositiveButton("OK", null).create();
						aErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
								public void onDismiss(DialogInterface dialog)
								{
										aErrorDialog = null;
								}
						});
						aErrorDialog.show();

						Application.getApplication(a).setNetworkDownIsKnown(true);
				}
		}


		public void alert(final String title, final String message)
		{
				if (aErrorDialog == null)
				{
						final Activity a = this;

						aErrorDialog = new AlertDialog.Builder(a).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setNeutralButton("OK", null).create();
						aErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
								public void onDismiss(DialogInterface dialog)
								{
										aErrorDialog = null;
								}
						});
						aErrorDialog.show();
				}
		}


		@Override
		protected void onStop()
		{
				// The field is cleared here as well, so the next onNetworkDown or alert call can
				// build a new dialog.
				if (aErrorDialog != null)
				{
						aErrorDialog.dismiss();
						aErrorDialog = null;
				}

				super.onStop();
		}


		public void restartActivity()
		{
				// The flag is cleared before relaunching, so the new instance's onCreate takes the
				// splash branch instead of restarting again.
				Application.getApplication(this).setSystemLanguageHasChanged(false);
				Intent intent = getIntent();
				finish();
				startActivity(intent);
		}

}
