/*
 * Shows a subscription screen shared by several app variants, picking a layout, product IDs and
 * visible purchase buttons from BibleReadingCommon flags. onCreate builds the SKUs from the
 * package name, then starts IabHelper setup; its callback reads owned subscriptions, fills the
 * restore data and only then enables the purchase buttons. Button taps launch purchase flows whose
 * results come back through onActivityResult to onIabPurchaseFinished, which records them with
 * SubscriptionHandling. updateForSubChange redraws the current-subscription text from
 * SecureDatabase and runs again when local broadcasts arrive while the activity is resumed. Amazon
 * builds use PurchasingService instead of IabHelper.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.AmazonSku;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.model.SubscriptionHandling;
import com.melrevia.biblereadinglibrary.store.IabHelper;
import com.melrevia.biblereadinglibrary.store.IabResult;
import com.melrevia.biblereadinglibrary.store.Inventory;
import com.melrevia.biblereadinglibrary.store.Purchase;
import com.amazon.device.iap.PurchasingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both billing listener interfaces so the activity itself, returned by getActivity, can
 * be cast and passed as the purchase-finished callback.
 */
@SuppressLint("SimpleDateFormat")
public class BibleReadingSubscriptionActivity extends BibleReadingBaseActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Product IDs filled once in onCreate from the package name and app flags, and compared
     * against purchase SKUs in onIabPurchaseFinished; they are null before onCreate runs.
     */
    public String ONEMONTHONLINESUB;
    public String TWELVEMONTHONLINESUB;
    public String ONEMONTHOFFLINESUB;
    public String TWELVEMONTHOFFLINESUB;

    // Debug tag, for logging
    public static final String TAG = "PURCHASE";

    /**
     * Owned subscriptions parsed in the setup callback, null until setup succeeds. Restore uses
     * one index into this array, mExistingPurchaseJson and mExistingSignatures, so all three must
     * keep the same order.
     */
    public JSONArray mExistingPurchaseData;
    /**
     * Raw signed purchase JSON strings from the owned-items bundle, paired by position with
     * mExistingSignatures.
     */
    private List<String> mExistingPurchaseJson;
    private List<String> mExistingSignatures;

    // The helper object
    public IabHelper mHelper = null;
    /**
     * Assigned in onCreate before setup starts, so it is non-null by the time the setup callback
     * queries inventory in Lent mode.
     */
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;
    public TextView mLentPurchasedMessage;
    public TextView mLentWelcome;
    public TextView mLentWelcome2;
    public View mLentWelcome5;
    public TextView mLentWelcome4;
    public Button mReturnToLent;
    public TextView mRestoreDescription;
    public TextView mHymnsFAQsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lent takes precedence over the hymns sign-in layout. Views missing from the chosen
        // layout come back null from findViewById, which is why several of them are null-checked
        // further down.
        if(BibleReadingCommon.getInstance().IsLentReflections()) {
            setContentView(R.layout.activity_subscription_hymns_lent);
        } else
           if(BibleReadingCommon.getInstance().offerHymnsLogin()) {
               setContentView(R.layout.activity_subscription_hymns);
           } else {
               setContentView(R.layout.activity_subscription);
           }
        // Example: for package com.x a DayByDay build gets com.x.android.1.month and every other
        // build com.x.android.1.months; Lent then replaces the value with its fixed ID.
        if(BibleReadingCommon.getInstance().IsDayByDay()) {
            ONEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.1.month";
        } else {
            ONEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.1.months";
        }
        if(BibleReadingCommon.getInstance().IsLentReflections()) {
            ONEMONTHONLINESUB ="com.melrevia.lentreflections2018.all";
        }
        // Example: for package com.x Daily Prayer sells com.x.android.12.months.v2, while the
        // older com.x.android.12.months ID is still recognised by the 12-month button as the plan
        // to replace.
        if(BibleReadingCommon.getInstance().IsDailyPrayer()) {
            TWELVEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.12.months.v2";
        } else {
            TWELVEMONTHONLINESUB = getApplicationContext().getPackageName() + ".android.12.months";
        }
        ONEMONTHOFFLINESUB = getApplicationContext().getPackageName() + ".android.offline.1.months";
        TWELVEMONTHOFFLINESUB = getApplicationContext().getPackageName() + ".android.offline.12.months";

        mRestoreDescription = (TextView) findViewById(R.id.restore_description);
        mRestore = (Button) findViewById(R.id.restore_subscription);

        mHymnsLogonLayout = (LinearLayout)findViewById(R.id.HymnsSignInSection);
        mHymnsLoginButton = (Button) findViewById(R.id.hymnsSignInButton);
        mhymnsEmail = (EditText)findViewById(R.id.hymnsEmail);
        mhymnsPassword = (EditText)findViewById(R.id.hymnsPassword);
        mSignInLabel = (TextView) findViewById(R.id.HymnSignInButton);
        mHymnsLoginDetail = (TextView) findViewById(R.id.textView3);
        mExistingSub = (TextView) findViewById(R.id.ExistingSub);
        mExpiryDate = (TextView) findViewById(R.id.ExpiryDate);
        mServiceName = (TextView) findViewById(R.id.textView6);
        mSubscriptionDetail = (TextView) findViewById(R.id.subscription_description);
        mHymnsFAQsText = (TextView) findViewById(R.id.FAQsText);
        mPrivacyPolicyText = (TextView) findViewById(R.id.PrivacyText);
        mReturnToLent = (Button) findViewById(R.id.WelcomeToLent3);
        mLentPurchasedMessage = (TextView) findViewById(R.id.ExistingSub);
        mLentWelcome = (TextView) findViewById(R.id.WelcomeToLent);
        mLentWelcome2 = (TextView) findViewById(R.id.WelcomeToLent2);
        mLentWelcome4 = (TextView) findViewById(R.id.WelcomeToLent4);
        mLentWelcome5 = findViewById(R.id.WelcomeToLent5);

        mSub1 = (Button) findViewById(R.id.subscription_1);
        mSub12 = (Button) findViewById(R.id.subscription_12);
        mSubOffline1 = (Button) findViewById(R.id.subscription__offline_1);
        mSubOffline12 = (Button) findViewById(R.id.subscription__offline_12);
        mSubOfflineAmazon = (Button) findViewById(R.id.subscription__offline_amazon);
        // Purchase buttons stay disabled until billing setup has finished
        mSub1.setEnabled(false);
        mSub12.setEnabled(false);
        mSubOffline1.setEnabled(false);
        mSubOffline12.setEnabled(false);

        // Per-variant button set: Daily Prayer keeps only the 12-month online button, Sunday
        // Worship drops the 1-month ones, Time To Pray keeps only offline 12-month, Lent relabels
        // mSub1 as a one-off purchase, and every other variant hides the offline buttons.
        if(BibleReadingCommon.getInstance().IsDailyPrayer()) {
            mSub1.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
        } else if(BibleReadingCommon.getInstance().IsSundayWorship()) {
            mSub1.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
        } else if(BibleReadingCommon.getInstance().IsTimeToPray()) {
            mSub1.setVisibility(View.GONE);
            mSub12.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
        } else if(BibleReadingCommon.getInstance().IsLentReflections()) {
            mSub1.setText("Buy Lent Reflections");
            mSub12.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
        } else {
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
        };

        // Amazon builds hide every IabHelper button and always show restore, which in that mode
        // asks PurchasingService for purchase updates instead of reading Play data.
        if(BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
            mSub1.setVisibility(View.GONE);
            mSub12.setVisibility(View.GONE);
            mSubOffline1.setVisibility(View.GONE);
            mSubOffline12.setVisibility(View.GONE);
            mRestore.setVisibility(View.VISIBLE);
        } else {
            if(mSubOfflineAmazon != null) mSubOfflineAmazon.setVisibility(View.GONE);
        }

        if(mHymnsLogonLayout != null) mHymnsLogonLayout.setVisibility(View.GONE);

        // Loaded once here; this instance's subscriptionValid result is read further down, while
        // the listeners make fresh SubscriptionHandling objects when they need one.
        final SubscriptionHandling subsHandling = new SubscriptionHandling();
        subsHandling.load(getApplicationContext());

        if(BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
            mHymnsLoginDetail.setText("Sign in to your songbook-store.example account to restore an existing subscription. You cannot share an amazon subscription with other devices. To create a new account go to songbook-store.example");
            mServiceName.setText("Amazon Subscription");
            mSubscriptionDetail.setText("Subscribe with you Amazon account. All subscriptions will renew automatically until cancelled.");
        }

        mRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {
                   if(BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
                       PurchasingService.getPurchaseUpdates(true);
                   } else {
                        // Picks the owned purchase with the largest purchaseTime. Example: times
                        // 1000, 3000, 2000 give latestIndex 1. Ties keep the earlier entry because
                        // the test is strict, and if no time is above zero nothing is restored.
                        long latestTime = 0;
                        JSONObject latestItem = null;
                        int latestIndex = -1;
                        for (int i = 0; i < mExistingPurchaseData.length(); i++) {
                            JSONObject thisItem = mExistingPurchaseData.getJSONObject(i);
                            long thisTime = thisItem.getLong("purchaseTime");
                            if (thisTime > latestTime) {
                                latestTime = thisTime;
                                latestItem = thisItem;
                                latestIndex = i;
                            }
                        }
                        // The index found in the parsed array is reused on the raw JSON and
                        // signature lists, so it must be in range for both before they are read.
                        if (latestItem != null && mExistingPurchaseJson != null && mExistingSignatures != null
                                && latestIndex < mExistingPurchaseJson.size() && latestIndex < mExistingSignatures.size()) {
                            String signedData = mExistingPurchaseJson.get(latestIndex);
                            String signature = mExistingSignatures.get(latestIndex);
                            // Only a verified purchase is stored, after which the screen closes; a
                            // failed check just logs and leaves the screen open.
                            if (verifyPurchaseSignature(signedData, signature)) {
                                Purchase info = new Purchase("subs", signedData, signature);
                                SubscriptionHandling subsHandling = new SubscriptionHandling();
                                subsHandling.add(getApplicationContext(), info);
                                BibleReadingSubscriptionActivity.this.finish();
                            } else {
                                Log.d(TAG, "Purchase signature verification failed.");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Used only for the Lent one-off product: if inventory holds it, the Lent flag is stored
        // and the screen is refreshed.
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Listener that's called when we finish querying the items and subscriptions we own
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                try {
                    Log.d(TAG, "Query inventory For Purchase finished.");
                    // mHelper is nulled in onDestroy, so this stops a late callback from touching
                    // a destroyed activity.
                    if (mHelper == null) return;
                    if (result.isFailure()) {
                        Log.v(TAG, "PURCHSE RESULT ERROR- NO PURCHASE AVAILABLE");
                    } else {
                         // does the user have the premium upgrade?
                        Log.v(TAG, "Query inventory For Purchase was successful.");
                        // Only ONEMONTHONLINESUB is looked up, which in Lent mode holds the fixed
                        // Lent product ID.
                        Purchase premiumPurchase = inventory.getPurchase(ONEMONTHONLINESUB);
                        if(premiumPurchase != null) {
                            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                                    "MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writes the same preference key as the Lent success branch of
                            // onIabPurchaseFinished, so either path marks the purchase as owned.
                            editor.putBoolean("LentReflections2018Valid", Boolean.TRUE);
                            editor.apply();
                            updateForSubChange();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The key passed here is the same one verifyPurchaseSignature decodes as the RSA public
        // key.
        mHelper = new IabHelper(this, BibleReadingCommon.getInstance().getKey());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                if (result.isSuccess()) {
                     try {
                        String mPackageName = getApplicationContext().getPackageName();
                        // Asks the billing service for owned items of type subs with API version 3
                        // and a null continuation token, so only the first page of results is
                        // read.
                        Bundle ownedItems = mHelper.getService().getPurchases(3, getApplicationContext().getPackageName(), "subs", null);
                        String purchaseData = ownedItems.getParcelableArrayList("INAPP_PURCHASE_DATA_LIST").toString();
                        // The raw strings and signatures kept here feed the restore button; the
                        // string form of the same list is parsed into mExistingPurchaseData below.
                        mExistingPurchaseJson = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        mExistingSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        Log.d("SubscriptionActivity", purchaseData);
                        // Lent mode also runs the async inventory query; it runs in the background
                        // and does not hold up the button enabling below.
                        if(BibleReadingCommon.getInstance().IsLentReflections()) {
                            try {
                                mHelper.queryInventoryAsync(mGotInventoryListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            String InAppList = "result=" + result + " " + purchaseData;
                        }
                        // Restore and its description are shown only when at least one owned
                        // subscription was returned; an empty list hides both.
                        mExistingPurchaseData = new JSONArray(purchaseData);
                        mRestore.setVisibility((mExistingPurchaseData.length()==0)?View.GONE:View.VISIBLE);
                        mRestoreDescription.setVisibility((mExistingPurchaseData.length()==0)?View.GONE:View.VISIBLE);
                        // Purchase buttons are enabled only on this path, so a failed setup or an
                        // exception above leaves them disabled.
                        mSub1.setEnabled(true);
                        mSub12.setEnabled(true);
                        mSubOffline1.setEnabled(true);
                        mSubOffline12.setEnabled(true);

                        // Perform this button click if we should upgrade for daily prayer
                        Boolean openUpgradeScreen = getIntent().getBooleanExtra("UpgradeSubscription", false);
                        if(openUpgradeScreen == true && BibleReadingCommon.getInstance().IsDailyPrayer())
                        {
                            mSub12.performClick();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The status view exists only in some layouts, hence the null check before it is used.
        final TextView status = (TextView)findViewById(R.id.subscription_status);
        final SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy");
        // Stored seconds become milliseconds plus a fixed offset. Example: getSubTo() of 1000
        // gives 1,000,000 + 978,307,200,000 = 978,308,200,000 ms.
        final long sub_to = SecureDatabase.getInstance().getSubTo() * 1000L + 978307200000L;

        Boolean hasValidSubscription = subsHandling.subscriptionValid();
        Log.d("SUB ID","SUB ID" + SecureDatabase.getInstance().getSubscriptionId() );

        if(status != null) {
             // The Daily Prayer free-version text is set in its own if, so a type 0 subscription
             // keeps it, while types 1 to 4 each write their own renewal message.
             if(BibleReadingCommon.getInstance().IsDailyPrayer() && SecureDatabase.getInstance().getSubType() == 0) {
                status.setText("You currently have the free version of Daily Prayer with online only Bible readings. Subscribe below for offline version.");
            }

             if (SecureDatabase.getInstance().getSubType() == 1) {
                status.setText("You currently have a recurring online 1 Month subscription.\nRenewal date: " + df.format(sub_to));
            }
            else if (SecureDatabase.getInstance().getSubType() == 2) {
                status.setText("You currently have a recurring online 12 Month subscription.\nRenewal date: " + df.format(sub_to));
            }
            else if (SecureDatabase.getInstance().getSubType() == 3) {
                status.setText("You currently have a recurring offline 1 Month subscription.\nRenewal date: " + df.format(sub_to));
            }
            else if (SecureDatabase.getInstance().getSubType() == 4) {
                status.setText("You currently have a recurring offline 12 Month subscription.\nRenewal date: " + df.format(sub_to));
            }
        }

        // Hymns sign-in wiring applies only to variants that offer it; updateForSubChange runs
        // first so the sign-in button label is already Sign in or Log out before any click.
        if(BibleReadingCommon.getInstance().offerHymnsLogin()) {

            updateForSubChange();

            // Tapping the label toggles the sign-in form, which onCreate hid at start.
            mSignInLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (mHymnsLogonLayout.getVisibility() == View.GONE) {
                            mHymnsLogonLayout.setVisibility(View.VISIBLE);
                        } else {
                            mHymnsLogonLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Captured so the anonymous listeners below can hand the activity to
            // SubscriptionHandling, since this inside them refers to the listener.
            final Activity activity = this;

            mHymnsLoginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Button aButton = (Button) view;
                        // The button text set by updateForSubChange picks the action: exactly Sign
                        // in logs in with the typed credentials, and any other text logs out.
                        if (aButton.getText().equals("Sign in")) {
                            String email = mhymnsEmail.getText().toString();
                            String password = mhymnsPassword.getText().toString();
                            SubscriptionHandling subsHandling = new SubscriptionHandling();
                            subsHandling.login(email, password, activity);
                        } else {
                            // log out
                            SubscriptionHandling subsHandling = new SubscriptionHandling();
                            subsHandling.logoutHymns(activity);

                        }
                        // Hides the soft keyboard after either action so the form result is not
                        // covered.
                        View viewFocus = getCurrentFocus();
                        if (viewFocus != null) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Opens the FAQ page in whatever app handles ACTION_VIEW; a failure such as no handler
            // is caught and logged.
            mHymnsFAQsText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        String url = "http://publisher-site.example/hymns-support-and-faq/";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if(mPrivacyPolicyText != null) {
            mPrivacyPolicyText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        String url = "https://publisher-site.example/privacy-policy/";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Lent sells a one-off item through launchPurchaseFlow; every other variant starts a
        // subscription flow with no SKUs to replace.
        mSub1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (BibleReadingCommon.getInstance().IsLentReflections()) {
                        mHelper.launchPurchaseFlow(getActivity(), ONEMONTHONLINESUB, 1, (IabHelper.OnIabPurchaseFinishedListener) getActivity());
                    } else {
                        mHelper.launchSubscriptionPurchaseFlow(getActivity(), ONEMONTHONLINESUB, 1, (IabHelper.OnIabPurchaseFinishedListener) getActivity(), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mSub12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // oldSkus stays null unless a Daily Prayer user holds a valid subscription on
                    // the old 12-month ID, in which case that ID is passed so the v2 plan replaces
                    // it.
                    List<String> oldSkus = null;
                    if(BibleReadingCommon.getInstance().IsDailyPrayer())
                    { // only do this for daily prayer
                        String oldSubScribeId = getApplicationContext().getPackageName() + ".android.12.months";
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        String subId = prefs.getString("SubscriptionProductID", "");
                        SubscriptionHandling subsHandling = new SubscriptionHandling();
                        Boolean subscriptionValid = subsHandling.subscriptionValid();

                        if (oldSubScribeId.equals(subId) && subscriptionValid == true) {
                            // The active subscription is the older one, so replace it with the new one
                            oldSkus = Arrays.asList(oldSubScribeId);
                        }
                    }
                    mHelper.launchSubscriptionPurchaseFlow(getActivity(), TWELVEMONTHONLINESUB, 1, (IabHelper.OnIabPurchaseFinishedListener) getActivity(), oldSkus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Offline subscriptions take the same path as online ones; onIabPurchaseFinished tells
        // them apart by SKU.
        mSubOffline1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    mHelper.launchSubscriptionPurchaseFlow(getActivity(), ONEMONTHOFFLINESUB, 1, (IabHelper.OnIabPurchaseFinishedListener) getActivity(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mSubOffline12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    mHelper.launchSubscriptionPurchaseFlow(getActivity(), TWELVEMONTHOFFLINESUB, 1, (IabHelper.OnIabPurchaseFinishedListener) getActivity(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Lent layout only; the button just closes the screen.
        if(mReturnToLent != null) {
            mReturnToLent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }
        // Amazon purchases go through PurchasingService, and no result callback for them is
        // handled in this class.
        if(mSubOfflineAmazon != null) {
            mSubOfflineAmazon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        PurchasingService.purchase(AmazonSku.Amazon_SUBS.getSku());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    } //end of onCreate

    /**
     * Redraws sign-in state, the current subscription text and variant-specific buttons from
     * SecureDatabase and SubscriptionHandling. It uses the sign-in views without null checks, so
     * it expects a layout that contains them; it is called from onCreate for hymns variants, after
     * Lent purchases and on BRFSubscriptionUpdate broadcasts.
     */
    private void updateForSubChange() {
        String duration;
        SubscriptionHandling subsHandling = new SubscriptionHandling();

        // The stored email is prefilled whether or not a token exists, so the form keeps it after
        // logout.
        String aString = SecureDatabase.getInstance().getHymnsEmail();
        mhymnsEmail.setText(aString);
        aString = SecureDatabase.getInstance().getHymnsToken();

        // A non-null, non-empty hymns token counts as signed in and turns the button into Log out;
        // otherwise the form is collapsed and the button reset to Sign in.
        if (aString != null && aString.equals("") == false) {
            mSignInLabel.setText("Signed in as " + SecureDatabase.getInstance().getHymnsEmail());
            mHymnsLoginButton.setText("Log out");
            boolean validHymnsSub = subsHandling.hymnsSubscriptionValid();
            long sub_to =  SecureDatabase.getInstance().getHymnsSubTo() * 1000L + 978307200000L;
            String title = SecureDatabase.getInstance().getHymnsTitle();
        } else {
            mHymnsLogonLayout.setVisibility(View.GONE);
            mSignInLabel.setText("Sign in to songbook-store.example");
            mHymnsLoginButton.setText("Sign in");
        }

        // When hymns data should be used, its duration and provider describe the subscription;
        // otherwise the numeric sub type is mapped to a label.
        boolean shouldUseHymns = subsHandling.shouldUseHymns();
        final SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy");
        long sub_to = SecureDatabase.getInstance().getSubTo() * 1000L + 978307200000L;

        if(shouldUseHymns == true) {
            String newText = "Expiry Date: " + df.format(sub_to);
            String text = "Existing Sub: ";
            String title;
            duration = SecureDatabase.getInstance().getHymnsDuration();
            String provider = SecureDatabase.getInstance().getHymnsSubProvider();
            // An empty duration swaps the provider for a fixed full off-line label, so the title
            // never starts with just a blank duration.
            if(duration.length() == 0) provider = "Full off-line (songbook-store.example web)";
            title = duration + " " + provider;
            text +=  title;
            mExistingSub.setText(text);
            mExpiryDate.setText(newText);
        } else {
            String newText = "Expiry Date: " + df.format(sub_to);
            String text = "Existing Sub: ";
            String title = "";
            // Type codes: 0 trial, or the free basic tier with no expiry for Daily Prayer and Time
            // To Pray; 1 and 2 online 1 and 12 months; 3 and 4 offline 1 and 12 months. Any other
            // value leaves the title empty.
            int len = SecureDatabase.getInstance().getSubType();
            if(len == 0) {
                 title = "Trial Subscription";
                if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
                {
                    // for these apps subscription type 0 is the free version
                    title = "free Basic on-line";
                    newText = "Expiry Date: -";
                }
            }

            if (len == 1) {
                title = "1 month (Google Play)";
            } else if (len == 2) {
                if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
                {
                    // for these apps the 12 month subscription is shown as the offline version
                    title = "12 months Full off-line (Google Play)";
                } else {
                    title = "12 months  (Google Play)";
                }
            } else if (len == 3) {
                title = "1 month Full off-line (Google Play)";
            } else if (len == 4) {
                title = "12 months Full off-line (Google Play)";
            }
            if(BibleReadingCommon.getInstance().IsReflections());
            text +=  title;
            // Lent replaces the whole text, so the mapped title is never shown there.
            if(BibleReadingCommon.getInstance().IsLentReflections()) {
                text = "No purchase found.";
            }
            mExistingSub.setText(text);
            if(mExpiryDate != null) mExpiryDate.setText(newText);
        }

        if (BibleReadingCommon.getInstance().IsDailyPrayer()) {
            // Hide the 12 month option until two weeks before the subscription expires
            long expiry_Millis = sub_to;
            // 24 * 60 * 60 * 1000 * 14 = 1,209,600,000, which still fits in an int, so no overflow
            // happens before it is widened to long.
            long twoWeeksMillis = 24 * 60 * 60 * 1000 * 14;
            long fifteenthDayBeforeExpiry = expiry_Millis - twoWeeksMillis;
            long nowTimeStamp = System.currentTimeMillis();
            // sub_to here is the main subscription expiry, not the hymns one. The button is hidden
            // while now is earlier than expiry minus 14 days, and shown from that point on.
            boolean iAmAfterTheFifteenthDayBeforeExpiry = nowTimeStamp < fifteenthDayBeforeExpiry;
            if(iAmAfterTheFifteenthDayBeforeExpiry == true)
            {
                mSub12.setVisibility(View.GONE);
            }
        }

        // Lent shows the unlocked state and disables purchase when a subscription is valid;
        // otherwise it restores the welcome views and re-enables the buy button.
        if(BibleReadingCommon.getInstance().IsLentReflections()) {
            if (subsHandling.subscriptionValid()) {
                mLentPurchasedMessage.setText("All readings unlocked");
                mLentWelcome.setVisibility(View.GONE);
                mLentWelcome2.setVisibility(View.GONE);
                mLentWelcome4.setVisibility(View.GONE);
                mLentWelcome5.setVisibility(View.GONE);
                mReturnToLent.setVisibility(View.GONE);
                mSub1.setEnabled(false);
            } else {
                mLentPurchasedMessage.setText("No purchase found");
                mLentWelcome.setVisibility(View.VISIBLE);
                mLentWelcome2.setVisibility(View.VISIBLE);
                mLentWelcome4.setVisibility(View.VISIBLE);
                mLentWelcome5.setVisibility(View.VISIBLE);
                mReturnToLent.setVisibility(View.VISIBLE);
                mSub1.setEnabled(true);
            }
        }

        // Amazon state is written last, so it overrides the text above whenever an Amazon
        // subscription has ever existed.
        if(BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
            // Show the state of an existing or cancelled Amazon subscription
            subsHandling.setContext(getApplicationContext());
            Date endDateAmazon = subsHandling.amazonSubscriptionCancelDate();
            Boolean bHaveHadAmazonSubscription = subsHandling.hasHadAmazonSubscription();
            if (bHaveHadAmazonSubscription == true) {
                if (subsHandling.amazonSubscriptionValid()) {
                    mExistingSub.setText("Existing Sub: Amazon Subscription");
                    mExpiryDate.setText("Expiry Date: Active");
                }
                else {
                    // A cancelled or expired Amazon subscription is shown only if no hymns
                    // subscription is valid and a cancel date is known; otherwise the earlier text
                    // stays.
                    if (subsHandling.hymnsSubscriptionValid()==false && endDateAmazon != null) {
                        // format end date
                        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        String strDate = dateFormat.format(endDateAmazon);
                        mExistingSub.setText("Existing Sub: Cancelled/Expired Amazon Subscription");
                        mExpiryDate.setText("Expiry Date: " + strDate);
                    }
                }
            }
        }

    }

    /**
     * Forwards the activity result so mHelper can finish the purchase flows launched by the
     * buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives every flow started by the buttons, because getActivity is passed as their listener.
     * On success info carries the SKU that picks the branch.
     */
    @Override
    public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
        Log.d("RESULT BACK", result.getMessage() + " " + result.getResponse() + " "+ result.isFailure());
        if(info != null) {
            Log.d("RESULT PURCHASE INFO", info.getToken() + " " + info.getOriginalJson());
        } else {
           Log.d("RESULT PURCHASE INFO", "NULL");
        }

        // In Lent mode only the Lent product is recognised; it sets the same preference flag as
        // the inventory listener and redraws the screen.
        if(BibleReadingCommon.getInstance().IsLentReflections())
           {
            String resultStr = "result.isFailure(" + result.isFailure() + ")" + result;
            if (info != null) resultStr += info;
            if (result.isFailure()) {
                // Oh noes, there was a problem.
                // 7: item already owned
                if (result.getResponse() == 7) {
                }
            } else if (ONEMONTHONLINESUB.equals(info.getSku())) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                        "MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("LentReflections2018Valid", Boolean.TRUE);
                editor.apply();
                updateForSubChange();
            }
        } else {
            // Any of the four SKUs is stored through SubscriptionHandling.add; a purchase with a
            // different SKU is logged above and not stored.
            if (result.isFailure()) {
                // Oh noes, there was a problem.
                // 7: item already owned
                if (result.getResponse() == 7) {
                }
            }
            else if (ONEMONTHONLINESUB.equals(info.getSku())) {
                Log.d(TAG, info.toString());
                SubscriptionHandling subsHandling = new SubscriptionHandling();
                subsHandling.add(getApplicationContext(), info);
            } else if (TWELVEMONTHONLINESUB.equals(info.getSku())) {
                Log.d(TAG, info.toString());
                SubscriptionHandling subsHandling = new SubscriptionHandling();
                subsHandling.add(getApplicationContext(), info);
            }
            else if (ONEMONTHOFFLINESUB.equals(info.getSku())) {
                Log.d(TAG, info.toString());
                SubscriptionHandling subsHandling = new SubscriptionHandling();
                subsHandling.add(getApplicationContext(), info);
            } else if (TWELVEMONTHOFFLINESUB.equals(info.getSku())) {
                Log.d(TAG, info.toString());
                SubscriptionHandling subsHandling = new SubscriptionHandling();
                subsHandling.add(getApplicationContext(), info);
            }
        }
    }

    /**
     * Setup in onCreate uses its own anonymous listener, so this one only logs whatever result it
     * is given.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            // The billing setup worked
            Log.d("SETUP","In-app Billing set up"+ result);
        } else {
            // The billing setup didn't
            Log.d("SETUP","Problem setting up In-app Billing: " + result );
        }
    }

    /**
     * Gives anonymous listeners a reference to the activity, which is also cast to
     * OnIabPurchaseFinishedListener.
     */
    public Activity getActivity(){
        return this;
    }

    /**
     * Returns true only when signature is a valid SHA1withRSA signature over the UTF-8 bytes of
     * signedData. Null data, a null or empty signature, or any decoding or crypto exception all
     * give false.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature) {
        if (signedData == null || signature == null || signature.length() == 0) return false;
        try {
            // The key string is Base64 decoded and read as an X.509 encoded RSA public key.
            byte[] keyBytes = Base64.decode(BibleReadingCommon.getInstance().getKey(), Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Handles two local broadcasts: BRFSubscriptionAdded closes the screen and
     * BRFSubscriptionUpdate redraws it. It only receives while the activity is resumed.
     */
    private class SubsAddedListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both actions are checked separately, but one intent has only one action, so at most
            // one branch runs.
            if(intent.getAction().equals("BRFSubscriptionAdded"))
            {
                close();
            }
            if(intent.getAction().equals("BRFSubscriptionUpdate"))
            {
                Log.d("SUBSCRIPTIONUPDATE", intent.getAction());
                updateForSubChange();
            }
        }
    }

    /**
     * Non-null only between onResume and onPause, which keeps the receiver from being registered
     * twice.
     */
    private SubsAddedListener mSubsAddedListener;
    public TextView mExistingSub;
    public TextView mExpiryDate;
    public TextView mSignInLabel;
    public TextView mHymnsLoginDetail;
    public TextView mServiceName;
    public TextView mSubscriptionDetail;
    public TextView mPrivacyPolicyText;
    public EditText mhymnsPassword;
    public EditText mhymnsEmail;
    public Button mHymnsLoginButton;
    public LinearLayout mHymnsLogonLayout;
    public Button mSubOffline12;
    public Button mSubOffline1;
    public Button mSubOfflineAmazon;
    public Button mSub12;
    public Button mSub1;
    public Button mRestore;



    @Override
    public void onResume() {
        super.onResume();
        // One receiver is registered under two filters; onPause removes both with a single
        // unregister call.
        if(mSubsAddedListener == null) {
            mSubsAddedListener = new SubsAddedListener();
            LocalBroadcastManager.getInstance(this).registerReceiver(mSubsAddedListener, new IntentFilter("BRFSubscriptionAdded"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mSubsAddedListener, new IntentFilter("BRFSubscriptionUpdate"));
         }
        // For Amazon builds, every resume requests user data and a full purchase-update list from
        // PurchasingService.
        if(BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulling the field lets the next onResume register a fresh receiver.
        if(mSubsAddedListener != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSubsAddedListener);
            mSubsAddedListener = null;
        }
    }

    /**
     * Called from the Lent return button and on BRFSubscriptionAdded.
     */
    private void close() {
        this.finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Disposal errors are caught so teardown goes on; mHelper is nulled anyway, which the
            // inventory listener checks for.
            if (mHelper != null) mHelper.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHelper = null;
    }
}
