/*
 * Connects this activity to Google Play Billing to sell a one-time pro product and a yearly
 * subscription, and records whether the user owns either one. initBilling starts a thread that
 * builds the BillingClient and connects it. When setup reports OK, the state listener queries
 * owned in-app purchases and subscriptions, then asks for product details for both products.
 * Detail responses fill in prices and store the ProductDetails that the purchase methods need.
 * Purchase results, whether from those queries or from a billing flow, set pro, save it to shared
 * preferences and acknowledge the purchase, all through the shared _productInfo.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BillingActivity extends AppCompatActivity {


	
	/**
	 * State shared by the billing callbacks and the activity. _canOfferInApp turns true once any
	 * price is known and false once a matching purchase is purchased or pending.
	 */
	public static class ProductInfo {
		public boolean _canOfferInApp = false;
		public boolean _isPro = false;
		public String _proPrice = null;
		public String _yearPrice = null;
		/**
		 * Starts at APP_VERSION_NUMBER; loadPrefsBilling replaces it with the stored value, and
		 * savePrefsBilling writes it back next to the pro flag.
		 */
		public int _version = BillingActivity.APP_VERSION_NUMBER;
		
		public ProductInfo() {
		}
	}
	
	/**
	 * A single instance, written by billing callbacks and by the activity's own methods alike.
	 */
	protected ProductInfo _productInfo = new ProductInfo();
	
	/**
	 * Product IDs sent in detail queries and compared, ignoring case, against the products listed
	 * in each purchase.
	 */
	protected static final String SKU_PRO = "com.velmevel.guitartabs.pro";
	protected static final String SKU_YEAR = "com.velmevel.guitartabs.year";
	protected static final String BILING_PREFS_NAME = "GTXPrefs";
	protected static final String KEY_PRO = "PROKEY";
	protected static final String KEY_VERNUM = "versionNum";
	protected static final int APP_VERSION_NUMBER = 1;
	
	/**
	 * Null until initBillingAsync builds it, so every billing method checks for null before using
	 * it.
	 */
	private BillingClient _billingClient = null;
	/**
	 * Set only by detail responses; the purchase methods do nothing while these are null, and
	 * getPrices re-queries until both are set.
	 */
	private ProductDetails _proSKU = null;
	private ProductDetails _yearSKU = null;


	
	
	/**
	 * Handles detail responses for both queries; one instance is created per query, and it sorts
	 * results by product ID.
	 */
	public class MySkuDetailsResponseListener implements ProductDetailsResponseListener {
		
		
		public MySkuDetailsResponseListener() {
		}

		@Override
		public void onProductDetailsResponse(BillingResult b, List<ProductDetails> list) {
			try {
				
				if(b == null)
					return;
				// Any non-OK code other than FEATURE_NOT_SUPPORTED is dropped silently, and even
				// that code only shows a toast without setting _isPro.
				if(b.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					// Billing features not supported on this device: let the user in for free
					if(b.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
						// Posting to the main looper puts the toast on the UI thread whatever
						// thread the callback arrives on, and shows it one second later.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							public void run() {
								msg("This app will be free for you because you have an old device :)");
							}
						}, 1000);
					}
				}
				else {
					if(list == null)
						return;
					int cnt = list.size();
					int i;
					for(i=0; i<cnt; i++) {
						ProductDetails skuDetails = list.get(i);
						if(skuDetails == null)
							continue;
						
						String productID = skuDetails.getProductId();
						
						if(productID == null)
							continue;
						
						// Each matching entry replaces the stored details, so a later response
						// overwrites an earlier one for the same product.
						if(productID.equals(SKU_PRO)) {
							_proSKU = skuDetails;
							
							ProductDetails.OneTimePurchaseOfferDetails details;
							
							details = _proSKU.getOneTimePurchaseOfferDetails();
							if(details != null) {
								
								String price = details.getFormattedPrice();
								_productInfo._proPrice = price;
								
								// The offer flag is only ever set here, never cleared, so one
								// known price is enough to enable in-app offers.
								if(_productInfo._proPrice != null)
									_productInfo._canOfferInApp = true;
							}
						}
						else if(productID.equals(SKU_YEAR)) {
							_yearSKU = skuDetails;
							
							
							List<ProductDetails.SubscriptionOfferDetails> sodList = null;
							
							// Only the first offer and its first pricing phase are read, so with
							// several offers or phases the yearly price shown is whichever the
							// library lists first.
							sodList = _yearSKU.getSubscriptionOfferDetails();
							if(sodList != null) {
								if(sodList.size() > 0) {
									ProductDetails.SubscriptionOfferDetails sod = sodList.get(0);
									if(sod != null) {
										ProductDetails.PricingPhases phases = sod.getPricingPhases();
										if(phases != null) {
											List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
											if(phaseList != null) {
												if(phaseList.size() > 0) {
													ProductDetails.PricingPhase p = phaseList.get(0);
													if(p != null) {
														String price = p.getFormattedPrice(); 
														_productInfo._yearPrice = price;
														if(_productInfo._yearPrice != null)
															_productInfo._canOfferInApp = true;
													}
												}
											}
										}
									}
								}
							}
						}						
					}
					
				}
				
			} catch(Throwable ex) {}
		}	
	}
	
	
	/**
	 * Receives results of billing flows started by startPurchasePrvPRO and startPurchasePrvYEAR.
	 */
	class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {

		// Returns true once a purchase of one of our products was found
		boolean handlePurchase(Purchase purchase) {
			// Stops at the first product that matches, in any state. PURCHASED unlocks pro, saves
			// it and acknowledges. PENDING clears the offer and shows a toast. Any other state
			// returns true with no change. The caller stops on true, so for a list of [pending
			// pro, purchased year] the second purchase is never looked at.
			if(purchase == null)
				return false;
			List<String> skuList = purchase.getProducts();
			if(skuList != null) {
				int cnt = skuList.size();
				int i;
				for(i=0; i<cnt; i++) {
					String sku = skuList.get(i);
					if(sku == null)
						continue;
					if(sku.compareToIgnoreCase(SKU_PRO)==0 || sku.compareToIgnoreCase(SKU_YEAR)==0) {
						int state = purchase.getPurchaseState();
						if(state == Purchase.PurchaseState.PURCHASED) {
							_productInfo._isPro = true; 
							_productInfo._canOfferInApp = false;
							// The flag is saved before acknowledging, so it persists whatever
							// acknowledge does.
							savePrefsBilling();
							acknowledge(purchase);
							return true;
						}
						else if(state == Purchase.PurchaseState.PENDING) {
							_productInfo._canOfferInApp = false;
							msg("Your purchase is now pending. Its state will be checked again on every app restart.");
						}
						return true;
					}
				}
			}
			return false;
		}
		
		
		@Override
		public void onPurchasesUpdated(BillingResult b, List<Purchase> list) {
			try {
				if(b == null)
					return;
				int code = b.getResponseCode();
				// ITEM_ALREADY_OWNED is accepted too, so buying an owned product again still
				// unlocks pro if the list carries the purchase.
				if(code != BillingClient.BillingResponseCode.OK && code != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
					return;
				if(list == null)
					return;
				int cnt = list.size();
				if(cnt <= 0)
					return;
				int i;
				for(i=0; i<cnt; i++) {
					Purchase p = list.get(i);
					if(handlePurchase(p))
						return;
				}
			}
			catch(Throwable ex) {
			}
		}	
	}

	
	
	/**
	 * Handles owned-purchase query results with a copy of the same handlePurchase logic, so any
	 * change has to be made in both listeners.
	 */
	class MyPurchasesResponseListener implements PurchasesResponseListener {
		
		@Override
		public void onQueryPurchasesResponse(BillingResult r, List<Purchase> list) {
			try {
				if(r == null)
					return;
				int code = r.getResponseCode();
				// Non-OK query results are ignored, and the stored state stays as it was.
				if(code == BillingClient.BillingResponseCode.OK) {
					if(list == null)
						return;
					int cnt = list.size();
					if(cnt<=0)
						return;
					int i;
					for(i=0; i<cnt; i++) {
						Purchase p = list.get(i);
						if(handlePurchase(p))
							return;
					}
				}
			} catch(Throwable ex) {
			}
		}
		
		// Returns true once a purchase of one of our products was found
		boolean handlePurchase(Purchase purchase) {
			// Same rules as the purchase-flow handler: the first product that matches ends the
			// scan, whatever its state.
			if(purchase == null)
				return false;
			List<String> skuList = purchase.getProducts();
			if(skuList != null) {
				int cnt = skuList.size();
				int i;
				for(i=0; i<cnt; i++) {
					String sku = skuList.get(i);
					if(sku == null)
						continue;
					if(sku.compareToIgnoreCase(SKU_PRO)==0 || sku.compareToIgnoreCase(SKU_YEAR)==0) {
						int state = purchase.getPurchaseState();
						if(state == Purchase.PurchaseState.PURCHASED) {
							_productInfo._isPro = true; 
							_productInfo._canOfferInApp = false;
							savePrefsBilling();
							acknowledge(purchase);
							return true;
						}
						else if(state == Purchase.PurchaseState.PENDING) {
							_productInfo._canOfferInApp = false;
							msg("Your purchase is now pending. Its state will be checked again on every app restart.");
						}
						return true;
					}
				}
			}
			return false;
		}		
	}

	
		
	/**
	 * Receives the result of startConnection and starts every query once the client is ready.
	 */
	public class MyBillingClientStateListener implements BillingClientStateListener {
		@Override
		public void onBillingSetupFinished(BillingResult r) {
			try {
				if(r == null)
					return;
				int code = r.getResponseCode();
				if(code == BillingClient.BillingResponseCode.OK) {
					// All four calls are asynchronous and independent; the two owned checks can
					// run here because isReady is true after an OK setup.
					billingCheckOwnedPro();
					billingCheckOwnedSub();
					billingGetPriceSubs();
					billingGetPriceInApps();
				}
			
			} catch(Throwable ex) {
			}			
		}
		/**
		 * Nothing reconnects after a disconnect. The owned checks then skip through isReady, while
		 * price queries and purchases still go to the client.
		 */
		@Override
		public void onBillingServiceDisconnected() {		
		}
	}


	
	
	/**
	 * Skips all billing when pro is already known, so loadPrefsBilling or checkForMe must run
	 * first for a saved unlock to take effect.
	 */
	protected void initBilling() {
		try {
			if(_productInfo._isPro == true) {
				_productInfo._canOfferInApp = false;
				return;
			}
			(new BillingThread()).start();
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs initBillingAsync off the calling thread and swallows any failure.
	 */
	protected class BillingThread extends Thread {
		public BillingThread() {
		}		
		@Override
		public void run() {
			try { initBillingAsync(); } catch(Throwable ex) {}
		}
	}
	
	
	
	/**
	 * Checks again for pro, so a flag set after initBilling returned still stops the client from
	 * being built.
	 */
	protected void initBillingAsync() {
		try {
			if(_productInfo._isPro == true) {
				_productInfo._canOfferInApp = false;
				return;
			}
			
			BillingClient.Builder b = null;
			b = BillingClient.newBuilder(this);
			b.setListener(new MyPurchasesUpdatedListener());
			// The Play Billing library requires pending purchases to be enabled; PENDING states
			// then reach handlePurchase.
			b.enablePendingPurchases();
			_billingClient = b.build();
			// The connection result arrives asynchronously in MyBillingClientStateListener.
			_billingClient.startConnection(new MyBillingClientStateListener());

		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	/**
	 * Queries owned in-app purchases. It does nothing if the client is null or not ready, or if
	 * pro is already set. Results go to MyPurchasesResponseListener.
	 */
	protected void billingCheckOwnedPro() {
		try {
			if(_billingClient != null) {
				if(_billingClient.isReady()) {
					if(_productInfo._isPro == true)
						return;
					else {
						QueryPurchasesParams.Builder b = QueryPurchasesParams.newBuilder();
						if(b == null)
							return;
						b.setProductType(BillingClient.ProductType.INAPP);
						QueryPurchasesParams p = b.build();
						_billingClient.queryPurchasesAsync(p, new MyPurchasesResponseListener());
					}
				}
			}
		}
		catch(Throwable ex) {
		}
	}
	
	
	
	/**
	 * Same as billingCheckOwnedPro, but queries subscriptions.
	 */
	protected void billingCheckOwnedSub() {
		try {
			if(_billingClient != null) {
				if(_billingClient.isReady()) {
					if(_productInfo._isPro == true)
						return;
					else {
						QueryPurchasesParams.Builder b = QueryPurchasesParams.newBuilder();
						if(b == null)
							return;
						b.setProductType(BillingClient.ProductType.SUBS);
						QueryPurchasesParams p = b.build();
						_billingClient.queryPurchasesAsync(p, new MyPurchasesResponseListener());
					}
				}
			}
		}
		catch(Throwable ex) {
		}
	}

	
	
	/**
	 * Requests details for the yearly subscription only. Unlike the owned checks, it does not test
	 * isReady.
	 */
	protected void billingGetPriceSubs() {
		try {
			if(_billingClient != null) {
				if(false == _productInfo._isPro) {
					QueryProductDetailsParams.Builder b = QueryProductDetailsParams.newBuilder();
					if(b == null)
						return;
					
					QueryProductDetailsParams.Product.Builder pb = QueryProductDetailsParams.Product.newBuilder();
					if(pb != null) {
						pb.setProductId(SKU_YEAR).setProductType(BillingClient.ProductType.SUBS);
						QueryProductDetailsParams.Product p = pb.build();
						
						List<QueryProductDetailsParams.Product> list = new ArrayList<QueryProductDetailsParams.Product>();
						list.add(p);
						
						b.setProductList(list);
						QueryProductDetailsParams details = b.build();
						
						_billingClient.queryProductDetailsAsync(details, new MySkuDetailsResponseListener());
					}
				}
			}
			
		} catch(Throwable ex) {
		}
	}
	
	
	
	/**
	 * Requests details for the one-time pro product only; the response sets _proSKU and _proPrice.
	 */
	protected void billingGetPriceInApps() {
		try {
			if(_billingClient != null) {
				if(false == _productInfo._isPro) {
					QueryProductDetailsParams.Builder b = QueryProductDetailsParams.newBuilder();
					if(b == null)
						return;
					
					QueryProductDetailsParams.Product.Builder pb = QueryProductDetailsParams.Product.newBuilder();
					if(pb != null) {
						pb.setProductId(SKU_PRO).setProductType(BillingClient.ProductType.INAPP);
						QueryProductDetailsParams.Product p = pb.build();
						
						List<QueryProductDetailsParams.Product> list = new ArrayList<QueryProductDetailsParams.Product>();
						list.add(p);
						
						b.setProductList(list);
						QueryProductDetailsParams details = b.build();
						
						_billingClient.queryProductDetailsAsync(details, new MySkuDetailsResponseListener());
					}
				}
			}
			
		} catch(Throwable ex) {
		}
	}
	
	
	
	
	
	/**
	 * The acknowledgement result is ignored, so a failure is neither reported nor retried here.
	 */
	public class MyAknowedgePL implements AcknowledgePurchaseResponseListener {		

		public MyAknowedgePL() {
		}
		
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		}
	}

	
	
	/**
	 * Does nothing for purchases that are already acknowledged, and the purchase token identifies
	 * which purchase to acknowledge.
	 */
	private void acknowledge(Purchase purchase) {
		try {
			if(purchase == null)
				return;
			if(purchase.isAcknowledged())
				return;
			if(_billingClient == null)
				return;
			
			AcknowledgePurchaseParams.Builder b = AcknowledgePurchaseParams.newBuilder();
			if(b == null)
				return;
			b.setPurchaseToken(purchase.getPurchaseToken());
			AcknowledgePurchaseParams p = b.build();
			if(p != null) {
				_billingClient.acknowledgePurchase(p, new MyAknowedgePL());
			}
		}catch(Throwable ex) {
		}
	}

	

	
	/**
	 * Posts to the UI thread because the billing flow is launched from this activity.
	 */
	public void startPurchasePRO() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					startPurchasePrvPRO();
				}
			});
		} catch(Throwable ex) {
		}
	}

	
	/**
	 * Does nothing without a client or loaded pro details, so details must have arrived first. The
	 * outcome reaches MyPurchasesUpdatedListener.
	 */
	protected void startPurchasePrvPRO() {
		try {
			if(_billingClient != null) {
				if(_proSKU != null) {
				
					BillingFlowParams.ProductDetailsParams.Builder pdpb = BillingFlowParams.ProductDetailsParams.newBuilder();
					if(pdpb == null) {
						msg("Error while getting product details");
						return;
					}
					pdpb.setProductDetails(_proSKU);
					
					// A one-time product needs its one-time offer details to be bought; without
					// them the user sees a toast and no flow starts.
					if(_proSKU.getOneTimePurchaseOfferDetails() == null) {
						msg("Can not get offer details");
						return;
					}
					
					BillingFlowParams.ProductDetailsParams p = pdpb.build();
					ArrayList<BillingFlowParams.ProductDetailsParams> l = new ArrayList<BillingFlowParams.ProductDetailsParams>();
					l.add(p);
					
					BillingFlowParams.Builder fpb = BillingFlowParams.newBuilder();
					if(fpb == null) {
						msg("Error while building params");
						return;
					}
					
					fpb.setProductDetailsParamsList(l);					
					BillingFlowParams params = fpb.build();

					BillingResult result = _billingClient.launchBillingFlow(this, params);
					// Only launch failures show a toast here, using the result's text; user
					// choices arrive later through the purchases listener.
					if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						msg(result.toString());
					}
				}
			}
		} catch(Throwable ex) {
		}		
	}
	
	

	
	public void startPurchaseYEAR() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					startPurchasePrvYEAR();
				}
			});
		} catch(Throwable ex) {
		}
	}
	
	
	protected void startPurchasePrvYEAR() {
		try {
			if(_billingClient != null) {
				if(_yearSKU != null) {
				
					BillingFlowParams.ProductDetailsParams.Builder pdpb = BillingFlowParams.ProductDetailsParams.newBuilder();
					if(pdpb == null) {
						msg("Error while getting product details");
						return;
					}
					pdpb.setProductDetails(_yearSKU);
					
					// Subscriptions need an offer token to launch the billing flow
					List<ProductDetails.SubscriptionOfferDetails> offerDetails = _yearSKU.getSubscriptionOfferDetails();
					// Uses the first offer's token, the same offer whose first phase supplied the
					// displayed yearly price.
					if(offerDetails != null && offerDetails.size() > 0 && offerDetails.get(0) != null)
						pdpb.setOfferToken(offerDetails.get(0).getOfferToken());
					
					BillingFlowParams.ProductDetailsParams p = pdpb.build();
					ArrayList<BillingFlowParams.ProductDetailsParams> l = new ArrayList<BillingFlowParams.ProductDetailsParams>();
					l.add(p);
					
					BillingFlowParams.Builder fpb = BillingFlowParams.newBuilder();
					if(fpb == null) {
						msg("Error while building params");
						return;
					}
					
					fpb.setProductDetailsParamsList(l);					
					BillingFlowParams params = fpb.build();

					BillingResult result = _billingClient.launchBillingFlow(this, params);
					if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						msg(result.toString());
					}
				}
			}
		} catch(Throwable ex) {
		}		
	}
	
	
	
	
	/**
	 * commit writes synchronously and saves both the pro flag and the version number.
	 */
	protected void savePrefsBilling() {
		try {
			SharedPreferences prefs = getSharedPreferences(BILING_PREFS_NAME, MODE_PRIVATE);
			android.content.SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean(KEY_PRO, _productInfo._isPro);
			editor.putInt(KEY_VERNUM, _productInfo._version);
			editor.commit();
		}
		catch(Throwable ex) {
		}
	}
	
	
	/**
	 * Defaults are not pro and APP_VERSION_NUMBER when nothing is stored.
	 */
	protected void loadPrefsBilling() {
		try {
			SharedPreferences prefs = getSharedPreferences(BILING_PREFS_NAME, MODE_PRIVATE);
			_productInfo._isPro = prefs.getBoolean(KEY_PRO, false);
			_productInfo._version = prefs.getInt(KEY_VERNUM, APP_VERSION_NUMBER);
			
		}
		catch(Throwable ex) {
		}
	}

	
	/**
	 * Rechecks ownership on each resume. This does nothing until the client is ready, and nothing
	 * once pro is set.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			billingCheckOwnedPro();
			billingCheckOwnedSub();
		}
		catch(Throwable ex) {
		}
	}
	
	@Override
	protected void onActivityResult(int c, int r, Intent d) {
		super.onActivityResult(c, r, d);
	}
	
	

	// Unlocks pro when a specific tab file is present in the app's external files folder
	protected void checkForMe() {
		try {
			String str = Environment.getExternalStorageState();
			if(android.os.Environment.MEDIA_MOUNTED.equals(str)) {
				// If getExternalFilesDir returns null, the exception is swallowed and pro stays as
				// it was; the unlock is held in memory only and never saved.
				File f = getExternalFilesDir(null);
				String s = f.getAbsolutePath() + "/GuitarTabsX/King_Diamond_Black_Hill_Sanatorium.xtab";
				File tf = new File(s);
				if(tf.exists()) {
					_productInfo._isPro = true;
				}
			}
		}
		catch(Throwable ex) {
		}
	}
	
	

	

	/**
	 * Checks connectivity first, then shows the pro dialog, which uses the string resource
	 * R.string.gopro as its title.
	 */
	protected void goPro() {
		try {
			
			if(hasConnection() == false) {
				msg("No internet connection!");
				return;
			}
			
			
			
			GoProDialog gopro = new GoProDialog(this);
			gopro.setTitle(R.string.gopro);
			gopro.show();

		} catch(Throwable ex) {
		}
	}
	
	
	
	/**
	 * Returns true whenever any active network is reported, without checking that it actually
	 * reaches the internet.
	 */
	protected boolean hasConnection() {
		boolean retval = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info != null)
				retval = true;
				
		} catch(Throwable ex) {
		}
		return retval;
	}
	
	
	

	/**
	 * Any failure while showing the toast, such as a call from a thread without a looper, is
	 * swallowed.
	 */
	public void msg(final String s) {
		try {
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		} catch(Throwable ex) {
		}
	}
	
	public void msgShort(final String s) {
		try {
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		} catch(Throwable ex) {
		}
	}
	
	

	

	
	/**
	 * Re-queries both prices if either details object is missing; results update the fields
	 * through MySkuDetailsResponseListener.
	 */
	public void getPrices()
	{
		if(_yearSKU != null && _proSKU != null)
			return;
		billingGetPriceSubs();
		billingGetPriceInApps();
	}


	
	
	protected static final int PRO_REQUEST = 5;


	
	
}
