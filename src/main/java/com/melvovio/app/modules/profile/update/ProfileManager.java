/*
 * Mirrors a registrant's profile edits into the local "registrant" table and the server, and
 * switches push notifications for the current event on or off. updateProfile starts an
 * UpdateThread that first writes the fields locally and then posts them as a UTF-8 multipart form
 * to "profile/update". The thread reports the outcome by posting one of four runnables to the
 * activity's UI thread. enablePush and disablePush first store the per-event flag in PushSettings,
 * then post the "pushtoken" row id to push/enable or push/disable only when that row has an id;
 * disablePush can also drop the device's PubNub push registrations. updateMetavalues posts a JSON
 * array of meta values on its own thread and reports nothing back.
 */
package com.melvovio.app.modules.profile.update;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.pubnub.api.PubNub;
import com.pubnub.api.enums.PNPushType;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlBuilder;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles all stuff regarding network communication of the registrant's profile.
 */
public class ProfileManager {
	
	/**
	 * Receives the outcome of a profile request; an UpdateThread keeps one in its listener field
	 * and hands itself to the result runnables it posts.
	 */
	public interface ProfileRequestListener {
		public void onUpdateSuccess();
		public void onUpdateFailed();
	}
	
	/**
	 * Holds a snapshot of every value given to updateProfile, so the caller's later edits do not
	 * reach a request already started.
	 */
	static class UpdateThread extends Thread {
		
		ProfileRequestListener listener;
		private Activity activity;
		private String registrantId, extra, firstName, lastName, company, jobFunction, email, phoneNumber, description, country, imageUrl;
		private File pictureFile;

		public UpdateThread(ProfileRequestListener listener, Activity activity, String registrantId, String extra, String firstName, String lastName, String company, String jobFunction, String email, String phoneNumber, String description, String country, String imageUrl, File pictureFile) {
			this.listener = listener;
			this.activity = activity;
			this.registrantId = registrantId;
			this.extra = extra;
			this.firstName = firstName;
			this.lastName = lastName;
			this.company = company;
			this.jobFunction = jobFunction;
			this.email = email;
			this.phoneNumber = phoneNumber;
			this.description = description;
			this.country = country;
			this.imageUrl = imageUrl;
			this.pictureFile = pictureFile;
		}

