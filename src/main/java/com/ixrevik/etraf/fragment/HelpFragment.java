/*
 * Shows the text of one bundled asset file in a scrollable TextView, with an agreement link bound
 * to the layout. The asset name is kept in a field, which setAssetName also copies into the
 * arguments. onCreateView reads the name back from the arguments before reading the file, so the
 * choice survives the fragment being recreated.
 */
package com.ixrevik.etraf.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.util.AgreementLinks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpFragment extends android.support.v4.app.Fragment {

    /**
     * Defaults to help.txt. Call setAssetName before the fragment is added to show another asset;
     * the name is kept in the arguments, so a fragment rebuilt by the system shows it too.
     */
    private String assetName = "help.txt";

    /**
     * Lines are joined again with CRLF. A missing or unreadable asset is swallowed, and the method
     * returns whatever was read, which is empty when the open itself fails.
     */
    private String readAsset() {
        StringBuffer buffer = new StringBuffer(2048);
        try (InputStream is = getContext().getAssets().open(assetName)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\r\n");
            }
        } catch (IOException ignore) {
        }
        return buffer.toString();
    }

    public void setAssetName(String name) {
        assetName = name;
        // Replaces any earlier arguments with a bundle that holds only the asset name.
        Bundle args = new Bundle();
        args.putString("assetName", name);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Keeps the current field value when the key is absent.
            assetName = getArguments().getString("assetName", assetName);
        }
        View view = inflater.inflate(R.layout.fragment_feature, container, false);
        AgreementLinks.bindAgreementLink(view.findViewById(R.id.agreement));
        TextView desc = view.findViewById(R.id.feature_desc);
        desc.setText(readAsset());
        desc.setMovementMethod(ScrollingMovementMethod.getInstance());
        return view;
    }
}
