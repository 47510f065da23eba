/*
 * Builds and rebuilds the attendee profile screen from locally stored records. The screen has a
 * header with name, function, company and a photo or initials, followed by sections for personal
 * info, barcode, meta values, interests, status, check-in, travel, settings and push, privacy, and
 * login or logout. populateProfile does all of this and can run again without duplicating rows,
 * because each container it fills is emptied first; it runs from onViewCreated, from onResume and
 * after AddInterestTask succeeds. The push switch passes its Boolean choice through
 * updatePushPermission to BackgroundTaskUtil, and executeTask acts on it. handleLogout chooses
 * between a confirmation dialog, the login screen and finishing the activity with a result code.
 */
package com.melvovio.app.modules.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.helper.CheckinHelper;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.profile.update.ProfileManager;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BarcodeUtils;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.IconFactory;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.Prefs;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.ThemeUtils;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.images.ImageLoader;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoCell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.esx20198052.R;

import java.util.List;

public class ProfileFragment extends BaseFragment implements BackgroundTaskUtil.IBackgroundTask {

    /**
     * Read from the "eventid" argument on every populateProfile call and reused by
     * onActivityResult.
     */
    private String eventId;
    private ParamMap profileData;

    /**
     * The inflated rootView is kept across view recreation, so a second call detaches it from its
     * old parent before returning it, because a view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile_new, container, false);
        } else {
            viewRestored = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) (rootView.getParent())).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateProfile();
    }

    /**
     * A 415 result without data is forwarded to the hosting activity with the event id and a
     * "/launcherId:<launcherid>" module link, and that activity is then finished. handleLogout
     * also produces a bare 415.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", eventId);
            data.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(415, data);
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void populateProfile() {
        eventId = getArguments().getString("eventid");
        final Context c = getContext();
        // Three local lookups feed the decisions below: screen settings per event, app-wide
        // parameters by AppConfig.appId, and the event record for its permissions.
        ParamMap settings = DatabaseHelper.findOne("myprofilesettings"
                , "eventid", eventId);

        ParamMap appParams = DatabaseHelper.findOne("app",
                "id", AppConfig.appId);

        ParamMap event = DatabaseHelper.findOne("events", "id", eventId);

        // Without a context no section is built, and only the title colors are applied.
        if (c != null) {
            profileData = UserSession.getCurrentRegistrant(c);

            // A registrant without an id gets no header, and the personal info, interests and
            // status rows below are skipped too.
            if (!profileData.hasKey("id")) {
                rootView.findViewById(R.id.header_container).setVisibility(View.GONE);



            } else {

                IconFactory.describeView(rootView.findViewById(R.id.header_container)
                        , profileData.joinValues("firstname","name","function","company"));
                ((TextView) rootView.findViewById(R.id.name)).setText(profileData.get("firstname", "") + " " + profileData.get("name", ""));

                if (profileData.hasKey("function")) {
                    ((TextView) rootView.findViewById(R.id.title)).setText(profileData.get("function"));
                    rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.title).setVisibility(View.GONE);
                }

                if (profileData.hasKey("company")) {
                    ((TextView) rootView.findViewById(R.id.company)).setText(profileData.get("company"));
                    rootView.findViewById(R.id.company).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.company).setVisibility(View.GONE);
                }

                RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
                TextView initial = (TextView) rootView.findViewById(R.id.initial);

                // A stored image URL shows the bordered photo. Otherwise initials are derived from
                // "firstname name", with each missing part taken as an empty string.
                if (profileData.hasKey("imageurl")) {
                    image.setVisibility(View.VISIBLE);
                    image.setBorderWidth(4);
                    image.setColor(Color.WHITE);
                    initial.setVisibility(View.GONE);
                    new ImageLoader(getActivity()).load(profileData.get("imageurl"), image);
                } else {
                    image.setVisibility(View.GONE);
                    initial.setVisibility(View.VISIBLE);
                    initial.setText(UiUtils.getInitials(profileData.get("firstname", "") + " " + profileData.get("name", "")));
                }

            }

            // -----------------------------------------------------------------
            // Personal Info
            // -----------------------------------------------------------------
            LinearLayout container_1 = (LinearLayout) rootView.findViewById(R.id.container_1);
            // container2 is looked up before removeAllViews detaches it, so the same view can be
            // added back below the barcode.
            LinearLayout container2 = (LinearLayout) container_1.findViewById(R.id.container);
            container_1.removeAllViews();
            if (profileData.hasKey("id")) {
                Cell cell_1 = new Cell(c, LocaleStrings.getString(c, "profile_label_personal_info"), true);
                cell_1.setOnClickListener(new PersonalInfoClickListener(this));
                container_1.addView(cell_1);
            }

            // -----------------------------------------------------------------
            //  Display barcode if the user has a scan code
            // -----------------------------------------------------------------
            if (settings.get("showbarcode", "0").equals("1") && profileData.hasKey("scancode")) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.cell_barcode, container_1, false);

                ((TextView) view.findViewById(R.id.text)).setText(profileData.get("scancode"));

                // The barcode is drawn as CODE_128 at the full display width and 84 dp high. If
                // encoding throws WriterException, the cell is still added with the text but no
                // image.
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

                Bitmap bitmap = null;
                ImageView barcode = (ImageView) view.findViewById(R.id.barcode);
                try {
                    bitmap = BarcodeUtils.encodeAsBitmap(profileData.get("scancode"),
                            BarcodeFormat.CODE_128, width, UiUtils.dpToPx(84.0F, getActivity()));
                    barcode.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                container_1.addView(view);
            }

            container2.removeAllViews();

            container_1.addView(container2);

            // Meta value cells for this registrant id are added to container_1 after container2.
            IconFactory.addMetaValueCells(this, "registrantmetavalue", "registrantid", profileData.get("id"),
                    container_1, false);

            // -----------------------------------------------------------------
            // Interests
            // -----------------------------------------------------------------
            if (profileData.hasKey("id") && settings.get("hideattendeesinterests", "0").equals("0")) {
                // Non-deleted interest names are joined with ", ", so "Music" and "Art" give
                // "Music, Art". No interests gives an empty hint.
                List<ParamMap> interests = DatabaseHelper.findAll("interests", "isdeleted = '0' AND registrantid", profileData.get("id"));
                String interestString = "";
                for (ParamMap interest : interests) {
                    if (!interestString.equals("")) {
                        interestString += ", ";
                    }
                    interestString += interest.get("name", "");
                }

                InfoCell hint = new InfoCell(c, R.layout.cell_info_data_hint);
                hint.setText(R.id.text, LocaleStrings.getString(c, "profile_label_interests"));
                hint.setText(R.id.hint, interestString);

                hint.setListener(new InterestsClickListener(this, c));
                container_1.addView(hint);
            }


            // -----------------------------------------------------------------
            // Status
            // -----------------------------------------------------------------
            if (profileData.hasKey("id") && settings.get("hideattendeestatus", "0").equals("0")) {
                // The status row shows the name of the registrant's non-deleted mood record, or an
                // empty hint when there is no name.
                ParamMap mood = DatabaseHelper.findOne("mood", "isdeleted = '0' AND registrantid", profileData.get("id"));

                InfoCell hint = new InfoCell(c, R.layout.cell_info_data_hint);
                hint.setText(R.id.text, LocaleStrings.getString(c, "profile_label_status"));
                hint.setText(R.id.hint, mood.get("name", ""));

                hint.setListener(new StatusClickListener(this, c));
                container_1.addView(hint);
            }

            CheckinHelper.addCheckinCells(container_1, profileData.get("eventid"),
                    null, getActivity(), false, true, false);

            // -----------------------------------------------------------------
            // Travel Details
            // -----------------------------------------------------------------
            if (settings.get("traveldetailsenabled", "0").equals("1")) {
                rootView.findViewById(R.id.container_2).setVisibility(View.VISIBLE);
                LinearLayout container_2 = (LinearLayout) rootView.findViewById(R.id.container_2);
                container_2.removeAllViews();
                Cell cell_2 = new Cell(c,
                        LocaleStrings.getString(c, "profile_action_traveldetails"), IconFactory.tintedIcon(getActivity(), R.drawable.icon_travel
                        , ThemeUtils.getColor("actionImageOverlayColor")));
                cell_2.setOnClickListener(new TravelDetailsClickListener(this, c));
                container_2.addView(cell_2);
            } else {
                rootView.findViewById(R.id.container_2).setVisibility(View.GONE);
            }

            // container_3 is hidden on every build.
            rootView.findViewById(R.id.container_3).setVisibility(View.GONE);

            // -----------------------------------------------------------------
            // Push Settings
            // -----------------------------------------------------------------
            LinearLayout container_4 = (LinearLayout) rootView.findViewById(R.id.container_4);
            // As with container2, the push switch row is kept before the container is cleared and
            // then re-added. The settings cell goes in at index 0, so it sits above the switch.
            final View switchViewParent = container_4.findViewById(R.id.switchViewParent);
            container_4.removeAllViews();
            if (switchViewParent != null) {
                container_4.setAccessibilityDelegate(new PushSwitchAccessibilityDelegate(this));
                container_4.addView(switchViewParent);
            }

            Cell cell_4 = new Cell(c, LocaleStrings.getString(c, "profile_action_settings"),
                    IconFactory.tintedIcon(getActivity(), R.drawable.icon_settings
                    , ThemeUtils.getColor("actionImageOverlayColor")));
            cell_4.setOnClickListener(new SettingsClickListener(this,c));
            container_4.addView(cell_4,0);

            // -----------------------------------------------------------------
            // Privacy Policy
            // -----------------------------------------------------------------

            LinearLayout container_5 = (LinearLayout) rootView.findViewById(R.id.container_5);
            container_5.removeAllViews();
            // The privacy row exists only when the app record has a "privacyurl" key. The app
            // parameters go to its click listener.
            if (appParams.hasKey("privacyurl")) {
                Cell cell_5 = new Cell(c, LocaleStrings.getString(c, "profile_action_privacy"),
                        IconFactory.tintedIcon(getActivity(), R.drawable.icon_privacy
                        , ThemeUtils.getColor("actionImageOverlayColor")));
                cell_5.setOnClickListener(new PrivacyClickListener(this, appParams, c));
                container_5.addView(cell_5);
            }

            // -----------------------------------------------------------------
            // Allow Push Settings
            // -----------------------------------------------------------------

            final boolean pushenabled = PushSettings.isPushEnabled(EventContext.getInstance().getEventId());
            SwitchCompat view = (SwitchCompat) rootView.findViewById(R.id.switchview);
            view.setChecked(pushenabled);
            ((TextView) rootView.findViewById(R.id.push)).setText(LocaleStrings.getString(c,
                    "profile_action_allow_push"));
            view.setOnCheckedChangeListener(new PushSwitchListener(this));

            // -----------------------------------------------------------------
            // Logout
            // -----------------------------------------------------------------


            boolean showLogout = false;

            // --------------------------------------------------------------------
            // If the event is not public, always display logout/login
            // --------------------------------------------------------------------

            if(!event.get("permissions", "public").equals("public"))
            {
                showLogout = true;
            }
            else
            {
                // -----------------------------------------------------------------------
                // The event is public: display it only in login-enabled or private mode
                // -----------------------------------------------------------------------
                showLogout = (UserSession.getLoginMode(c).equals("loginenabled") || UserSession.getLoginMode(c).equals("private") );
            }

            if(showLogout)
            {
                LinearLayout container_6 = (LinearLayout) rootView.findViewById(R.id.container_6);
                container_6.removeAllViews();
                Cell cell_6;

                // Both states use the same logout icon. Only the label and the click listener
                // differ.
                if (UserSession.isLoggedIn(getActivity())) {
                    cell_6 = new Cell(c, LocaleStrings.getString(c, "profile_action_logout"),IconFactory.tintedIcon(getActivity(), R.drawable.icon_logout
                            , ThemeUtils.getColor("actionImageOverlayColor")));
                    cell_6.setOnClickListener(new LogoutClickListener(this));
                } else {
                    cell_6 = new Cell(c, LocaleStrings.getString(c, "profile_action_login"),IconFactory.tintedIcon(getActivity(), R.drawable.icon_logout
                            , ThemeUtils.getColor("actionImageOverlayColor")));
                    cell_6.setOnClickListener(new LoginClickListener(this));
                }
                container_6.addView(cell_6);

            }else {
                // When the row is not wanted, container_6 is hidden and not cleared.
                rootView.findViewById(R.id.container_6).setVisibility(View.GONE);

            }

        }
        // This runs even when the context was null, and applyTitleColors does nothing itself when
        // getView() is null.
        applyTitleColors();
    }

    /**
     * Applies the theme's title background color to the header and the title font color to the
     * name, function and company texts.
     */
    private void applyTitleColors() {
        View header = getView();
        if (header != null) {
            header.findViewById(R.id.header).setBackgroundColor(ThemeUtils.getColor("titleBackgroundColor"));
            ((TextView)header.findViewById(R.id.name)).setTextColor(ThemeUtils.getColor("titleFontColor"));
            ((TextView)header.findViewById(R.id.title)).setTextColor(ThemeUtils.getColor("titleFontColor"));
            ((TextView)header.findViewById(R.id.company)).setTextColor(ThemeUtils.getColor("titleFontColor"));
        }
    }

