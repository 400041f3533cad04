package com.welverix.knowledgetoolkit.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.SkuItem;
import com.welverix.knowledgetoolkit.util.LogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base activity for handling in-app billing of the premium upgrade.
 * Call {@link #onBuyButtonClicked(SkuItem)} when the "Buy" button is clicked;
 * that's where the in-app purchase goes through.
 */
public abstract class BaseActivity extends AppCompatActivity implements BillingClientStateListener{

  /** SKU for our subscription (premium) */
  public static final String SKU_PREMIUM = "sku_premium";

  public static HashMap<String,SkuItem> skuItems=new HashMap<>();    //hashMap that contains sku items in memory

  private static SkuItem premiumSku=new SkuItem(SKU_PREMIUM);

  public static SkuItem getPremiumSku() {
    return premiumSku;
  }

  public static void setPremiumSku(SkuItem premiumSku) {
    BaseActivity.premiumSku = premiumSku;
  }

  public static final String BOUGHT="BOUGHT";

  public static final String PAYMENT_ACKNOWLEDGED="PAYMENT_ACKNOWLEDGED";

  //static initialiser
  static {
    initSkus();
  }

  public static void initSkus()
  {
      try {
          skuItems.put(premiumSku.getSku(), premiumSku);
      } catch (Exception e){
          e.printStackTrace();
      }
  }

  private static final String TAG
          = LogHelper.makeLogTag(BaseActivity.class);

  private boolean iabSetupStatus = false;
  
  boolean malertUser = false;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

    //load from shared preferences if user has bought
    if(sp.getBoolean(BOUGHT,false)&&sp.getBoolean(PAYMENT_ACKNOWLEDGED,false)) {

      premiumSku.setPurchased(true);
      invalidateOptionsMenu();

    } else {

    //call onInitBilling

      initBilling();

    }

    LogHelper.d(TAG, "Activity onCreate");

  }


  /**
   * overlay main screen over the menu when starting a process (and block GUI); use false
   * to revert back to main screen
   * @param action Start or stop wait screen, true to start, false to stop
   */
  public void setWaitScreen(boolean action) {
    try {
      View view = findViewById(R.id.screen_main);
      view.setVisibility(action ? View.GONE : View.VISIBLE);
      view = findViewById(R.id.screen_wait);
      view.setVisibility(action ? View.VISIBLE : View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void complain(String message) {
    LogHelper.e(TAG, "****  Error: " + message);
    alert("Error: " + message);
  }

  void alert(String message) {
    AlertDialog.Builder bld = new AlertDialog.Builder(this);
    bld.setMessage(message);
    bld.setNeutralButton("OK", null);
    LogHelper.d(TAG, "Showing alert dialog: " + message);
    bld.create().show();
  }

  /**
   * Convenience method to update main GUI. When called, this invalidates the
   * menu, which forces menu regeneration -- this eventually causes
   * {@link #onCreateOptionsMenu} to be called.
   */
  public void updateUi() {
    try {
      invalidateOptionsMenu();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    try {
      if (premiumSku.isPurchased()&&menu.findItem(R.id.action_upgrade_to_premium)!=null&&menu.findItem(R.id.action_upgrade_to_premium).isVisible()) {
        menu.findItem(R.id.action_upgrade_to_premium).setVisible(false);
      } else if (!premiumSku.isPurchased()&&menu.findItem(R.id.action_upgrade_to_premium)!=null&&!menu.findItem(R.id.action_upgrade_to_premium).isVisible()) {
        menu.findItem(R.id.action_upgrade_to_premium).setVisible(true);
      }
      super.onCreateOptionsMenu(menu);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Handler to start in-app purchase
   */
  public void launchPurchase() {
    try {
      billingClient.launchBillingFlow(this,billingFlowParams).getResponseCode();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Get premium subscription
   */
  public void onBuyButtonClicked(SkuItem skuItem) {
    // launch the premium purchase UI flow.
    // We will be notified of completion via purchasesUpdatedListener
    launchPurchase();
  }
  

  
  /**
   * Monitor current activity state
   */
  public void onDestroy() {
    super.onDestroy();
    
  }

  /**
   * Monitor current activity state
   */
  @Override
  protected void onStart() {
    super.onStart();
    LogHelper.d(TAG, "Activity onStart");
  }

  /**
   * Monitor current activity state
   */
  @Override
  protected void onPause() {
    super.onPause();
    LogHelper.d(TAG, "Activity onPause");
  }

  /**
   * Monitor current activity state
   */
  @Override
  protected void onResume() {
    super.onResume();
    LogHelper.d(TAG, "Activity onResume");

    try {

      checkBuy();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Monitor current activity state
   */
  @Override
  protected void onStop() {
    super.onStop();

    try {

      LogHelper.d(TAG, "Activity onStop");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private MyRunnable mRunnable = new MyRunnable(this);
  private final Handler mHandler = new Handler();

  /**
   * Runnable holding the activity through a weak reference, to retry billing initialisation
   */
  public static class MyRunnable implements Runnable {
    private final WeakReference<BaseActivity> mActivity;

    public MyRunnable(BaseActivity activity) {
      this.mActivity = new WeakReference<BaseActivity>(activity);
    }

    @Override
    public void run() {
      BaseActivity activity = mActivity.get();
      if (activity != null) {
        activity.initBilling();
      }
    }

  }


  /* Billing Client
   */

  private BillingClient billingClient=null;

  private BillingFlowParams billingFlowParams=null;

  public void reconnect(){
  }

  //boolean flag to indicate connection started
  private boolean startedBillingConnection=false;


  public synchronized void initBilling(){

    try {

      //load from shared preferences if user has bought
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

      System.out.println("billing :  init 1");

      if (sp.getBoolean(BOUGHT, false) && sp.getBoolean(PAYMENT_ACKNOWLEDGED, false)) {

        System.out.println("billing :  init 1 good");

        premiumSku.setPurchased(true);
        invalidateOptionsMenu();

      } else {

        System.out.println("billing :  init 1 not so good");

        if(startedBillingConnection==true)
        {

          mHandler.postDelayed(mRunnable, 60 * 1000); // 1 minute

        } else {

          billingClient = BillingClient.newBuilder(this)
                  .setListener(purchasesUpdatedListener)
                  .enablePendingPurchases()
                  .build();

          //start billing connection
          //onBillingSetupFinished called when successful connection/setup
          billingClient.startConnection(this);

          startedBillingConnection=true;

        }

      }

    } catch (Exception e){

      hideBuy();

      e.printStackTrace();

    }

  }

  /**
   * Listener for purchase updates; handles purchases of the premium item.
   */
  private PurchasesUpdatedListener purchasesUpdatedListener=new PurchasesUpdatedListener() {
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
      try {

        final int responseCode = result.getResponseCode();

        //if response is OK and purchases is not null
        if(responseCode==BillingClient.BillingResponseCode.OK&&purchases!=null){

          boolean showBuy = true;

          for(Purchase p:purchases) {

            //only handle purchase of premium item
            if(p.getSkus().contains(SKU_PREMIUM)) {

              //mark purchase if not purchased
              if (!handlePurchase(p)) {

                showBuy = false;

              }

            }

          }

          if(showBuy == true) {
            showBuy();
          }

        } else if (result.getResponseCode()== BillingClient.BillingResponseCode.USER_CANCELED) {

          hideBuy();

        } else {

          hideBuy();

        }

      } catch (Exception e) {

        hideBuy();

        e.printStackTrace();

      }


    }
  };

  /**
   * Stores the acknowledgement of the premium purchase once it succeeds
   */
  private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener=new AcknowledgePurchaseResponseListener() {
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

      try {

        //acknowledged
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {

          final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
          final SharedPreferences.Editor spe = sp.edit();
          spe.putBoolean(PAYMENT_ACKNOWLEDGED, true);
          spe.apply();

        }

      } catch (Exception e) {

        e.printStackTrace();

      }
    }
  };


  /**
   * once connected to Google Play, query the premium item details
   * @param result The result of the billing setup
   */
  public void onBillingSetupFinished(final BillingResult result) {

    try {

      System.out.println("billing :  finished");

      //response code of OK is regarded as successful connection
      if(result.getResponseCode()== BillingClient.BillingResponseCode.OK){

        System.out.println("billing :  ok");

        List<String> skuList = new ArrayList<>();

        skuList.add(SKU_PREMIUM);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
          {

            if(result.getResponseCode()== BillingClient.BillingResponseCode.OK) {

              if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {

                  String sku = skuDetails.getSku();
                  if (SKU_PREMIUM.equals(sku)) {

                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();

                    checkPurchase();

                  }
                }
              }

              else {

                hideBuy();

              }

            } else {

              hideBuy();

            }

          }
        });

      } else {

        hideBuy();

      }


    } catch (Exception e){

      hideBuy();

      e.printStackTrace();

    } finally {

      startedBillingConnection=false; //mark as disconnected

    }

  }


  /**
   * when the app disconnects or fails to connect from Play — request connection again
   */
  public void onBillingServiceDisconnected() {

    try {

      System.out.println("billing :  disconnect");

      hideBuy();

      initBilling();

    } catch (Exception e){

      e.printStackTrace();

    } finally {

      startedBillingConnection=false; //mark as disconnected

    }

  }

  /**
   * Marks current purchase as complete after checking
   * @param p Current purchase being processed
   * @return false once a completed purchase was processed (or processing failed), true otherwise
   */
  boolean handlePurchase(final Purchase p) {

    final boolean[] processed = {true}; //stays true unless the purchase has been processed

    try {

      if(p!=null&&p.getPurchaseState()==Purchase.PurchaseState.PURCHASED){

        //update button as bought
        premiumSku.setPurchased(true);
        invalidateOptionsMenu();

        //value is saved until a new value is stored
        final SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
        final SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(BOUGHT, true);
        spe.apply();

        if(!p.isAcknowledged()){

          final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken())
                  .build();

          billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

        } else {

          final SharedPreferences sp2= PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
          final SharedPreferences.Editor spe2 = sp2.edit();
          spe2.putBoolean(PAYMENT_ACKNOWLEDGED, true);
          spe2.apply();

        }

        processed[0]=false;

      }

    } catch (Exception e){

      hideBuy();

      e.printStackTrace();

      processed[0]=false;

    }

    return processed[0];

  }

   /**
    * Query purchases asynchronously
    * Trigger either buy or !buy depending if already bought
    */
   public void checkPurchase(){

    try {

      billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
        {

          System.out.println("billing : onQueryPurchasesResponse");

          if(result.getResponseCode()== BillingClient.BillingResponseCode.OK){


            System.out.println("billing : onQueryPurchasesResponse ok");

            if(purchases==null||purchases.size()==0) {

              System.out.println("billing : onQueryPurchasesResponse ok show buy");

              showBuy();

            } else {


              System.out.println("billing : onQueryPurchasesResponse ok else");

                if(purchases!=null){

                  boolean showBuy = true;

                  for(Purchase p:purchases) {

                    System.out.println("billing : onQueryPurchasesResponse ok list");

                    //only handle purchase of premium item
                    if(p.getSkus().contains(SKU_PREMIUM)) {

                      System.out.println("billing : onQueryPurchasesResponse contains");

                      //mark purchase if not purchased
                      if (!handlePurchase(p)) {

                        System.out.println("billing : onQueryPurchasesResponse purchased");

                        showBuy = false;

                      }

                    }

                  }

                  if(showBuy == true) {

                    showBuy();

                  }

                }

            }

          }

        }
      });

    } catch (Exception e){

      hideBuy();

      e.printStackTrace();

    }

  }

  /**
   * Allow user to enable (show) buy button
   */
  public void showBuy() {

    try {

      System.out.println("billing :  showing 1");

      invalidateOptionsMenu();

    } catch (Exception e){

      e.printStackTrace();

    }

  }

  /**
   * Allow user to disable (hide) buy button
   */

  public void hideBuy() {


    try {

      System.out.println("billing :  hiding 1");

      premiumSku.setPurchased(true);
      invalidateOptionsMenu();

    } catch (Exception e){

      e.printStackTrace();


    }

  }

  /**
   * Checks if purchase was made, by re-connecting to service
   */
  public void checkBuy() {


    try {

      System.out.println("billing :  checkBuy ");

      //check if user is premium
      SharedPreferences sp2= PreferenceManager.getDefaultSharedPreferences(this);

      if (sp2.getBoolean(BOUGHT, false) && sp2.getBoolean(PAYMENT_ACKNOWLEDGED, false)) {

      } else {

        if(billingClient != null&&billingClient.isReady()) {

          System.out.println("billing :  here1 ");

          checkPurchase();

        } else {

          System.out.println("billing :  here2 ");

          initBilling();

        }

      }

    } catch (Exception e){

      e.printStackTrace();

    }

  }

}
