/*
 * Shows a single magazine issue taken from the fragment arguments: its cover image, title and
 * description, plus a read button and a subscribe button. newFragment stores the Magazine under
 * KEY_MAGAZINE and onCreate reads it back, so the fragment must be created through newFragment.
 * Each onResume recomputes, from the shared bought and subscription id sets, whether the subscribe
 * button is shown. Reading a protected issue goes through the host activity's password check, and
 * onPrivateMagazinePasswordCheckSuccess is what opens the viewer. Results from the viewer and
 * subscribe screens come in through onDelegateActivityResult.
 */
package com.jaltetix.fragment.explore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.constants.IntentConstants;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.MagazineUtils;

/**
 * Explore: selected issue info fragment.
 */
public class SelectedIssueFragment extends Fragment implements View.OnClickListener, IActivityCallbacks, IPrivateMagazineResultListener {

    public static final String TAG = SelectedIssueFragment.class.getCanonicalName();
    protected ImageView imageCover;
    protected String title;
    protected String date;
    /**
     * Copied from the magazine while the view is built, then passed on to the viewer launch.
     */
    protected double inAppPrice;
    protected Magazine magazine;
    private OnToolbarTitleListener onToolbarTitleListener;
    private View viewTextInfo;
    private Button btnRead;
    private Button btnSubscribe;
    /**
     * Argument key used by newFragment to store the Magazine and by onCreate to read it back.
     */
    public static final String KEY_MAGAZINE = "key_magazine";
    /**
     * Recomputed on every resume, together with mMagazineSubscribable, and read only by
     * setButtonVisibility.
     */
    private boolean mIsIssuePayable;
    private boolean mMagazineSubscribable;

