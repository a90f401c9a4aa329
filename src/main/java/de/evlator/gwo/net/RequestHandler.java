/*
 * Runs three kinds of network request (sending a contact form, loading a results list for a result
 * type, loading an image gallery's URLs) on a worker thread and reports each outcome to a
 * listener. Each public method checks its input, packs it into a small data object and posts that
 * object to a handler on a dedicated HandlerThread. The matching handle method there does the
 * blocking HTTP call, fills the object's out-fields and posts the same object to a handler on the
 * main looper, which calls the listener. Because there is one worker thread, requests run one at a
 * time in the order they were posted. Input-check failures in requestResults and getFotoGallery
 * call the listener directly on the caller's thread instead of going through the main-looper
 * handler.
 */
package de.evlator.gwo.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Patterns;

import de.caltatec.gwo.R;
import de.evlator.gwo.app.ResultsFragment;
import de.evlator.gwo.model.Round;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.RequestImageGalleryTask;
import de.evlator.net.http.RequestResultsTask;
import de.evlator.net.http.SimpleStateTask;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance starts its own worker thread in the constructor, so sharing one instance keeps all
 * its requests on one queue.
 */
public class RequestHandler
{
	public static interface SendContactListener
	{
		void onSendContactSuccess();
		void onSendContactFailed(String msg);
	}

	/**
	 * Travels from sendContact to the worker and back to the main thread inside a Message; the
	 * in-fields are set before posting and outMessage is set only on failure. inName holds the
	 * last name and inCallName the first name, matching the JSON keys used later.
	 */
	private static class SendContactData
	{
		SendContactListener inListener;

		String inName;
		String inCallName;
		String inStreet;
		String inZip;
		String inCity;
		String inCompany;
		String inPhone;
		String inEMail;
		String inSubject;
		String inText;

		String outMessage;
	}

	public static interface RequestResultsListener
	{
		void onRequestResultsSuccess(ArrayList<Round> rounds);
		void onRequestResultsFailed(String msg);
	}

	/**
	 * The same object crosses threads twice: inType is read by the worker, and outRounds or
	 * outMessage is read by the main-thread callback.
	 */
	private static class RequestResultsData
	{
		RequestResultsListener inListener;

		ResultsFragment.ResultType inType;
		ArrayList<Round> outRounds;
		String outMessage;
	}

	public static interface RequestFotoGalleryListener
	{
		void onRequestFotoGallerySuccess(ArrayList<String> fotoUrls);
		void onRequestFotoGalleryFailed(String msg);
	}

	private static class RequestFotoGalleryData
	{
		RequestFotoGalleryListener inListener;

		String inGalleryId;
		ArrayList<String> outFotoUrls;
		String outMessage;
	}

	/**
	 * Values are matched against msg.what; codes that start a request are dispatched by
	 * BackgroundHandler, and the success and failed codes by ForegroundHandler.
	 */
	private static final int MSG_REQUEST_ROUTE = 1;
	private static final int MSG_REQUEST_ROUTE_SUCCESS = 2;
	private static final int MSG_REQUEST_ROUTE_FAILED = 3;
	private static final int MSG_REQUEST_LOCATION = 4;
	private static final int MSG_REQUEST_LOCATION_SUCCESS = 5;
	private static final int MSG_REQUEST_LOCATION_FAILED = 6;
	private static final int MSG_REQUEST_SEND_CONTACT = 7;
	private static final int MSG_REQUEST_SEND_CONTACT_SUCCESS = 8;
	private static final int MSG_REQUEST_SEND_CONTACT_FAILED = 9;
	private static final int MSG_REQUEST_RESULTS = 10;
	private static final int MSG_REQUEST_RESULTS_FAILED = 11;
	private static final int MSG_REQUEST_RESULTS_SUCCESS = 12;
	private static final int MSG_REQUEST_FOTO_GALLERY = 13;
	private static final int MSG_REQUEST_FOTO_GALLERY_FAILED = 14;
	private static final int MSG_REQUEST_FOTO_GALLERY_SUCCESS = 15;

	/**
	 * Bound to the main looper, so every case here ends in a listener callback on the main thread;
	 * any code not listed falls through the switch and is dropped.
	 */
	private static class ForegroundHandler extends Handler
	{
		private RequestHandler aRequestHandler;

		ForegroundHandler(Looper looper, RequestHandler requestHandler)
		{
			super(looper);
			aRequestHandler = requestHandler;
		}