		@Override
		public void run() {
			// Thread.run does nothing here, because this thread was built without a Runnable
			// target.
			super.run();
			try {
				//Update locally
				ContentValues values = new ContentValues();
				values.put("firstname", firstName);
				values.put("name", lastName);
				values.put("company", company);
				values.put("function", jobFunction);
				values.put("email", email);
				values.put("phonenr", phoneNumber);
				values.put("description", description);
				values.put("country", country);
				values.put("imageurl", imageUrl);
				// The local row changes before the server is contacted, so it stays changed even
				// when the upload later fails. String.valueOf plus sqlEscapeString turns the id
				// into a quoted SQL literal, for example 42 becomes '42' and a null id becomes
				// 'null'.
				DatabaseHelper.update("registrant", values, "id = " + DatabaseUtils.sqlEscapeString(String.valueOf(registrantId)));
				
				// One charset serves both the whole form and each text part, so non-ASCII names
				// and descriptions go out as UTF-8; the null boundary argument lets the library
				// pick the boundary.
				final Charset UTF_8 = Charset.forName("UTF-8"); 
				
				//Update online
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF_8);
				multipartEntity.addPart("registrantid", new StringBody(registrantId, UTF_8));
				multipartEntity.addPart("eventid", new StringBody(EventContext.getInstance().getEventId(), UTF_8));
				multipartEntity.addPart("firstname", new StringBody(firstName, UTF_8));
				multipartEntity.addPart("name", new StringBody(lastName, UTF_8));
				multipartEntity.addPart("company", new StringBody(company, UTF_8));
				multipartEntity.addPart("function", new StringBody(jobFunction, UTF_8));
				multipartEntity.addPart("email", new StringBody(email, UTF_8));
				multipartEntity.addPart("phonenr", new StringBody(phoneNumber, UTF_8));
				multipartEntity.addPart("description", new StringBody(description, UTF_8));
				multipartEntity.addPart("country", new StringBody(country, UTF_8));	
				multipartEntity.addPart("imageurl", new StringBody(imageUrl, UTF_8));
				
				// The userid part is sent only when the session has a user id; otherwise the form
				// carries only the registrant fields.
				String userId = UserSession.getUserId(activity);
				if(userId != null) {
					multipartEntity.addPart("userid", new StringBody(userId, UTF_8));
				}
				
				// Session metadata pairs go out as extra form fields under their own names, after
				// the fixed fields.
				for(NameValuePair metadata : UserSession.getMetadataPairs(activity)) {
					multipartEntity.addPart(metadata.getName(), new StringBody(metadata.getValue(), UTF_8));
				}
								
				// The picture is attached only when the file exists on disk, so pictureFile must
				// be non-null; an exception here goes to the catch block.
				if(pictureFile.exists()) {
					multipartEntity.addPart("profilepicture", new FileBody(pictureFile));
				}
	
				Map<String, String> headers = new HashMap<String, String>(1);
				headers.put("Accept", "text/plain");
				
				String url = UrlBuilder.buildUrl(activity, "profile/update");
				String response = ApiClient.postMultipart(url, multipartEntity, headers);

				// An empty response, a valid JSON reply that is not a success, and any thrown
				// exception (unparsable JSON included) each post a different runnable. For example
				// {"status":200,"data":"ok"} still counts as success, because optString turns the
				// number into "200".
				if(StringUtils.isEmpty(response)) {
					//No usable response.
					activity.runOnUiThread(new UpdateErrorRunnable(this));
				} else {
					JSONObject jsonResponse = new JSONObject(response);
					if("200".equals(jsonResponse.optString("status", "")) && "ok".equals(jsonResponse.optString("data", ""))) {
						//Everything went fine.
						activity.runOnUiThread(new UpdateSuccessRunnable(this));
					} else {
						activity.runOnUiThread(new UpdateFailedRunnable(this));
					}
				}
				
			} catch(Exception e) {
				// Every failure from the local update through the upload ends here and is reported
				// on the UI thread.
				e.printStackTrace();
				activity.runOnUiThread(new UpdateExceptionRunnable(this));
			}
		}
		
	}
	
	/**
	 * The flag is stored first, so it is set even when no server call follows; ApiClient.post runs
	 * on the caller's thread.
	 */
	public static void enablePush(Context context) {
		PushSettings.setPushEnabled(EventContext.getInstance().getEventId(), true);

		// Without a token row holding an id for the current event, the server is not told and only
		// the local flag changes.
		ParamMap pushTokenRow = DatabaseHelper.findOne("pushtoken", "eventid", EventContext.getInstance().getEventId());

		// Calling the push/enable API
		if(pushTokenRow.hasKey("id")) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("id", pushTokenRow.get("id")));
			pairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			pairs.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
			pairs.add(new BasicNameValuePair("eventid", EventContext.getInstance().getEventId()));
			pairs.add(new BasicNameValuePair("os", "android"));
			ApiClient.post("push/enable", pairs, context);
		}
	}

	public static void updateProfile(ProfileRequestListener listener, Activity activity, String registrantId, String extra, String firstName, String lastName, String company, String jobFunction, String email, String phoneNumber, String description, String country, String imageUrl, File pictureFile) {
		new UpdateThread(listener, activity, registrantId, extra, firstName, lastName, company, jobFunction, email, phoneNumber, description, country, imageUrl, pictureFile).start();
	}

	/**
	 * Clears the local flag, tells the server when a token id exists, and then removes PubNub push
	 * registrations only when an event is set, the activity is a TCActivity and a PubNub instance
	 * exists.
	 */
	public static void disablePush(ProfileRequestListener listener, Activity activity) {
		PushSettings.setPushEnabled(EventContext.getInstance().getEventId(), false);

		ParamMap pushTokenRow = DatabaseHelper.findOne("pushtoken", "eventid", EventContext.getInstance().getEventId());

		// Calling the push/disable API
		if(pushTokenRow.hasKey("id")) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("id", pushTokenRow.get("id")));
			pairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			pairs.add(new BasicNameValuePair("eventid", EventContext.getInstance().getEventId()));
			pairs.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(activity)));
			pairs.add(new BasicNameValuePair("os", "android"));
			ApiClient.post("push/disable", pairs, activity);
		}

		if(EventContext.getInstance().getEventId() != null) {
			if(activity instanceof TCActivity) {
				PubNub pubNub = TCApplication.getPubNub();
				if(pubNub != null) {
					// The subscribed channels are read before the removals start; the device id
					// serves as the push token for both requests.
					List<String> channels = pubNub.getSubscribedChannels();
					String pushToken = DeviceUtils.getDeviceId(activity);

					// Two independent async requests go out: one drops every GCM registration for
					// the device, the other removes it from the channels read above.
					pubNub.removeAllPushNotificationsFromDeviceWithPushToken()
							.deviceId(pushToken)
							.pushType(PNPushType.GCM)
							.async(new UnregisterCallback());
					pubNub.removePushNotificationsFromChannels()
							.deviceId(pushToken)
							.channels(channels)
							.pushType(PNPushType.GCM)
							.async(new UnsubscribeCallback());
				}
			} else {
				Log.v("FRD_LOGOUT", "Logout called, activity not TCActivity so no unsub for PubNub");
			}
		}
	}


	/**
	 * Sends meta values off the calling thread; nothing reports success or failure back.
	 */
	private static class UpdateMetavaluesThread extends Thread {

		private Context context;
		private JSONArray metaValues;
		
		public UpdateMetavaluesThread(Context context, JSONArray metaValues) {
			super();
			this.context = context;
			this.metaValues = metaValues;
		}

		@Override
		public void run() {
			super.run();
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("userid", UserSession.getUserId(context)));
			// The whole array is serialized into one form field by JSONArray.toString.
			pairs.add(new BasicNameValuePair("metavalues", metaValues.toString()));
			
			
			ApiClient.post("updateMetavalues", pairs, context);
		}
		
	}
	
	public static void updateMetavalues(Context context, JSONArray metaValues) {
		new UpdateMetavaluesThread(context, metaValues).start();
	}
	
}