    /**
     * Use this instead of the constructor, because onCreate throws when the Magazine argument is
     * absent.
     */
    public static SelectedIssueFragment newFragment(Magazine magazine) {
        SelectedIssueFragment fragment = new SelectedIssueFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_MAGAZINE, magazine);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnToolbarTitleListener; otherwise the cast failure is rethrown
        // with a message that names the context.
        try {
            onToolbarTitleListener = (OnToolbarTitleListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnToolbarTitleListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the same object, and the magazine field with it, across
        // configuration changes; onCreate does not run again for a retained instance.
        setRetainInstance(true);

        Bundle args = getArguments();
        // Precondition: arguments exist and contain KEY_MAGAZINE; otherwise attaching the fragment
        // fails immediately.
        if (args == null || !args.containsKey(KEY_MAGAZINE)) {
            throw new IllegalArgumentException(Magazine.class.getSimpleName() + " expected as input to " + SelectedIssueFragment.class.getSimpleName());
        }
        magazine = getArguments().getParcelable(KEY_MAGAZINE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Evaluated on every resume against whatever MagazineResInfo holds at that moment, so
        // purchase state is refreshed each time the fragment comes back into view.
        mIsIssuePayable = MagazineUtils.isIssuePayable(magazine, MagazineResInfo.getInstance().getBoughtIds());
        mMagazineSubscribable = MagazineUtils.isMagazineSubscribable(magazine, MagazineResInfo.getInstance().getSubscriptionIds());
        // The buttons already exist at this point because onViewCreated runs before onResume.
        setButtonVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.selected_issue_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        String largeCoverUrl = magazine.getFirstPageMr();

        imageCover = view.findViewById(R.id.view_image);
        View layoutMagazineInfo = view.findViewById(R.id.layout_magazine_info);
        View layoutButton = view.findViewById(R.id.layout_button);
        layoutMagazineInfo.setVisibility(View.VISIBLE);
        layoutButton.setVisibility(View.VISIBLE);
        viewTextInfo = view.findViewById(R.id.view_text_info);
        // getDimension returns a float that the cast truncates; the bottom padding comes from a
        // different dimension.
        int side_padding = (int) getResources().getDimension(R.dimen.redesign_side_padding);
        viewTextInfo.setPadding(side_padding, side_padding, side_padding, getResources().getDimensionPixelOffset(R.dimen.top_padding));
        btnRead = view.findViewById(R.id.btn_read);
        btnSubscribe = view.findViewById(R.id.btn_subscribe);
        btnRead.setOnClickListener(this);
        btnSubscribe.setOnClickListener(this);
        imageCover.setOnClickListener(this);
        // Depends on viewTextInfo, which is assigned a few lines above.
        setupMagazineTextInfo();

        Glide.with(getContext(), 1)
                .load(largeCoverUrl)
                .placeholder(R.drawable.placeholder)
                .dontAnimate()
                .into(imageCover);

        if (magazine != null) {
            inAppPrice = magazine.getInAppPrice();
            title = magazine.getTitle();
            date = magazine.getDate();
        }
        // Puts the issue title in the toolbar; onBackPressed resets it to null.
        onToolbarTitleListener.onToolbarTitleChanged(magazine.getTitle());


        // The back icon is set only when the host is a FragmentChangeActivity; other hosts keep
        // their icon.
        if (getActivity() instanceof FragmentChangeActivity) {
            ((FragmentChangeActivity) getActivity()).setToolbarIcon(R.drawable.ic_back);
        }
    }

    @Override
    public void onDetach() {
        // Drops the reference to the host activity so the detached fragment does not keep it.
        onToolbarTitleListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the cover image behaves exactly like the read button.
            case R.id.view_image:
            case R.id.btn_read:
                readMagazine();
                break;
            case R.id.btn_subscribe:
                navigateToPayment();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Clears the toolbar title before popping, so the previous screen does not keep this
        // issue's title.
        if (getActivity() instanceof OnToolbarTitleListener) {
            ((OnToolbarTitleListener) getActivity()).onToolbarTitleChanged(null);
        }
        FragmentUtils.pop(getActivity());
        return false;
    }

    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        // A result counts as consumed only for the viewer or subscribe request codes and only with
        // non-null data; resultCode is never checked.
        boolean isActivityResultConsumed = false;
        switch (requestCode) {
            case MagazineViewerActivity.REQUEST_MAGAZINE_VIEWER:
            case SubscribeActivity.REQUEST_SUBSCRIBE:
                if (data != null) {
                    String productType = data.getStringExtra("product_type");
                    // A "magazineSet" result hides the subscribe button. A "magazine" result sets
                    // the read label to the string exactly as stored, without the upper-casing
                    // that setButtonVisibility applies.
                    if ("magazineSet".equals(productType)) {
                        btnSubscribe.setVisibility(View.GONE);
                    } else if ("magazine".equals(productType)) {
                        btnRead.setText(getResources().getString(R.string.read));
                    }
                    // Any non-null data is marked consumed, including product types that change
                    // nothing.
                    isActivityResultConsumed = true;
                }
                break;
        }
        return isActivityResultConsumed;
    }

    @Override
    public void onPrivateMagazinePasswordCheckSuccess() {
        // Called directly for unprotected issues, and as the listener callback after the host's
        // password check; the fragment's cached inAppPrice is passed along with the magazine's own
        // fields.
        MagazineViewerActivity.launch(getContext(), magazine.getId(),
                magazine.getLayoutType(), inAppPrice,
                magazine.getSubscriptionStatus(),
                magazine.getLatestIssueState(), magazine.getIapSubscriptionPackages(), true);
    }

    private void setButtonVisibility() {
        // Subscribe is shown when either flag is true; for example, an issue that is already
        // bought (not payable) in a subscribable magazine still shows subscribe.
        boolean isOnPayment = mIsIssuePayable || mMagazineSubscribable;

        btnRead.setVisibility(View.VISIBLE);
        // Read is always visible, with its label upper-cased.
        btnRead.setText(getString(R.string.read).toUpperCase());
        btnSubscribe.setVisibility(isOnPayment ? View.VISIBLE : View.GONE);
    }

    private void setupMagazineTextInfo() {
        viewTextInfo.setVisibility(View.VISIBLE);

        TextView tvTitle = viewTextInfo.findViewById(R.id.tv_title);
        TextView tvDate = viewTextInfo.findViewById(R.id.tv_date);
        // The date view is hidden, although its gravity is still set below.
        tvDate.setVisibility(View.GONE);
        TextView tvDescription = viewTextInfo.findViewById(R.id.tv_description);

        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvDate.setGravity(Gravity.CENTER_HORIZONTAL);
        tvDescription.setGravity(Gravity.START);

        // Title and description are left as they are in the layout when no magazine is present.
        if (magazine != null) {
            inAppPrice = magazine.getInAppPrice();
            tvTitle.setText(magazine.getTitle());
            tvDescription.setText(magazine.getDesc());
        }
    }

    // todo: this code is duplicated from CoverFragment
    public void readMagazine() {
        // A protected issue is handed to the host's privacy check; if the host does not implement
        // IMagazinePrivacyCheckListener, the tap does nothing.
        if (magazine.isPasswordProtected()) {
            if (getActivity() instanceof IMagazinePrivacyCheckListener) {
                ((IMagazinePrivacyCheckListener) getActivity()).checkMagazinePrivacy(this, magazine.getId());
            }
        } else {
            onPrivateMagazinePasswordCheckSuccess();
        }
    }

    private void navigateToPayment() {
        // Opens the subscription flow for this magazine with the subscription payment source.
        SubscribeActivity.launch(getContext(), magazine, IntentConstants.PAYMENT_FROM_SUBSCRIPTION, true);
    }

}
