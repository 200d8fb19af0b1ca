/*
 * Hosts one dialog page at a time in mDialogHolder, starting with a LoginFragment unless
 * addDialogContent supplied another before the view was built. Pages are swapped by child
 * transactions that all use the tag "dialog_content" and go on the back stack, so flipPage moves
 * forward, flipBack pops, and activity results reach the current page. On phones the frame fills
 * the screen. On tablets it gets a fixed width and margins and stays hidden until a bitmap arrives
 * over RxBus, which is blurred into the image view behind it.
 */
package com.jaltetix.fragment.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.blurry.Blurry;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.rx.RxBus;
import com.jaltetix.rx.RxEventsBox;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

public class DialogManagerFragment extends Fragment implements IActivityCallbacks {

    private Fragment mCurrentFragment;
    private int mDirectionFrom;
    private FrameLayout mDialogHolder;
    private ImageView mBlurImageView;

    public DialogManagerFragment() {
        // This is the default page; addDialogContent must run before onViewCreated, because the
        // field is committed only on first creation and later changes to it are never shown.
        mCurrentFragment = new LoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialogs_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mDialogHolder = (FrameLayout) view.findViewById(R.id.dialog_holder);
        mBlurImageView = (ImageView) view.findViewById(R.id.blur_imageView);
        displayDialogHolder(savedInstanceState);
        if (DeviceMetricsUtils.isTablet()) {
            setupTabletDialog();
            initDrawViewEvent();
        } else {
            setUpMobileDialog();
        }
    }

    private void initDrawViewEvent() {
        // On tablets the dialog stays hidden until a bitmap reaches setBlurBackground, so it never
        // appears over an unblurred background.
        mDialogHolder.setVisibility(View.GONE);
        // Two routes feed the same handler: a PostUpdateEvent carries a getter whose screenshot is
        // blurred, and the ReceiverEvent posted below hands its receiver a callback to pass a
        // bitmap back.
        RxBus.getDefault()
                .register(RxEventsBox.PostUpdateEvent.class, event -> setBlurBackground(event.mGetter.getScreenShot()));
        RxBus.getDefault().post(new RxEventsBox.ReceiverEvent(bitmap -> setBlurBackground(bitmap)));
    }

    public void setBlurBackground(Bitmap blurBackground) {
        // The holder becomes visible before the context check, so a detached fragment still
        // reveals it without drawing any blur.
        mDialogHolder.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            // Blurs with radius 25 at sampling 1, tinted with blur_transparent, asynchronously,
            // then places the result into mBlurImageView.
            Blurry.with(getContext())
                    .radius(25)
                    .sampling(1)
                    .color(getResources().getColor(R.color.blur_transparent))
                    .async()
                    .capture(blurBackground)
                    .bmpInto(mBlurImageView);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RxBus.getDefault().unRegisterAll(this);
    }

    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        // Finds the current page by the shared tag and forwards only to a page implementing
        // IActivityCallbacks; with no page, or a page that does not implement it, the result is
        // false.
        final Fragment page = getChildFragmentManager().findFragmentByTag("dialog_content");
        return page != null && page instanceof IActivityCallbacks
                && ((IActivityCallbacks) page).onDelegateActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Always reports the press as handled and never passes it to the child back stack; pages
        // go back through flipBack instead.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(JaltetixConsts.DIRECTION_FROM, mDirectionFrom);
    }

    public void addDialogContent(Fragment fragment) {
        mCurrentFragment = fragment;
    }

    public void setDirection(int direction) {
        mDirectionFrom = direction;
    }

    public int getDirection() {
        return mDirectionFrom;
    }

    private void displayDialogHolder(Bundle savedInstanceState) {
        // Only on first creation; after recreation the child fragment manager restores its pages
        // itself, so only the direction is read back, defaulting to 0 if absent.
        if (savedInstanceState == null) {
            FragmentTransaction fTrans = getChildFragmentManager().beginTransaction();
            fTrans.replace(R.id.dialog_holder, mCurrentFragment, "dialog_content");
            fTrans.addToBackStack(null);
            fTrans.commit();
        } else {
            mDirectionFrom = savedInstanceState.getInt(JaltetixConsts.DIRECTION_FROM);
        }
    }

    @SuppressLint("CommitTransaction")
    public void flipPage(Fragment fragment, String fragmentTag) {
        // The fixed tag lets onDelegateActivityResult reach the newest page, and the back stack
        // entry lets flipBack return to the previous one.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.dialog_holder, fragment, "dialog_content")
                .addToBackStack(null)
                .commit();
    }

    public void flipBack() {
        // Skipped while the activity is missing or finishing; popBackStack is queued, so two calls
        // in a row pop two entries.
        if (getActivity() != null && !getActivity().isFinishing()){
            getChildFragmentManager().popBackStack();
        }
    }

    private void setUpMobileDialog() {
        if (mDialogHolder != null) {
            final FrameLayout.LayoutParams frameLayoutParams = ((FrameLayout.LayoutParams) mDialogHolder.getLayoutParams());
            frameLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Orientation comes from JaltetixApplication, not the current configuration. Params are changed
     * before the first layout pass, so they apply without requestLayout. The bottom margin matches
     * the top only inside SubscribeActivity.
     */
    private void setupTabletDialog() {
        if (mDialogHolder != null) {
            int topPadding;
            if (JaltetixApplication.getPageOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                // getDimension returns pixels as a float, and the cast drops the fraction, so
                // 40.75 becomes 40.
                topPadding = (int) getResources().getDimension(R.dimen.dialog_top_padding);
            } else {
                topPadding = (int) getResources().getDimension(R.dimen.dialog_top_padding_landscape);
            }
            final FrameLayout.LayoutParams frameLayoutParams = ((FrameLayout.LayoutParams) mDialogHolder.getLayoutParams());
            frameLayoutParams.width = (int) getResources().getDimension(R.dimen.popup_dialog_width);
            frameLayoutParams.topMargin = topPadding;
            if (getActivity() instanceof SubscribeActivity) {
                frameLayoutParams.bottomMargin = topPadding;
            }

            final int padding = getResources().getDimensionPixelOffset(R.dimen.screen_padding);
            mDialogHolder.setPadding(padding, padding, padding, padding);
        }
    }
}
