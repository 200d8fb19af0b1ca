/*
 * Shows the app's name and version in a closable dialog page and opens the terms and privacy page
 * from a link; closing and page flipping go through DialogParentFragment.
 */
package com.jaltetix.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltetix.BuildConfig;
import com.jaltetix.R;
import com.jaltetix.utils.DrawableUtils;

/**
 * The about page: the app's name and version, and the way on to the terms and privacy page.
 */
public class AboutFragment extends DialogParentFragment {

    /**
     * Kept so that showTerms can read the page's height when tapped, after layout.
     */
    private View mLayoutRoot;

    public static AboutFragment getInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutRoot = view.findViewById(R.id.layout_root);
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close));
        toolBar.setNavigationOnClickListener(v -> closeDialog());

        TextView tvVersion = (TextView) view.findViewById(R.id.tv_version);
        // The version comes from BuildConfig.VERSION_NAME, filled into the about_version format
        // string.
        tvVersion.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
        view.findViewById(R.id.tv_terms).setOnClickListener(v -> showTerms());
    }

    /** The terms page takes this page's height, as it does from the create-account page. */
    private void showTerms() {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        Bundle arguments = new Bundle();
        // The height is read on tap, when the page has been laid out; before layout getHeight
        // returns 0.
        arguments.putInt(PrivacyPolicyFragment.KEY_HEIGHT, mLayoutRoot.getHeight());
        fragment.setArguments(arguments);
        // The new page is flipped in under the tag "privacy".
        flipPage(fragment, "privacy");
    }
}
