package com.jaltetix.fragment.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jaltetix.R;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.utils.UrlParserUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

/**
 * What can be shared: the issue (its cover, in the header) or one of the shown pages (left and
 * right). A tap on one offers Facebook or the device's other apps, and shares the link
 * ({@code short_url}, with {@code ?page=N} for a page).
 */
public class ThumbnailShareFragment extends Fragment {

    private static final String KEY_MAGAZINE_MOBILE_FULL = "magazine_mobile_full";
    private static final String KEY_LEFT_PAGE = "left_page";
    private static final String KEY_RIGHT_PAGE = "right_page";

    @BindView(R.id.header)
    ImageView headerImageView;
    @BindView(R.id.page_left)
    ImageView leftImageView;
    @BindView(R.id.page_right)
    ImageView rightImageView;
    @BindView(R.id.anchor)
    View anchorView;

    private Unbinder mUnbinder;
    private Magazine mMagazine;
    private int mLeftPage;
    private int mRightPage;

    /**
     * @param leftPage  the 0-based page shown on the left, or -1 for none
     * @param rightPage the 0-based page shown on the right, or -1 for none
     */
    public static ThumbnailShareFragment newFragment(MagazineMobileFull magazineMobileFull, int leftPage, int rightPage) {
        ThumbnailShareFragment fragment = new ThumbnailShareFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_MAGAZINE_MOBILE_FULL, magazineMobileFull);
        bundle.putInt(KEY_LEFT_PAGE, leftPage);
        bundle.putInt(KEY_RIGHT_PAGE, rightPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MagazineMobileFull magazineMobileFull = getArguments().getParcelable(KEY_MAGAZINE_MOBILE_FULL);
        mMagazine = magazineMobileFull.getMagazine();
        mLeftPage = getArguments().getInt(KEY_LEFT_PAGE);
        mRightPage = getArguments().getInt(KEY_RIGHT_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.thumbnail_share_layout, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        showThumbnail(headerImageView, 0);
        showThumbnail(leftImageView, mLeftPage);
        showThumbnail(rightImageView, mRightPage);
        return view;
    }

    private void showThumbnail(ImageView imageView, int page) {
        if (page < 0) {
            imageView.setVisibility(View.GONE);
            return;
        }
        String url = UrlParserUtils.thumbnailUrlParser(mMagazine.getId(), page, mMagazine.getLastModified());
        Glide.with(getContext(), 1).load(new GlideImage(url, mMagazine.getId())).into(imageView);
    }

    @OnClick({R.id.page_left, R.id.page_right, R.id.header_image_layout})
    void onImageClicked(View view) {
        final int page;
        if (view.getId() == R.id.page_left) {
            page = mLeftPage;
        } else if (view.getId() == R.id.page_right) {
            page = mRightPage;
        } else {
            page = -1;
        }
        PopupMenu popupMenu = new PopupMenu(getContext(), anchorView);
        popupMenu.getMenu().add(R.string.share_facebook);
        popupMenu.getMenu().add(R.string.share_other_apps);
        popupMenu.setOnMenuItemClickListener(item -> {
            if (getString(R.string.share_facebook).contentEquals(item.getTitle())) {
                shareToFacebook(page);
            } else {
                shareToApps(page);
            }
            return true;
        });
        popupMenu.show();
    }

    private String getLink(int page) {
        return page < 0 ? mMagazine.getShortUrl() : mMagazine.getShortUrl() + "?page=" + (page + 1);
    }

    /**
     * Through the Facebook share dialog; the reader's callback hears the outcome.
     */
    private void shareToFacebook(int page) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getLink(page)))
                .setContentTitle(mMagazine.getTitle())
                .setContentDescription(mMagazine.getDesc())
                .build();
        ShareDialog shareDialog = new ShareDialog(getActivity());
        if (getActivity() instanceof MagazineViewerActivity) {
            MagazineViewerActivity activity = (MagazineViewerActivity) getActivity();
            CallbackManager callbackManager = activity.getFacebookCallbackManager();
            FacebookCallback<Sharer.Result> callback = activity.getFacebookCallback();
            if (callbackManager != null && callback != null) {
                shareDialog.registerCallback(callbackManager, callback);
            }
        }
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Through the device's apps that share text (mail, messengers, Twitter, Pinterest, ...).
     */
    private void shareToApps(int page) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mMagazine.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, mMagazine.getTitle() + " " + getLink(page));
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }
}
