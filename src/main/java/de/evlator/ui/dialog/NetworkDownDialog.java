/*
 * Builder.create inflates popup_networkdown into a dialog styled with App_Dialog and wires its yes
 * and no buttons to the builder's listeners. Without a negative listener, the no button cancels
 * the dialog and finishes the activity from Application. Taps outside the dialog do not close it.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.caltatec.gwo.R;
import de.evlator.gwo.app.Application;

public class NetworkDownDialog extends Dialog {

	public NetworkDownDialog(Context context) {
		super(context);
	}

	public NetworkDownDialog(Context context, int theme) {
		super(context, theme);
	}


	/**
	 * The click handlers read these fields at click time, not when create runs. A setter called
	 * after create therefore still changes the buttons of dialogs already built.
	 */
	public static class Builder {
		private Context context;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}	


		public NetworkDownDialog create() {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final NetworkDownDialog dialog = new NetworkDownDialog(context,R.style.App_Dialog);
			// Inflated without a parent, so addContentView supplies the full width and wrapped
			// height.
			View layout = inflater.inflate(R.layout.popup_networkdown, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			Button positiveButton = (Button)layout.findViewById(R.id.popupdialog_button_yes);
			positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});

			// The default is stored in the builder field, so it also applies to every later create
			// call on this builder.
			if (negativeButtonClickListener == null) {
				negativeButtonClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Application application = Application.getApplication(context);
						// Cancels the dialog first, then finishes the activity held by
						// Application.
						dialog.cancel();
						application.getActivity().finish();
					}
				};
			}

			Button negativeButton = (Button)layout.findViewById(R.id.popupdialog_button_no);
			negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});

			// Only outside taps are blocked. The back key still cancels, because Dialog is
			// cancelable by default.
			dialog.setCanceledOnTouchOutside(false);	 	
			return dialog;
		}

	}	

}
