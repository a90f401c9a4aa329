/*
 * Builds the contact form from its layout, keeps a reference to each input field, and wires the
 * send button to a check that every required field is filled and the email address is well formed.
 * Only a complete form is passed to the application's RequestHandler, with the fragment as
 * listener. The handler then calls back with success, which shows a confirmation and empties the
 * form, or with failure, which shows an error and keeps the input.
 */
package de.evlator.gwo.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.caltatec.gwo.R;
import de.evlator.gwo.net.RequestHandler;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.regex.Pattern;

/**
 * This is the fragment that holds all data for the contact page.
 * 
 */
public class ContactFragment extends AbstractFragment implements RequestHandler.SendContactListener
{
	/**
	 * Input fields, looked up by initFormular once the layout is inflated; they are null before
	 * onCreateView has run.
	 */
	TextView									mName;
	TextView									mCallName;
	TextView									mStreet;
	TextView									mZip;
	TextView									mCity;
	TextView									mFirma;
	TextView									mPhone;
	TextView									mEmail;
	TextView									mSubject;
	TextView									mContext;

	Pattern										mEMailPattern;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// mRoot must be assigned before initFormular, which looks up every field inside it.
		mRoot = inflater.inflate(R.layout.fragment_contact, container, false);

		initFragmentView (savedInstanceState);

		mEMailPattern = Patterns.EMAIL_ADDRESS;

		View v = mRoot.findViewById(R.id.btn_send_contact);
		// If the layout has no send button, no listener is attached and the form can never be
		// sent.
		if (v != null)
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSendContactClick();
				}
			});

		// Must run before any click is handled, because onSendContactClick reads all ten field
		// references.
		initFormular();

		trackPageView("Contact", null);

		return mRoot;
	}
	
	@Override
	protected void initFragmentView(Bundle savedInstanceState)
	{
		super.initFragmentView(savedInstanceState);
	}

	@Override
	protected void onBottomBackClick(View v)
	{
		// The bottom back button behaves the same as the system back key.
		getActivity().onBackPressed();
	}

	private void initFormular()
	{
		mName = (TextView) mRoot.findViewById(R.id.contact_Name);
		mCallName = (TextView) mRoot.findViewById(R.id.contact_CallName);
		mStreet = (TextView) mRoot.findViewById(R.id.contact_street);
		mZip = (TextView) mRoot.findViewById(R.id.contact_zip);
		mCity = (TextView) mRoot.findViewById(R.id.contact_city);
		mFirma = (TextView) mRoot.findViewById(R.id.contact_firma);
		mPhone = (TextView) mRoot.findViewById(R.id.contact_phone);
		mEmail = (TextView) mRoot.findViewById(R.id.contact_email);
		mSubject = (TextView) mRoot.findViewById(R.id.contact_subject);
		mContext = (TextView) mRoot.findViewById(R.id.contact_content);

	}

	private void clearFormular()
	{
		try
		{
			mName.setText("");
			mCallName.setText("");
			mStreet.setText("");
			mZip.setText("");
			mCity.setText("");
			mFirma.setText("");
			mPhone.setText("");
			mEmail.setText("");
			mSubject.setText("");
			mContext.setText("");
		}
		catch (Resources.NotFoundException ex)
		{
			ex.getMessage();
		}
	}

	private void onSendContactClick()
	{
		try
		{
			// Values are trimmed, so a field holding only spaces counts as empty in the check
			// below.
			String name = mName.getText().toString().trim();
			String cname = mCallName.getText().toString().trim();
			String street = mStreet.getText().toString().trim();
			String zip = mZip.getText().toString().trim();
			String city = mCity.getText().toString().trim();
			String firm = mFirma.getText().toString().trim();
			String phone = mPhone.getText().toString().trim();
			String mail = mEmail.getText().toString().trim();
			String subj = mSubject.getText().toString().trim();
			String context = mContext.getText().toString().trim();

			// Firm and phone are optional; every other field must be non-empty and the email must
			// match the pattern, otherwise a short message is shown for 2500 ms.
			if ((name != null) && (!name.isEmpty()) && (cname != null) && (!cname.isEmpty()) && (street != null) && (!street.isEmpty()) && (zip != null) && (!zip.isEmpty())
					&& (city != null) && (!city.isEmpty()) && (mail != null) && (!mail.isEmpty()) && (mEMailPattern.matcher(mail).matches())
					&& (subj != null) && (!subj.isEmpty()) && (context != null) && (!context.isEmpty()))
			{
				// The call name goes first and the name second; keep this argument order in step
				// with sendContact. Passing this makes the fragment receive the result callbacks.
				Application.getRequestHandler(getActivity())
						.sendContact(cname, name, street, zip, city, firm, phone, mail, subj, context, this);
			}
			else
			{
				((MainActivity) getActivity())
						.setShortMessage(2500L, getActivity().getResources().getString(R.string.textFragmentContactError));
			}
		}
		catch (Resources.NotFoundException ex)
		{
			// Only resource lookup failures are caught here; they are logged and reported to the
			// user with a generic message.
			Log.e(this, "Error checking contact formular -> " + ex.getMessage());
			((MainActivity) getActivity()).setShortMessage(2500L, getActivity().getResources().getString(R.string.textErrorCollectingData));
		}
	}

	// =================================================================
	// callbacks of sending contact

	@Override
	public void onSendContactSuccess()
	{
		// On success, the confirmation is shown first and then the form is emptied; on failure,
		// the input stays so it can be sent again.
		Log.d(this, "onSendContactSuccess(...)");
		((MainActivity) getActivity()).setShortMessage(2500L, getActivity().getResources().getString(R.string.textFragmentContactSendSuccess));
		clearFormular();
	}

	@Override
	public void onSendContactFailed(String errorMsg)
	{
		// errorMsg is passed through Helper.selectNotEmpty, with the unknown-error text as the
		// alternative.
		Log.d(this, "onSendContactFailed(...)");
		((MainActivity) getActivity()).setShortMessage(2500L,
				Helper.selectNotEmpty(errorMsg, getActivity().getResources().getString(R.string.textErrorUnknown)));
	}

}
