/*
 * Presents a purchase screen for one magazine, listing its subscription packages and, when the
 * issue is payable, a single-issue row. Prices come first from server data and are replaced by
 * billing-service prices once billing setup finishes. onCreate reads the arguments stored by
 * newFragment and builds subscriptionItems and the adapter. The purchase button routes the
 * selected row to an in-app or subscription buy, or first to a login page when no user is stored.
 * After a successful purchase, the bought ids are recorded locally, the purchase is registered
 * with the server (whose success refreshes the subscription and bought-id sets), and navigation is
 * handed to the hosting activity.
 */
package com.jaltetix.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.adapter.BuyMagazineAdapter;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.customview.DividerItemDecoration;
import com.jaltetix.data.RegInAppRequestModel;
import com.jaltetix.data.inapppurchase.Full_InAppPurchase;
import com.jaltetix.data.inapppurchase.ReginAppPurchaseBulk;
import com.jaltetix.data.inapppurchase.SubscriptionItem;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.SubscriptionPackage;
import com.jaltetix.data.magazinedata.boughtmagazineData.Full_BoughtMagazine;
import com.jaltetix.data.magazinedata.boughtmagazineData.GetBoughtMagazineIds;
import com.jaltetix.data.magazinedata.subscriptiondata.FullSubscription;
import com.jaltetix.data.magazinedata.subscriptiondata.GetSubscriptions;
import com.jaltetix.data.magazinedata.subscriptiondata.Subscription;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.dialog.BillingDialogFragment;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.settings.DialogManagerFragment;
import com.jaltetix.fragment.settings.LoginFragment;
import com.jaltetix.interfaces.OnSubscriptionListener;
import com.jaltetix.manager.JAppSettings;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.MagazineUtils;
import com.jaltetix.utils.billing.IabResult;
import com.jaltetix.utils.billing.InAppProductData;
import com.jaltetix.utils.billing.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyMagazineFragment extends BillingDialogFragment.SimpleBillingDialogFragment
      implements MessageDialogFragment.OnPromptDialogListener {

   public static final String TAG = BuyMagazineFragment.class.getCanonicalName();

   /**
    * Argument keys written by newFragment and read back in onCreate; the magazine supplies the
    * ids, status and layout type used throughout the purchase flow.
    */
   public static final String KEY_MAGAZINE = "key_magazine";

   public static final String KEY_IN_APP_PRICE = "key_in_app_price";

   public static final String KEY_DIRECTION_FROM = "key_direction_from";

   public static final String KEY_SUBSCRIPTION_PACKAGES = "key_subscription_packages";

   /**
    * Holds the adapter's selected row position, written in onSaveInstanceState.
    */
   public static final String BUNDLE_SELECTED_POSITION = "bundle_selected_position";

   public static final String PAID_PRODUCT_TYPE = "product_type";

   /**
    * One of the two values selectedProductType takes: a set purchase records the magazine's set id
    * and registers the set id with the server, a magazine purchase registers the magazine id.
    */
   public static final String PRODUCT_MAGAZINE_SET = "magazineSet";

   public static final String PRODUCT_MAGAZINE = "magazine";

   /**
    * Sent as the value of KEY_ITEM_ALREADY_OWNED in the activity result when the user approves the
    * restore dialog.
    */
   public static final int KEY_ITEM_ALREADY_OWNED_VALUE = 101;

   public static final String KEY_ITEM_ALREADY_OWNED = "item_already_owned";

   public static final String SUBSCRIPTION_STATUS_DISABLED = "disabled";

   /**
    * Subscription rows are built only when the magazine's subscription status equals this value;
    * no other status value is checked in this class.
    */
   public static final String SUBSCRIPTION_STATUS_PAID = "paid";

   /**
    * Request code passed to every buy call, so onActivityResult can hand the result to the billing
    * helper.
    */
   private static final int RC_REQUEST = 10001;

   @BindView(R.id.rv_subscription)
   RecyclerView recyclerView;

   /**
    * Moved horizontally by the adapter's row-layout callback so the header lines up with the price
    * column.
    */
   @BindView(R.id.header_label_price)
   View priceLabel;

   /**
    * Root view from onCreateView; setupToolbar finds the toolbar inside it.
    */
   private View view;

   private Unbinder unbinder;

   private BuyMagazineAdapter mAdapter;

   /**
    * Collects the calls started by getSubscriptions and getBoughtIssues.
    */
   private List<Call> mCalls = new ArrayList<>();

   private RemoteApiManager remoteApiManager;

   /**
    * Id sets read once in onCreate and passed to MagazineUtils to decide whether the subscription
    * and single-issue rows are offered.
    */
   private Set<String> mSubscriptionSetIds;

   private Set<String> mBoughtIds;

   /**
    * Rows shown by the adapter: subscription packages first, then the single issue. Every row
    * added has a non-empty product id, because both add methods skip empty ones.
    */
   private List<SubscriptionItem> subscriptionItems = new ArrayList<>();

   private String mAppId;

   private String mCurrencyText;

   /**
    * Magazine and set ids copied from the magazine argument; onPurchaseSuccess chooses between
    * them according to selectedProductType.
    */
   private String selectedProductMagazineId;

   private String selectedProductSetId;

   /**
    * Null until buySingleIssue or buySubscription runs, and onPurchaseSuccess reads it, so a
    * purchase must be started through those methods.
    */
   private String selectedProductType;

   private String selectedLayoutType;

   private String mSubscriptionStatus;

   private int mLatestIssueState;

   /**
    * Incremented by the subscription and bought-id callbacks: on every failure, and on success
    * only when the response held usable data.
    */
   private int mSubRequestCount;

   /**
    * Source screen passed in the arguments; navigateToMagazineViewer acts only on the reader and
    * subscription values.
    */
   private int mDirectionFrom;

   private JAppSettings mJAppSettings;

   private double mInAppPrice = 0;

   private ArrayList<SubscriptionPackage> mSubscriptionPackages;

   /**
    * Package id of the row selected at purchase time, sent with the purchase registration.
    */
   private String mSelectedSubscriptionPackageId;

   private Magazine mSelectedMagazine;

   /**
    * Listener notified when the login flow started from this fragment completes.
    */
   public interface IPurchaseCompleteListener {

      /**
       * Called after the login process finishes.
       */
      void completePurchase();
   }

   /**
    * Public factory approach for creating BuyMagazineFragment.
    */
   public static BuyMagazineFragment newFragment(@NonNull Magazine magazine,
         double inAppPrice, int directionFrom,
         ArrayList<SubscriptionPackage> subscriptionPackages) {
      // Values go into the arguments bundle rather than fields so that onCreate can read them from
      // getArguments.
      BuyMagazineFragment fragment = new BuyMagazineFragment();
      Bundle bundle = new Bundle();
      bundle.putParcelable(KEY_MAGAZINE, magazine);
      bundle.putDouble(KEY_IN_APP_PRICE, inAppPrice);
      bundle.putInt(KEY_DIRECTION_FROM, directionFrom);
      bundle.putParcelableArrayList(KEY_SUBSCRIPTION_PACKAGES, subscriptionPackages);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The instance survives configuration changes, so onCreate and the list building run once
      // per purchase screen rather than on every rotation.
      setRetainInstance(true);
      mJAppSettings = JaltetixApplication.getAppComponent().getJAppSettings();
      startSetup();
      remoteApiManager = new RemoteApiManager();
      // Get parameters from bundle
      Bundle bundle = getArguments();
      // When the magazine is missing, the id, status and layout fields stay null, and the
      // subscription row is skipped because the status is not "paid".
      mSelectedMagazine = bundle.getParcelable(KEY_MAGAZINE);

      if (mSelectedMagazine != null) {
         selectedProductMagazineId = mSelectedMagazine.getId();
         selectedProductSetId = mSelectedMagazine.getSetID();
         mSubscriptionStatus = mSelectedMagazine.getSubscriptionStatus();
         selectedLayoutType = mSelectedMagazine.getLayoutType();
         mLatestIssueState = mSelectedMagazine.getLatestIssueState();
      }

      mInAppPrice = bundle.getDouble(KEY_IN_APP_PRICE);
      mDirectionFrom = bundle.getInt(KEY_DIRECTION_FROM);
      mSubscriptionPackages = bundle.getParcelableArrayList(KEY_SUBSCRIPTION_PACKAGES);
      mBoughtIds = MagazineResInfo.getInstance().getBoughtIds();
      mSubscriptionSetIds = MagazineResInfo.getInstance().getSubscriptionIds();
      // mAppId and mCurrencyText must be set before the two add calls below, which build product
      // ids and price text from them.
      mAppId = getString(R.string.app_id);
      mCurrencyText = getString(R.string.currency);

      // Order fixes the row order: subscription packages first, then the single issue appended
      // last.
      addSubscriptionProducts();
      addSingleIssueProduct();
      // The adapter is created after the rows are added and is given subscriptionItems; later
      // price updates only call notifyDataSetChanged.
      mAdapter = new BuyMagazineAdapter(subscriptionItems, new BuyMagazineAdapter.IOnRowLayoutListener() {
         @Override
         public void postPriceTextViewOffsetX(float offsetX) {
            priceLabel.setX(offsetX);
         }
      });
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      // Inflate layout
      view = inflater.inflate(R.layout.subscriptions_layout, container, false);
      // Find views for butterknife
      unbinder = ButterKnife.bind(this, view);

      return view;
   }

   @Override
   public void onStart() {
      super.onStart();
      // Registered here and removed in onStop, so list rebuilds on "filter_update_id_set" happen
      // only while the fragment is started.
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
            new IntentFilter("filter_update_id_set"));
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      setupToolbar();
      recyclerView.addItemDecoration(
            new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL,
                  R.drawable.shape_divider));
      recyclerView.setHasFixedSize(true);
      recyclerView.setAdapter(mAdapter);
      // Passes the same canonical class-name tag that showRestoreIssueDialog sets on its dialog,
      // linking that dialog to this listener.
      MessageDialogFragment.refreshMessageDialogFragmentListener(getActivity(), this,
            getClass().getCanonicalName());
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Reads the adapter's current selection; the key is defined above.
      outState.putInt(BUNDLE_SELECTED_POSITION, mAdapter.getSelectedItemPosition());
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onStop() {
      super.onStop();
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
   }

   @Override
   public void onDestroyView() {
      // Releases the ButterKnife bindings made in onCreateView before the view is torn down.
      unbinder.unbind();
      super.onDestroyView();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   private void setupToolbar() {
      Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
      Drawable drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close);

      toolBar.setNavigationIcon(drawable);
      // The close icon finishes the whole hosting activity, not just this fragment.
      toolBar.setNavigationOnClickListener(this::onNavigationIconClicked);

   }

   final void onNavigationIconClicked(View v) {
      getActivity().finish();
   }

   @OnClick(R.id.btn_purchase)
   public void onButtonClicked(View view) {
      switch (view.getId()) {
         case R.id.btn_purchase:
            // Only the purchase button is bound to this handler, so the default branch logs only.
            subscribeProduct();
            break;
         default:
            LogUtils.e("Unknown button clicked");
            break;
      }
   }

   @Override
   protected void onPurchaseSuccess(final Purchase purchase) {
      // When app_id is "1", every successful purchase is also consumed; onConsumeFinished only
      // logs the outcome.
      if (mAppId.equals("1")) {
         consume(purchase);
      }

      // Example: a subscription purchase has type magazineSet, so the set id is registered; a
      // single issue registers the magazine id.
      final String itemId =
            selectedProductType.equals(PRODUCT_MAGAZINE_SET) ? selectedProductSetId
                  : selectedProductMagazineId;

      // The magazine id is recorded as bought for both product types; set purchases also record
      // the set id.
      MagazineResInfo.getInstance().addBoughtIds(selectedProductMagazineId);

      if (selectedProductType.equals(PRODUCT_MAGAZINE_SET)) {
         MagazineResInfo.getInstance().addSubscriptionSetId(selectedProductSetId);
      }

      ArrayList<String> arrayList = new ArrayList<String>() {{
         add(purchase.getSku());
      }};

      // The product details are looked up again only to read the currency code that the server
      // registration needs.
      Map<String, InAppProductData> map =
            mBillingHelper.getProductDetailsList(arrayList, purchase.getItemType());

      // When no details come back, nothing is sent to the server, but navigation below still runs
      // in every case.
      if (map != null) {
         String currency = map.get(purchase.getSku()).getPriceCurrencyCode();
         // isAutoRenewing is sent as 1 or 0, and the purchase time as a decimal string of the
         // millisecond value.
         Call<Full_InAppPurchase> call = remoteApiManager.regInAppPurchase(
               RegInAppRequestModel.getInstance(itemId, selectedProductType,
                     mSelectedSubscriptionPackageId, purchase.getOrderId(),
                     purchase.getPackageName(), purchase.getSku(),
                     Long.toString(purchase.getPurchaseTime()),
                     purchase.getPurchaseState(), purchase.getToken(),
                     purchase.isAutoRenewing() ? 1 : 0, currency));
         if (call != null) {
            call.enqueue(regInAppCallback);
         } else {
            LogUtils.e("RegInAppPurchase() called with incorrect input.");
         }
      } else {
         LogUtils.e("Couldn't fetch product details from Play Store for SKU " + purchase.getSku());
      }
      // Navigate back to the screen the purchase was started from.
      navigateToMagazineViewer();
   }

   @Override
   protected void onItemAlreadyOwned() {
      super.onItemAlreadyOwned();
      // An already-owned item is handled by offering a restore instead of a new purchase.
      showRestoreIssueDialog();
   }

   private void showRestoreIssueDialog() {
      if (getActivity() != null) {
         // Both buttons come from string resources; the second, "restore", leads to
         // onDialogApproved.
         MessageDialogFragment alertDialog = new MessageDialogFragment()
               .setDialogType(2)
               .setTitle(getResources().getString(R.string.caution))
               .setDescription(getResources().getString(R.string.restore_confirmation_message))
               .setUniqueTag(getClass().getCanonicalName())
               .setOnPromptDialogListener(this)
               .setFirstButtonText(getResources().getString(R.string.close))
               .setSecondButtonText(getResources().getString(R.string.restore));
         alertDialog.showDialog(getActivity().getSupportFragmentManager());
      }
   }

   @Override
   public void onDialogApproved() {
      // The hosting activity receives RESULT_OK with the already-owned marker and then closes.
      Intent intent = new Intent();
      intent.putExtra(KEY_ITEM_ALREADY_OWNED, KEY_ITEM_ALREADY_OWNED_VALUE);
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();
   }

   @Override
   protected void onConsumeFinished(Purchase purchase, boolean isSuccessful) {
      if (isSuccessful) {
         LogUtils.i("Purchase with SKU " + purchase.getSku() + " successfully consumed.");
      } else {
         LogUtils.e("Error consuming purchase with SKU " + purchase.getSku());
      }
   }

   /**
    * Get the single issue of the selected magazine.
    * Then get the price information from play store.
    */
   private void addSingleIssueProduct() {
      // Returns without adding a row when the magazine is not payable against the bought ids, for
      // example when it is already bought.
      if (getActivity() == null) {
         return;
      }

      if (!MagazineUtils.isIssuePayable(mSelectedMagazine, mBoughtIds)) {
         return;
      }

      SubscriptionItem subscriptionItem = new SubscriptionItem();
      // The price is rounded up to build the product id; for example, a price of 4.5 becomes 5,
      // giving "com.jaltetix.jaltetix.single.5".
      int inAppCeilPrice = (int) Math.ceil(mSelectedMagazine.getInAppPrice());
      String stringAppPrice = Integer.toString(inAppCeilPrice);
      String issueProductId;
      // When app_id is "1", the id is derived from the price; otherwise the magazine's own product
      // id from the server is used.
      if (mAppId.equals("1")) {
         issueProductId = "com.jaltetix.jaltetix.single." + stringAppPrice;
      } else {
         issueProductId = mSelectedMagazine.getIapProductId();
      }
      if (!TextUtils.isEmpty(issueProductId)) {
         // Placeholder price text, the currency string followed by the unrounded price, shown
         // until billing details arrive.
         stringAppPrice = getString(R.string.currency) + mSelectedMagazine.getInAppPrice();
         subscriptionItem.setPriceWithSymbol(stringAppPrice);
         // Query product details only once billing setup is done
         if (!mBillingHelper.isSetupDone()) {
            mBillingHelper.startSetup(
                  result -> onSingleIssueSetupDone(issueProductId, subscriptionItem, result));
         } else {
            setupSingleIssueDetails(issueProductId, subscriptionItem);
         }
         // The row is added whether setup has finished or not; setupSingleIssueDetails later
         // updates the same item object and refreshes the adapter.
         subscriptionItem.setProductId(issueProductId);
         subscriptionItem.setSingleIssueName(getResources().getString(R.string.single_issue));
         subscriptionItem.setSingleIssue(true);
         subscriptionItems.add(subscriptionItem);
      } else {
         LogUtils.e("ProductID got NULL from server");
      }
   }

   final void onSingleIssueSetupDone(String issueProductId, SubscriptionItem subscriptionItem,
         IabResult result) {
      // The setup result is not checked; the details lookup runs either way and changes nothing
      // when it returns no data.
      setupSingleIssueDetails(issueProductId, subscriptionItem);
   }

   private void setupSingleIssueDetails(String issueProductId, SubscriptionItem subscriptionItem) {
      // Looks up the single product as an "inapp" type and overwrites the placeholder price with
      // the billing-service price.
      InAppProductData inAppProductData =
            mBillingHelper.getSingleInAppDataByProductID(issueProductId, "inapp");
      if (inAppProductData != null) {
         subscriptionItem.setPriceWithSymbol(inAppProductData.getPrice());
         mAdapter.notifyDataSetChanged();
      }
   }

   /**
    * Adds the subscription packages offered for the selected magazine.
    */
   private void addSubscriptionProducts() {
      // Check if we can even subscribe to this magazine.
      // Also check if we have subscriptionPrice packages to present.
      if (!MagazineUtils.isMagazineSubscribable(mSelectedMagazine, mSubscriptionSetIds)
            || !SUBSCRIPTION_STATUS_PAID.equals(mSubscriptionStatus)
            || mSubscriptionPackages == null) {
         // No rows are built when the magazine cannot be subscribed to, its status is not "paid",
         // or no packages were passed in.
         return;
      }

      ArrayList<String> skuList = new ArrayList<>();

      for (int i = 0; i < mSubscriptionPackages.size(); i++) {
         SubscriptionPackage subscriptionPackage = mSubscriptionPackages.get(i);
         SubscriptionItem subscriptionItem = new SubscriptionItem();
         // Example: a package price of 9.2 rounds up to 10, so with app_id "1" the product id is
         // "com.jaltetix.jaltetix.subscription.10".
         int subscriptionPrice = (int) Math.ceil(subscriptionPackage.getSubscriptionPrice());
         String strSubscriptionPrice = Integer.toString(subscriptionPrice);
         String subscriptionProductId;
         if (mAppId.equals("1")) {
            subscriptionProductId = "com.jaltetix.jaltetix.subscription." + strSubscriptionPrice;
         } else {
            subscriptionProductId = subscriptionPackage.getProductId();
         }
         // Packages with an empty product id are logged and skipped, so skuList holds exactly the
         // ids of the rows added here.
         if (!TextUtils.isEmpty(subscriptionProductId)) {
            skuList.add(subscriptionProductId);
            subscriptionItem.setProductId(subscriptionProductId);
            subscriptionItem.setNameFromCycle(getResources(), subscriptionPackage.getCycle());
            subscriptionItem.setIapSubscriptionPackageId(subscriptionPackage.getId());
            // Placeholder price text from the server price, replaced later when billing details
            // match this product id.
            subscriptionItem.setPriceWithSymbol(
                  mCurrencyText + subscriptionPackage.getSubscriptionPrice());
            subscriptionItem.setSingleIssue(false);
            subscriptionItems.add(subscriptionItem);
         } else {
            LogUtils.e("ProductID got NULL from server");
         }
      }

      // Setup is started only when needed; in both branches, prices are fetched for the collected
      // skuList as "subs" products.
      if (!mBillingHelper.isSetupDone()) {
         mBillingHelper.startSetup(result -> onSubscriptionSetupDone(skuList, result));
      } else {
         setupSubscriptionDetails(skuList);
      }
   }

   final void onSubscriptionSetupDone(ArrayList skuList, IabResult result) {
      setupSubscriptionDetails(skuList);
   }

   private void setupSubscriptionDetails(ArrayList<String> skuList) {
      // Queried as "subs", so the single-issue row, whose id is not in skuList, keeps its own
      // price.
      Map<String, InAppProductData> inAppDataMap = mBillingHelper.getProductDetailsList(skuList, "subs");
      if (inAppDataMap != null && !inAppDataMap.isEmpty()) {
         Collection<InAppProductData> billingServiceProducts = inAppDataMap.values();
         // Each row is matched by product id against the returned products; rows without a match
         // keep their placeholder price.
         for (SubscriptionItem subscriptionItem : subscriptionItems) {
            String productId = subscriptionItem.getProductId();
            for (InAppProductData billingItem : billingServiceProducts) {
               if (productId.equals(billingItem.getProductID())) {
                  subscriptionItem.setPriceWithSymbol(billingItem.getPrice());
                  break;
               }
            }
         }
         mAdapter.notifyDataSetChanged();
      } else {
         // Only logs the requested ids; the rows remain with their server prices.
         LogUtils.e("Play store returned no items matching specified productIDs. Finishing activity: " + Arrays.toString(
                      skuList.toArray()));
      }
   }

   /*-----------------------------------------------------*/
   /*------------- Purchasing and Navigation -------------*/
   /*-----------------------------------------------------*/

   /**
    * Method called when user clicks on the purchase button.
    */
   private void subscribeProduct() {
      //Check if user is already logged in or not
      if (SharedPreferenceUtils.isExitsUser() && mAdapter != null) {
         // With no selected row, the purchase button just closes the screen.
         SubscriptionItem subscriptionItem = mAdapter.getSelectedItem();
         if (subscriptionItem == null) {
            getActivity().finish();
         } else {
            boolean isSingleIssue = subscriptionItem.isSingleIssue();
            String productId = subscriptionItem.getProductId();
            // Stored before buying so onPurchaseSuccess can send it with the registration.
            mSelectedSubscriptionPackageId = subscriptionItem.getIapSubscriptionPackageId();

            if (isSingleIssue) {
               buySingleIssue(productId);
            } else { // Subscription Set
               buySubscription(productId);
            }
         }
      } else {
         // Show LoginFragment so the user can log in before purchasing.
         showLoginFragment();
      }
   }

   private void buySingleIssue(String productId) {
      // Single issues are always bought as "inapp" items with no extra payload.
      selectedProductType = PRODUCT_MAGAZINE;
      buy(productId, "inapp", RC_REQUEST, "");
   }

   private void buySubscription(String productId) {
      selectedProductType = PRODUCT_MAGAZINE_SET;

      // When app_id is "1" or restore is unavailable, subscription packages are bought as one-time
      // "inapp" items; otherwise as "subs", and only if the billing service supports
      // subscriptions.
      if (mAppId.equals("1") || !mJAppSettings.isRestoreAvailable()) {
         buy(productId, "inapp", RC_REQUEST, "");
      } else {
         if (!isSubscriptionSupported()) {
            LogUtils.e("Aib: Subscription not supported");
         } else {
            buy(productId, "subs", RC_REQUEST, "");
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Pass on the activity result to the helper for handling.
      if (mBillingHelper != null) {
         // Results the billing helper claims are only logged; when mBillingHelper is null, nothing
         // is forwarded.
         if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
         } else {
            LogUtils.i(
                  "onActivityResult handled by IABUtil. resultCode:" + resultCode + " requestCode:"
                        + requestCode);
         }
      }
   }

   /**
    * Navigates back depending on where the purchase flow was started from.
    */
   private void navigateToMagazineViewer() {
      // Any other source value leaves navigation to the user.
      switch (mDirectionFrom) {
         case IntentConstants.PAYMENT_FROM_READER:
            navigateFromReader();
            break;
         case IntentConstants.PAYMENT_FROM_SUBSCRIPTION:
            navigateFromSubscription();
            break;
      }
   }

   private void navigateFromSubscription() {
      // Both navigation paths reach the activity only when it implements OnSubscriptionListener;
      // otherwise nothing happens.
      if (getActivity() != null && getActivity() instanceof OnSubscriptionListener) {
         ((OnSubscriptionListener) getActivity()).navigateFromSubscription(
               selectedProductMagazineId,
               selectedLayoutType, mInAppPrice, mSubscriptionStatus, mLatestIssueState,
               mSubscriptionPackages, selectedProductType);
      }
   }

   private void navigateFromReader() {
      if (getActivity() != null && getActivity() instanceof OnSubscriptionListener) {
         ((OnSubscriptionListener) getActivity()).navigateFromReader(selectedProductType);
      }
   }

   /**
    * Receiver that rebuilds the product list when the id sets are updated.
    */
   private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         // Clear and fill the list again
         subscriptionItems.clear();
         // Rebuilds from scratch so rows no longer offered, such as an issue just bought,
         // disappear.
         addSubscriptionProducts();
         addSingleIssueProduct();
         // If the adapter size is zero we finish the activity
         if (mAdapter.getItemCount() == 0) {
            // An empty list means nothing is left to buy, so the screen closes.
            getActivity().finish();
         }
      }
   };

   Callback<FullSubscription> subscriptionCallback = new Callback<FullSubscription>() {
      @Override
      public void onResponse(Call<FullSubscription> call, Response<FullSubscription> response) {
         if (response != null && response.body() != null && response.body() != null
               && response.body().getResponse() != null) {
            GetSubscriptions subscriptionData = response.body().getResponse().getSubscriptions();
            if (subscriptionData != null && subscriptionData.getSubScriptions() != null) {
               List<Subscription> subscriptionDataIds = subscriptionData.getSubScriptions();
               // Collecting into a HashSet collapses duplicate set ids before replacing the stored
               // subscription set ids.
               Set<String> setIds = new HashSet<>();
               for (Subscription subscriptionDataId : subscriptionDataIds) {
                  setIds.add(subscriptionDataId.getSetId());
               }
               // Set subscription Id set which are found from webservice
               MagazineResInfo.getInstance().setSubscriptionSetIds(setIds);
               mSubRequestCount++;
            }
         }
      }

      @Override
      public void onFailure(Call<FullSubscription> call, Throwable t) {
         mSubRequestCount++;
      }
   };

   Callback<Full_BoughtMagazine> boughtMagazineCallback = new Callback<Full_BoughtMagazine>() {

      @Override
      public void onResponse(Call<Full_BoughtMagazine> call,
            Response<Full_BoughtMagazine> response) {
         if (response != null && response.body() != null && response.body() != null
               && response.body().getResponse() != null) {
            GetBoughtMagazineIds boughMagazineIds =
                  response.body().getResponse().getBoughtMagazineIds();
            // Status 0 is treated as success; any other status leaves the stored bought ids
            // unchanged.
            if (boughMagazineIds != null && boughMagazineIds.getStatus() == 0) {
               MagazineResInfo.getInstance()
                     .setBoughtIds(boughMagazineIds.getBoughtMagazineIds());
               mSubRequestCount++;
            }
         }
      }

      @Override
      public void onFailure(Call<Full_BoughtMagazine> call, Throwable t) {
         mSubRequestCount++;
      }
   };

   /**
    * Service call to get the subscriptions.
    */
   public void getSubscriptions() {
      // Each started call is kept in mCalls after being enqueued.
      Call<FullSubscription> subscriptionCall = remoteApiManager.getSubscriptions();
      subscriptionCall.enqueue(subscriptionCallback);
      mCalls.add(subscriptionCall);
   }

   public void getBoughtIssues() {
      Call<Full_BoughtMagazine> boughtIdsCall = remoteApiManager.getBoughtMagazineIds();
      boughtIdsCall.enqueue(boughtMagazineCallback);
      mCalls.add(boughtIdsCall);
   }

   private Callback<Full_InAppPurchase> regInAppCallback = new Callback<Full_InAppPurchase>() {
      @Override
      public void onResponse(Call<Full_InAppPurchase> call,
            Response<Full_InAppPurchase> response) {
         if (response != null && response.body() != null && response.body().getResponse() != null) {
            ReginAppPurchaseBulk reginAppPurchase =
                  response.body().getResponse().getRegInAppPurchase();
            // On status 0, both id sets are refreshed from the server so they include the new
            // purchase.
            if (reginAppPurchase != null && reginAppPurchase.getRegInAppPurchase().getStatus()
                  == 0) { // Success
               getSubscriptions();
               getBoughtIssues();
            }
         }
      }

      @Override
      public void onFailure(Call<Full_InAppPurchase> call, Throwable t) {
         LogUtils.e("Failed to send regInApp: " + t.getMessage());
      }
   };

   private void showLoginFragment() {
      // Lock orientation while the login page is shown
      DeviceUtils.lockOrientation(getActivity());

      // Requires a DialogManagerFragment parent, since the login page is shown by flipping that
      // parent's page.
      LoginFragment loginFragment = LoginFragment.newFragment();
      loginFragment.setOnLoginCompleteListener(new IPurchaseCompleteListener() {
         @Override
         public void completePurchase() {
            completePurchaseAction();
         }
      });
      ((DialogManagerFragment) getParentFragment()).flipPage(loginFragment, "");
   }

   final void completePurchaseAction() {
      // Retries the purchase with the current selection now that a user exists, then unlocks the
      // orientation locked in showLoginFragment.
      subscribeProduct();
      // Restore the orientation locked before login.
      DeviceUtils.restoreOrientation(getActivity());
   }

}