        @Override
        public void handleMessage(Message msg)
        {
		    switch ( msg.what )
			{
			    case MSG_REQUEST_SEND_CONTACT_SUCCESS:
				    aRequestHandler.handleRequestSendContactSuccess(msg);
				    break;

			    case MSG_REQUEST_SEND_CONTACT_FAILED:
				    aRequestHandler.handleRequestSendContactFailed(msg);
				    break;

			    case MSG_REQUEST_RESULTS_FAILED:
				    aRequestHandler.handleRequestResultFailed(msg);
				    break;

			    case MSG_REQUEST_RESULTS_SUCCESS:
				    aRequestHandler.handleRequestResultSuccess(msg);
				    break;

			    case MSG_REQUEST_FOTO_GALLERY_FAILED:
				    aRequestHandler.handleRequestFotoGalleryFailed(msg);
				    break;

			    case MSG_REQUEST_FOTO_GALLERY_SUCCESS:
				    aRequestHandler.handleRequestFotoGallerySuccess(msg);
				    break;
	        }
        }
	}

	/**
	 * Bound to the worker thread's looper, so the blocking HTTP work in the handle methods never
	 * runs on the main thread.
	 */
	private static class BackgroundHandler extends Handler
	{
		private RequestHandler aRequestHandler;

		BackgroundHandler(Looper looper, RequestHandler requestHandler)
		{
			super(looper);
			aRequestHandler = requestHandler;
		}

        @Override
        public void handleMessage(Message msg)
        {
	        switch ( msg.what )
			{
			    case MSG_REQUEST_SEND_CONTACT:
				    aRequestHandler.handleRequestSendContact(msg);
				    break;

				case MSG_REQUEST_RESULTS:
					aRequestHandler.handleRequestResults(msg);
					break;

			    case MSG_REQUEST_FOTO_GALLERY:
				    aRequestHandler.handleRequestFotoGallery(msg);
				    break;
			}
        }
	}

	private final Context aContext;

	private Handler aBackgroundHandler;
	private Handler aForegroundHandler;

	public RequestHandler(Context ctx)
	{
		// The application context is kept rather than ctx itself, so queued background work does
		// not hold on to a shorter-lived context such as an activity.
		aContext = ctx.getApplicationContext();
		HandlerThread t = new HandlerThread("RequestHandler");
		t.start();
		// getLooper blocks until the new thread has prepared its looper and returns null only if
		// the thread is no longer alive.
		Looper looper = t.getLooper();
		if ( null == looper )
		{	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
			// for some reason handler thread does not work
			// no chance to go on with this handler
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////
			throw new RuntimeException("failed to create request handler");
		}
		aBackgroundHandler = new BackgroundHandler(looper, this);
		// Uses the caller's main looper so all posted results come back on the UI thread.
		aForegroundHandler = new ForegroundHandler(ctx.getMainLooper(), this);
	}


	public void sendContact(String firstName, String lastName,
	                        String street, String zip, String city,
	                        String company, String phone, String email,
	                        String subject, String text,
	                        SendContactListener listener)
	{
		Log.d(this, "sendContact(...)");
		SendContactData d = new SendContactData();
		d.inListener = listener;

		// Every field except company and phone is required, and email must also match Android's
		// EMAIL_ADDRESS pattern; for example, an empty subject posts the missing-data failure and
		// sends nothing.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		if ( (null == firstName) || firstName.isEmpty() ||
		     (null == lastName) || lastName.isEmpty() ||
		     (null == street) || street.isEmpty() ||
		     (null == zip) || zip.isEmpty() ||
		     (null == city) || city.isEmpty() ||
		     (null == email) || email.isEmpty() || !emailPattern.matcher(email).matches() ||
		     (null == subject) || subject.isEmpty() ||
		     (null == text) || text.isEmpty() )
		{
			// Even this immediate failure is posted through the foreground handler, so the
			// listener is still called later on the main thread; with no listener nothing is
			// posted at all.
			if ( null != listener )
			{
				d.outMessage = aContext.getString(R.string.textErrorMissingData);
				Message.obtain(aForegroundHandler, MSG_REQUEST_SEND_CONTACT_FAILED, d).sendToTarget();
			}
			return;
		}

		d.inName = lastName;
		d.inCallName = firstName;
		d.inStreet = street;
		d.inZip = zip;
		d.inCity = city;
		d.inEMail = email;
		d.inSubject = subject;
		d.inText = text;

		// Empty optional values stay null, and handleRequestSendContact then leaves those keys out
		// of the JSON.
		if ( (null != company) && !company.isEmpty() ) d.inCompany = company;
		if ( (null != phone) && !phone.isEmpty() ) d.inPhone = phone;

