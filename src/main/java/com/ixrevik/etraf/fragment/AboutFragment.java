/*
 * Shows the about screen, whose check-update button asks the Bugly Beta SDK for an upgrade, and
 * sets the host activity's title on each resume.
 */
package com.ixrevik.etraf.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrevik.etraf.R;
import com.tencent.bugly.beta.Beta;

public class AboutFragment extends android.support.v4.app.Fragment {

    private View.OnClickListener clickListener = v -> onCheckUpdateClick(v);

    private void onCheckUpdateClick(View v) {
        if (v.getId() == R.id.check_update) {
            // Set just before checkUpgrade so that Bugly shows this text when no newer version
            // exists.
            Beta.strToastYourAreTheLatestVersion = "当前已是最新版本";
            Beta.checkUpgrade();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.check_update).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title comes back each time this fragment returns to the
        // foreground.
        getActivity().setTitle("关于");
    }
}