    /**
     * This is kept as a field so every push turn-off from executeTask reports to the same callback.
     */
    private ProfileManager.ProfileRequestListener profileListener = new ProfileRequestCallback(this);

    /**
     * The refresh runs asynchronously, so the populateProfile call that follows in onResume shows
     * what is stored locally at that moment.
     */
    private void fetchProfile() {
        new ProfileRefreshTask(this).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchProfile();
        String moduleId = getArguments().getString("launcherid", null);
        Prefs.tracker.track("launcher", moduleId);

        populateProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The push choice is tracked before the task runs. executeTask acts only on a Boolean parameter.
     */
    final void updatePushPermission(boolean push){
        Prefs.tracker.track("pushpermission", "event", EventContext.getInstance().getEventId(),
                push ? "enabled" : "disabled");

        BackgroundTaskUtil.runTask(this, this, "MyProfileTask", push);
    }

    /**
     * Read by handleLogout. While it is false and there is no network, logging out asks for
     * confirmation first.
     */
    boolean synced;

    /**
     * Set while an interest error toast is pending, so a second one is not shown.
     */
    boolean messageShown;

    /**
     * Shown and dismissed by AddInterestTask, which skips both steps when this is null.
     */
    ProgressDialog progressDialog;

    /**
     * Offline with unsynced content, a confirmation dialog with logout and cancel buttons is
     * shown. In "loginenabled" mode the session is cleared and the login screen follows, or result
     * 415 ends a non-launcher activity. Any other mode ends with logout() or result 245.
     */
    final void handleLogout(){
        if (!synced && !NetworkChangeReceiver.isConnected(getActivity())) {
            LogoutDialogListener listener = new LogoutDialogListener(this);
            DialogHelper.showDialog(getActivity(), false, "",
                    LocaleStrings.getString(getActivity(), "profile_alert_message_not_all_content_synced"),
                    LocaleStrings.getString(getActivity(), "profile_action_logout"),
                    LocaleStrings.getString(getActivity(), "general_alert_button_cancel"),
                    listener, null);
        }else{
            if(UserSession.getLoginMode(getActivity()).equals("loginenabled"))
            {
                UserSession.clear(getActivity());

                if(getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).showLogin(null);
                } else {
                    getActivity().setResult(415);
                    getActivity().finish();
                }
            }else{

                if(getActivity() instanceof BaseLauncher)
                    ((BaseLauncher)getActivity()).logout();
                else {
                    getActivity().setResult(245);
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public Object executeTask(String taskName, Object result) {
        // true enables push and false calls ProfileManager.disablePush with profileListener. Other
        // result types are ignored.
        if (result instanceof  Boolean) {
            if ((Boolean) result)
            {
                ProfileManager.enablePush(getContext().getApplicationContext());
            }
            else
            {
                ProfileManager.disablePush(profileListener, getActivity());
            }
        }
        return null;
    }

    /**
     * Start, error and completion of the push task trigger nothing here, because these callbacks
     * are empty.
     */
    @Override
    public void onTaskStart(String taskName) {

    }

    @Override
    public void onTaskError(String taskName, Object error) {

    }

    @Override
    public void onTaskComplete(String taskName, Object  values) {

    }
}