		Message.obtain(aBackgroundHandler, MSG_REQUEST_SEND_CONTACT, d).sendToTarget();
	}

	private void handleRequestSendContact(Message msg)
	{
		Log.d(this, "handleRequestSendContact(...)");
		SendContactData d = (SendContactData)msg.obj;

		// Every exit below, including the early returns for JSON errors and server failure,
		// reaches the finally block that pairs this acquire with HttpClient.release.
		DefaultHttpClient httpClient = HttpClient.acquire(aContext);

		try
		{
			SimpleStateTask stateTask = new SimpleStateTask();

			String uri = aContext.getString(R.string.url_index);
			uri += "?option=com_pitinterface&task=sendContactMail";
			// The whole form is serialized into one JSON string and sent as the value of the
			// single parameter "data".
			JSONObject dataObject = new JSONObject();
			try
			{
				dataObject.put("device", "Android");
				dataObject.put("firstname", d.inCallName);
				dataObject.put("lastname", d.inName);
				dataObject.put("street", d.inStreet);
				dataObject.put("zip", d.inZip);
				dataObject.put("city", d.inCity);
				dataObject.put("mail", d.inEMail);
				dataObject.put("subject", d.inSubject);
				dataObject.put("text", d.inText);
				if ( (null != d.inCompany) && !d.inCompany.isEmpty() )
				{
					dataObject.put("company", d.inCompany);
				}
				if ( (null != d.inPhone) && !d.inPhone.isEmpty() )
				{
					dataObject.put("phone", d.inPhone);
				}
			}
			catch ( JSONException x )
			{
				Log.e(this, "Error creating json data.");
				if ( null != d.inListener )
				{
					d.outMessage = aContext.getString(R.string.textErrorProcessingData);
					Message.obtain(aForegroundHandler, MSG_REQUEST_SEND_CONTACT_FAILED, d).sendToTarget();
				}
				return;
			}

			HttpClient.execute(aContext, uri, de.evlator.util.Helper.toMap("data", dataObject.toString()), stateTask, httpClient, false);

			// The failure text prefers the message stored on stateTask and falls back to the
			// generic unknown-error string.
			if ( stateTask.getState().isFailure() )
			{
				// failed
				if ( null != d.inListener )
				{
					d.outMessage = de.evlator.util.Helper.selectNotEmpty(stateTask.aMessage, aContext.getString(R.string.textErrorUnknown));
					Message.obtain(aForegroundHandler, MSG_REQUEST_SEND_CONTACT_FAILED, d).sendToTarget();
				}
				return;
			}

			// success
			Message.obtain(aForegroundHandler, MSG_REQUEST_SEND_CONTACT_SUCCESS, d).sendToTarget();
		}
		finally
		{
			HttpClient.release();
		}
	}

	private void handleRequestSendContactFailed(Message msg)
	{
		Log.d(this, "handleRequestSendContactFailed(...)");
		SendContactData d = (SendContactData)msg.obj;

		if ( null != d.inListener )
		{
			// Falls back to the unknown-error text if outMessage is empty, since the failure paths
			// all set it from string resources or stateTask.
			d.inListener.onSendContactFailed(de.evlator.util.Helper.selectNotEmpty(d.outMessage, aContext.getString(R.string.textErrorUnknown)));
		}
	}

	private void handleRequestSendContactSuccess(Message msg)
	{
		Log.d(this, "handleRequestSendContactSuccess(...)");
		SendContactData d = (SendContactData)msg.obj;

		if ( null != d.inListener )
		{
			d.inListener.onSendContactSuccess();
		}
	}

	public void requestResults(ResultsFragment.ResultType type, RequestResultsListener listener)
	{
		// Unlike sendContact, a missing type is reported synchronously on the caller's thread and
		// no message is queued.
		if ( null == type )
		{
			if ( null != listener )
			{
				listener.onRequestResultsFailed(aContext.getString(R.string.textErrorMissingData));
			}
			return;
		}

		RequestResultsData d = new RequestResultsData();
		d.inListener = listener;

		d.inType = type;

		Message.obtain(aBackgroundHandler, MSG_REQUEST_RESULTS, d).sendToTarget();
	}

	private void handleRequestResults(Message msg)
	{
		RequestResultsData d = (RequestResultsData)msg.obj;

		DefaultHttpClient httpClient = HttpClient.acquire(aContext);

		try
		{
			RequestResultsTask resultsTask = new RequestResultsTask();

			String url = aContext.getString(R.string.url_index);
			url += "?option=com_pitinterface&task=getResultData&datatype=";
			// The type's getParam value selects which result data the server returns.
			url += d.inType.getParam();

			HttpClient.execute(aContext, url, null, resultsTask, httpClient, false);

			// On failure the listener always receives the processing-data error text; any message
			// the task itself holds is not read here.
			if ( resultsTask.getState().isFailure() )
			{
				if ( null != d.inListener )
				{
					d.outMessage = de.evlator.util.Helper.selectNotEmpty(aContext.getString(R.string.textErrorProcessingData));
					Message.obtain(aForegroundHandler, MSG_REQUEST_RESULTS_FAILED, d).sendToTarget();
				}
				return;
			}

			// The listener receives this same list reference from the task object.
			d.outRounds = resultsTask.aRounds;

			Message.obtain(aForegroundHandler, MSG_REQUEST_RESULTS_SUCCESS, d).sendToTarget();
		}
		finally
		{
			HttpClient.release();
		}
	}

	private void handleRequestResultSuccess(Message msg)
	{
		Log.d(this, "handleRequestResultSuccess(...)");
		RequestResultsData d = (RequestResultsData)msg.obj;

		if ( null != d.inListener )
		{
			d.inListener.onRequestResultsSuccess(d.outRounds);
		}
	}

	private void handleRequestResultFailed(Message msg)
	{
		Log.d(this, "handleRequestResultFailed(...)");
		RequestResultsData d = (RequestResultsData)msg.obj;

		if ( null != d.inListener )
		{
			d.inListener.onRequestResultsFailed(de.evlator.util.Helper.selectNotEmpty(d.outMessage, aContext.getString(R.string.textErrorUnknown)));
		}
	}

	public void getFotoGallery(String galleryId, RequestFotoGalleryListener listener)
	{
		// A null or empty id is reported synchronously on the caller's thread with the
		// collecting-data error text, and no request is queued.
		if ( (null == galleryId) || galleryId.isEmpty() )
		{
			if ( null != listener )
			{
				listener.onRequestFotoGalleryFailed(aContext.getString(R.string.textErrorCollectingData));
			}
			return;
		}

		RequestFotoGalleryData d = new RequestFotoGalleryData();
		d.inListener = listener;

		d.inGalleryId = galleryId;

		Message.obtain(aBackgroundHandler, MSG_REQUEST_FOTO_GALLERY, d).sendToTarget();
	}

	private void handleRequestFotoGallery(Message msg)
	{
		RequestFotoGalleryData d = (RequestFotoGalleryData)msg.obj;

		DefaultHttpClient httpClient = HttpClient.acquire(aContext);

		try
		{
			RequestImageGalleryTask t = new RequestImageGalleryTask();

			String url = aContext.getString(R.string.url_index);
			url += "?option=com_pitinterface&task=getImageGallery&id=";
			// The id is appended to the query as given.
			url += d.inGalleryId;

			HttpClient.execute(aContext, url, null, t, httpClient, false);

			if ( t.getState().isFailure() )
			{
				if ( null != d.inListener )
				{
					d.outMessage = aContext.getString(R.string.textErrorProcessingData);
					Message.obtain(aForegroundHandler, MSG_REQUEST_FOTO_GALLERY_FAILED, d).sendToTarget();
				}
				return;
			}

			// The listener receives the task's URL list reference directly.
			d.outFotoUrls = t.aImageUrls;

			Message.obtain(aForegroundHandler, MSG_REQUEST_FOTO_GALLERY_SUCCESS, d).sendToTarget();
		}
		finally
		{
			HttpClient.release();
		}
	}

	private void handleRequestFotoGalleryFailed(Message msg)
	{
		RequestFotoGalleryData d = (RequestFotoGalleryData)msg.obj;

		if ( null != d.inListener )
		{
			// Passes outMessage and the unknown-error text as candidates to Helper.selectNotNull;
			// on the worker's failure path outMessage is always set before posting.
			d.inListener.onRequestFotoGalleryFailed(de.evlator.util.Helper.selectNotNull(new String[]{d.outMessage, aContext.getString(R.string.textErrorUnknown)}));
		}
	}

	private void handleRequestFotoGallerySuccess(Message msg)
	{
		RequestFotoGalleryData d = (RequestFotoGalleryData)msg.obj;

		if ( null != d.inListener )
		{
			d.inListener.onRequestFotoGallerySuccess(d.outFotoUrls);
		}
	}

}
