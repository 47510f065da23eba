/*
 * Click handler that opens the link stored under "privacyurl" in the app parameters through
 * ActivityLinks, using the fragment's current activity, so the fragment must still be attached
 * when clicked.
 */
package com.melvovio.app.modules.profile;

import android.content.Context;
import android.view.View;

import com.melvovio.app.utils.ActivityLinks;
import com.melvovio.app.utils.ParamMap;

class PrivacyClickListener implements View.OnClickListener {

    final ProfileFragment fragment;
    final ParamMap appParams;
    final Context context;

    PrivacyClickListener(ProfileFragment fragment, ParamMap appParams, Context context) {
        this.fragment = fragment;
        this.appParams = appParams;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        ActivityLinks.openLink(fragment.getActivity(), appParams.get("privacyurl"));
    }
}
