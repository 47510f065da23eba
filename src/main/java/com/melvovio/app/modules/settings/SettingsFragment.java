/*
 * Builds the settings screen: app version, language, distance unit, an optional logout row, an
 * optional privacy cell, and a push switch when an event is active. onCreateView keeps one
 * inflated view across recreations; onActivityCreated then, only for a fresh view, resolves
 * eventId from the arguments or EventContext, localizes the titles, calls updateViews and binds
 * the clicks. Language and unit choices use context menus that are registered only while they
 * open. A chosen item is matched back to its option by comparing localized titles. The push flag
 * reaches executeTask through BackgroundTaskUtil, which calls ProfileManager.enablePush or
 * disablePush.
 */
package com.melvovio.app.modules.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.chat.ModuleNavigator;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.profile.update.ProfileManager;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.FragmentHelper;
import com.melvovio.app.utils.IconFactory;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.Prefs;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.ThemeUtils;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.Cell;
import com.melvovio.esx20198052.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The SettingsFragment displays the event specific settings. <br>
 * If the user is logged in he has the option to logout.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, 
BackgroundTaskUtil.IBackgroundTask {

	/**
	 * Posted through getView().post, so it runs after the menu selection has been handled. It
	 * reads the outer eventId, stores the new language, clears the database cache and leaves with
	 * result 415.
	 */
	public class LangRunnable implements Runnable {
		String langcode;
		public LangRunnable(String langcode) {
			this.langcode = langcode;
		}
		@Override
		public void run() {
			DeviceUtils.setPreference(getActivity(), "language", langcode);

			TCApplication.updateLocale(getActivity(), eventId);
			DatabaseHelper.clearCache();

			getActivity().setResult(415);
			getActivity().onBackPressed();
		}
	}

	/**
	 * Maps a language code to its localized name key. The hyphen is replaced first so both
	 * spellings match: "zh-Hans" gives "lang_zh", "zh-Hant" gives "lang_zh_TW" and "en" gives
	 * "lang_en".
	 */
	private String langstr(String lang) {
		String langRep = lang.replace("-", "_");
		langRep = langRep.replace("zh_Hans", "zh");
		langRep = langRep.replace("zh_Hant", "zh_TW");
		
		String code = "lang_" + langRep;
		return LocaleStrings.getString(getContext(), code);
	}

	private boolean fromMyProfile;
	private String eventId;
	private List<ParamMap> languages;


	/**
	 * Saves the app-wide push permission as "enabled" or "disabled", then runs the "MyProfileTask"
	 * background task, whose executeTask receives the boolean as its value.
	 */
	final void setPushEnabled(boolean enabled) {
		Prefs.settings.put("pushpermission", "app", AppConfig.appId, enabled ? "enabled" : "disabled");
		BackgroundTaskUtil.runTask(this, this, "MyProfileTask", enabled);
	}

	/**
	 * Counts app languages when no event is set, otherwise the event's languages. When there is
	 * one language or none, tapping does nothing.
	 */
	public void showLanguageMenu(View v) {
		//check if there are more languages
		int langcount = (eventId == null)
				? DatabaseHelper.count("languages", "appid", AppConfig.appId)
				: DatabaseHelper.count("eventlanguages", "eventid", eventId);

		if(langcount > 1) {
			// The menu is registered only around openContextMenu, so a long press on the view does
			// not open it.
			registerForContextMenu(v);
			getActivity().openContextMenu(v);
			unregisterForContextMenu(v);
		}
	}

	public void showMetricMenu(View v) {
		registerForContextMenu(v);
		getActivity().openContextMenu(v);
		unregisterForContextMenu(v);
	}

	/**
	 * When unsynced content exists and there is no connection, only a confirmation dialog appears;
	 * its logout button goes to LogoutDialogClickListener and nothing else changes here.
	 */
	public void logout() {
		if(!contentSynced && !NetworkChangeReceiver.isConnected(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
					.setMessage(LocaleStrings.getString(getActivity(), "settings_alert_message_not_all_content_synced"))
					.setPositiveButton(LocaleStrings.getString(getActivity(), "settings_action_logout"), new LogoutDialogClickListener(this))
					.setNegativeButton(LocaleStrings.getString(getContext(), "general_alert_button_cancel"), null)
					.show();
			return;
		}

		// In "loginenabled" mode the session is cleared and the app relaunches or finishes with
		// result 415. Any other mode keeps the session and only closes settings, using result 245.
		if(UserSession.getLoginMode(getActivity()).equals("loginenabled")) {
			UserSession.clear(getActivity());

			if(getActivity() instanceof BaseLauncher) {
				((BaseLauncher) getActivity()).relaunch(null);
			} else {
				getActivity().setResult(415);
				getActivity().finish();
			}
		} else {
			if(getActivity() instanceof BaseLauncher) {
				((BaseLauncher) getActivity()).closeSettings();
			} else {
				getActivity().setResult(245);
				getActivity().finish();
			}
		}
	}

	public void bindClickListeners() {
		rootView.findViewById(R.id.lang).setOnClickListener(this);
		rootView.findViewById(R.id.logout).setOnClickListener(this);
		rootView.findViewById(R.id.metric).setOnClickListener(this);

	}

	/**
	 * Reads every value again, so it runs once at setup and again after a unit change.
	 */
	public void updateViews() {
		TextView version = (TextView) rootView.findViewById(R.id.version);
		version.setTextColor(ThemeUtils.getColor("textcolor"));

		// When the package info cannot be found, the version view keeps its layout text.
		try {
			version.setText(String.format(
					LocaleStrings.getString(getActivity(), "settings_label_version_android"),
					getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName
					));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView language = (TextView) rootView.findViewById(R.id.language);
		language.setAccessibilityDelegate(new LanguageAccessibilityDelegate(this));
		language.setTextColor( ThemeUtils.getColor("textcolor") );

		language.setText(langstr(DeviceUtils.getLanguage(getActivity(), eventId)));
		
		TextView metricTextView = (TextView) rootView.findViewById(R.id.metricunit);
		metricTextView.setAccessibilityDelegate(new MetricAccessibilityDelegate(this));
		metricTextView.setTextColor(ThemeUtils.getColor("textcolor"));
		metricTextView.setText(DeviceUtils.getDistanceUnit(getActivity()).getLabel(getContext()));

		if(!UserSession.isLoggedIn(getActivity())) {
			rootView.findViewById(R.id.logout_container).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.logout_container).setAccessibilityDelegate(new LogoutAccessibilityDelegate(this));
		}

		// The privacy container is emptied before the cell is added, so repeated updateViews calls
		// do not stack cells.
		ParamMap app = DatabaseHelper.findOne("app", "id", AppConfig.appId);
		if(app.hasKey("privacyurl")) {
			Context context = getContext();
			if(context != null) {
				LinearLayout container = (LinearLayout) rootView.findViewById(R.id.privacy_container);
				container.removeAllViews();

				Cell cell = new Cell(context,
						LocaleStrings.getString(context, "profile_action_privacy"),
						IconFactory.tintedIcon(getActivity(), R.drawable.icon_privacy, ThemeUtils.getColor("actionImageOverlayColor")));
				cell.title.setTextSize(18f);
				cell.setOnClickListener(new PrivacyClickListener(this, app));
				container.addView(cell);
			}
		}

		// This local eventId hides the field: the push row follows the event currently in
		// EventContext, not the one from the arguments. Without an event the push row is hidden.
		String eventId = EventContext.getInstance().getEventId();
		if(eventId != null) {
			boolean enabled = PushSettings.isPushEnabled(EventContext.getInstance().getEventId());
			SwitchCompat switchCompat = (SwitchCompat) rootView.findViewById(R.id.switchview);
			switchCompat.setChecked(enabled);

			TextView pushTextView = (TextView) rootView.findViewById(R.id.push);
			pushTextView.setTextColor(ThemeUtils.getColor("textcolor"));
			pushTextView.setText(LocaleStrings.getString(getContext(), "profile_action_allow_push"));

			// The first time this runs, the listener is attached after setChecked, so showing the
			// stored state does not itself trigger a push change.
			switchCompat.setOnCheckedChangeListener(new PushCheckedListener(this));
		} else {
			// Hide push setting
			rootView.findViewById(R.id.container_4).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lang:
			showLanguageMenu(view);
			break;
		case R.id.logout:
			logout();
			break;
		case R.id.metric:
			showMetricMenu(view);
			break;
		default:
			break;
		}
	}

	/**
	 * Every item uses id 0 inside group R.id.lang or R.id.metric, so items are told apart only by
	 * their titles. The language field keeps the unfiltered list, but only supported languages are
	 * shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.lang) {
			menu.setHeaderTitle(LocaleStrings.getString(getContext(), "settings_action_language"));
			languages = (eventId == null) ?
					DatabaseHelper.findAll("languages", "appid", AppConfig.appId):
						DatabaseHelper.findAll("eventlanguages", "eventid", eventId);

			for(ParamMap lang : languages) {
				if(DeviceUtils.SUPPORTED_LANGUAGES.containsKey(lang.get("language", ""))) {
					menu.add(R.id.lang, 0, 0, langstr(lang.get("language")));
				}
			}

		} else if(v.getId() == R.id.metric) {
			menu.setHeaderTitle(LocaleStrings.getString(getContext(), "settings_action_metric"));
			final ArrayList<DistanceUnit> units = DistanceUnit.all();
			Context ctx = getContext();
			if(ctx != null) {
				for(DistanceUnit unit : units) {
					menu.add(R.id.metric, 0, 0, unit.getLabel(ctx));
				}
			}
		}
	}

	/**
	 * newlang starts as oldlang, so a title that matches nothing leaves the language unchanged. If
	 * two languages share a label, the last match wins. The languages list was filled when the
	 * menu was built.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getGroupId() == R.id.lang) {
			String oldlang = DeviceUtils.getLanguage(getActivity(), eventId);
			String newlang = oldlang;


			for(ParamMap lang : languages) {
				if(langstr(lang.get("language", "")).equals(item.getTitle())) {
					newlang = lang.get("language");
				}
			}

			if(!oldlang.equals(newlang)) {
				getView().post(new LangRunnable(newlang));
			}
		} else if(item.getGroupId() == R.id.metric) {
			Context ctx = getContext();
			if(ctx != null) {
				// Units are matched by localized label and stored by toString; updateViews below
				// runs even when the context is null.
				for(DistanceUnit unit : DistanceUnit.all()) {
					if(unit.getLabel(ctx).equals(item.getTitle().toString())) {
						DeviceUtils.setDistanceUnit(getContext(), unit.toString());
					}
				}
			}

			updateViews(); // Update chosen metric
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * A restored view returns early, so eventId and fromMyProfile keep the values this instance
	 * already had.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		FragmentHelper.setListener(this, null);
		super.onActivityCreated(savedInstanceState);

		if(viewRestored) return;


		LocaleStrings.applyText(rootView, R.id.langtitle, "settings_action_language");
		LocaleStrings.applyText(rootView, R.id.logouttxt, "settings_action_logout");
		LocaleStrings.applyText(rootView, R.id.metrictitle, "settings_action_metric");
		((TextView)rootView.findViewById(R.id.langtitle)).setTextColor( ThemeUtils.getColor("textcolor") );
		((TextView)rootView.findViewById(R.id.logouttxt)).setTextColor( ThemeUtils.getColor("textcolor") );
		((TextView)rootView.findViewById(R.id.metrictitle)).setTextColor( ThemeUtils.getColor("textcolor") );

		// The arguments must be present; a missing "eventid" falls back to the event currently in
		// EventContext.
		eventId = getArguments().getString("eventid");
		if(eventId == null) {
			eventId = EventContext.getInstance().getEventId();
		}

		fromMyProfile = getArguments().getBoolean("from_my_profile");

		updateViews();
		bindClickListeners();
	}

	@Override
	public Object executeTask(String setting, Object value) {
		// Only a Boolean value acts; any other value does nothing, and the result is always null.
		// Subscribing needs a TCActivity; disabling passes profileListener and the current
		// activity to disablePush.
		if(value instanceof Boolean) {
			boolean enabling = (Boolean) value;
			// Turning push on registers with the server and subscribes. Turning it off reuses
			// ProfileManager.disablePush, which leaves the user session in place.
			if(enabling) {
				ProfileManager.enablePush(getContext().getApplicationContext());

				FragmentActivity activity = getActivity();
				if (activity != null && activity instanceof TCActivity) {
					ModuleNavigator.subscribePush((TCActivity)activity);
				}
			} else {
				ProfileManager.disablePush(profileListener, getActivity());
			}
		}
		return null;
	}

	// View holder
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a kept view is detached from its old container
		// before it is returned again. viewRestored then tells onActivityCreated to skip setup.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.layout_settings, container, false);
		} else {
			if(rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
			viewRestored = true;
		}
		return rootView;
	}

	@Override
	public void onTaskComplete(String type, Object data) { }

	@Override
	public void onTaskError(String type, Object data) { }

	@Override
	public void onTaskStart(String type) { }

	/**
	 * Read by logout together with the connection state to decide whether to ask before logging
	 * out.
	 */
	boolean contentSynced;
	/**
	 * Handed to ProfileManager.disablePush when push is turned off.
	 */
	private ProfileManager.ProfileRequestListener profileListener = new ProfileListener(this);
}
