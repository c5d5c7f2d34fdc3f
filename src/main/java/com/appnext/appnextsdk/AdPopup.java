/*
 * Shows a full-window ad overlay inside the host Activity. It fetches one ad per server request,
 * lets the user page through fetched ads with buttons or swipes, and reports impressions and
 * clicks over HTTP. setAppID starts AdsFetchTask, which parses the JSON reply into an AdInfo and
 * appends it to ads; back on the UI thread it binds the ad and shows the popup if a show was
 * pending. Paging past the last fetched ad starts another fetch. A click runs ClickTask, which
 * opens the store, a browser or the embedded WebView. Animation listeners, touch handlers and task
 * callbacks share ads, adIndex, currentAd and animating.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is also its own gesture listener. Swipes on the banner or on the translucent backdrop
 * go through gestureDetector into onFling and onSingleTapUp, which drive the same navigation and
 * click paths as the buttons.
 */
public final class AdPopup extends RelativeLayout implements GestureDetector.OnGestureListener{
	
	/**
	 * Must be an Activity: the constructor and showPopup cast it to reach the window's decor view,
	 * and showOnUiThread casts it to post to the UI thread. onDetachedFromWindow nulls it, after
	 * which no method that reads it can run.
	 */
	private Context context;
	/**
	 * Diagonal in inches from getScreenSize. Every layout branch tests screenSize > 8 to pick
	 * larger text, paddings and button sizes.
	 */
	private double screenSize;
	private String appId = "";
	/**
	 * Both base URLs can be overridden through system properties. Request paths such as
	 * configuration.aspx and lg.php are appended directly, so an override must end with a slash.
	 */
	private String adminUrl = System.getProperty("appnext.adminUrl", "https://admin.adserver.example/");
	private String deliveryUrl = System.getProperty("appnext.deliveryUrl", "http://ox.adserver.example/www/delivery/");
	/**
	 * True from the start of a slide-out until the matching slide-in or slide-back ends.
	 * showNextAd and showPreviousAd ignore requests while it is set, so adIndex cannot change in
	 * the middle of a transition.
	 */
	private boolean animating = false;
	/**
	 * Starts as an empty AdInfo so the layout builders can read caption, title and blurb before
	 * any fetch has finished. It is replaced by AdsFetchTask and by the slide listeners.
	 */
	private AdInfo currentAd = new AdInfo();
	/**
	 * Set by the first successful fetch and not reset afterwards. Together with a non-empty ads
	 * list it gates showPopup and the setVisibility override.
	 */
	private boolean adsLoaded = false;
	/**
	 * Position of currentAd within ads. hide resets it to 0 while clearing the list, and the back
	 * button shows its disabled image when it is 0.
	 */
	private int adIndex = 0;
	private int screenWidth, screenHeight;
	private ArrayList<AdInfo> ads;
	private GestureDetector gestureDetector;
	/**
	 * Holds the banner only while the banner's touch listener is forwarding an event, so
	 * onSingleTapUp can tell a tap on the banner from a tap on the backdrop.
	 */
	private View touchedView;
	/**
	 * Carries the shared cookie store so configuration requests send and receive cookies kept by
	 * CookieStoreHolder.
	 */
	private BasicHttpContext httpContext;

	private float density;
	private BasicCookieStore cookieStore;
	private CookieStoreHolder cookieStoreHolder;
	/**
	 * Static, so every instance's initViews overwrites the same Android ID value.
	 */
	private static String deviceId;
	/**
	 * Bitmaps keyed by thumbnail URL, filled by downloadBitmap. bindCurrentAd uses it to skip the
	 * asynchronous ImageDownloader. Entries are recycled on detach.
	 */
	private HashMap<String, Bitmap> bitmapCache;
	private WebView webView;
	private LinearLayout webContainer;
	private AsyncTask pendingTask;
	/**
	 * Set only while showPopup removes and re-adds this view, so that the detach callback fired by
	 * removeView skips the teardown.
	 */
	private boolean detaching = false;
	/**
	 * The value "unity" makes loadDrawable and loadTiledBitmap read images from the app's files
	 * directory. Any other value reads them from the SDK's image folder on the classpath.
	 */
	private String imageSource = "";

	//Animations
	private int animDuration = 250;
	private AnimationSet slideOutLeftAnimation, slideInRightAnimation, slideInLeftAnimation, slideOutRightAnimation, slideBackAnimation, zoomInAnimation, zoomOutAnimation, fadeInAnimation, fadeOutAnimation;
	private AsyncTask<Void, Void, String> adsFetchTask;
	
	/**
	 * Records that a show was asked for while no ad was ready. A successful fetch consumes it by
	 * calling showOnUiThread. A failed fetch with an empty list consumes it by calling
	 * noAdsListener.
	 */
	private boolean pendingShow = false;
	/**
	 * Permits one automatic refetch after an unusable response (installed package or bad JSON). It
	 * is cleared when that retry starts and set again either when the retry chain gives up or when
	 * an ad loads.
	 */
	private boolean retryAllowed = true;
	/**
	 * Non-null for three seconds after an automatic retry starts. While it is set, every further
	 * unusable response triggers yet another fetch without touching retryAllowed.
	 */
	private Handler clearHandler = null;
	/**
	 * Posts hideLoadingRunnable ten seconds after a click, so the loading overlay disappears even
	 * if the click request never answers.
	 */
	private Handler timeoutHandler = null;
	private NoAdsListener noAdsListener = null;
	private AdLoadListener adLoadListener;
	private PopupOpenedListener popupOpenedListener;
	private PopupClosedListener popupClosedListener = null;
	private PopupClickedListener popupClickedListener;
	private AdSessionTracker adSessionTracker = null;
	private AdStateHolder adStateHolder = null;
	/**
	 * Created lazily by setHCallback and notified from showPopup and hide. Duplicates are kept, so
	 * a listener registered twice is called twice.
	 */
	private ArrayList<PopupVisibilityListener> popupListeners;

	//Popup views
	private RelativeLayout contentLayout; 
	private LinearLayout textContainer;
	private ImageView bannerImage;
	private Button actionButton;
	private TextView descriptionText;
	private TextView captionText;
	private TextView titleText;
	private RelativeLayout loadingOverlay;
	private ProgressBar progressBar;
	private ImageView backButton;


	private ImageDownloader imageDownloader;

	/**
	 * Attaches itself to the Activity's root decor view straight away, because a freshly built
	 * view has no parent. It therefore has to be constructed on the UI thread with an Activity
	 * context.
	 */
	public AdPopup(Context context) {
		super(context); 
		this.context = context;
		if(this.getParent()==null){
			((ViewGroup)((Activity) context).getWindow().getDecorView().getRootView()).addView(this);
		}

		// Builds everything while the view is still GONE. The popup becomes visible only through
		// showPopup once an ad has been fetched.
		initViews();
	}

	/**
	 * The order of steps matters. The cookie store goes into httpContext before any fetch can use
	 * it, the screen size is read before the layout is built, and the layout must exist before the
	 * fade animations are created because they read progressBar's size.
	 */
	private void initViews() {
		this.setVisibility(View.GONE);

		// ANDROID_ID is sent with configuration and click requests and with error reports.
		deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		ads = new ArrayList<AdInfo>();

		cookieStoreHolder = CookieStoreHolder.getInstance(context);
		cookieStore = cookieStoreHolder.getCookieStore();

		gestureDetector = new GestureDetector(context, this);

		//Initialize our HTTP Context
		httpContext = new BasicHttpContext();
		//Store our persistent cookie
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		//Get screen size
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		// Raw pixel size of the default display. It decides portrait or landscape layout, sizes
		// the popup and the background bitmaps, and sets the zoom pivot.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight(); 
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		//Check screen density
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		float dpHeight = dm.heightPixels / density;
		float dpWidth = dm.widthPixels / density;

		bitmapCache = new HashMap<String, Bitmap>();

		timeoutHandler = new Handler();
		
		screenSize = getScreenSize();

		// A square screen counts as wide and gets the landscape layout.
		boolean isScreenTall = screenHeight>screenWidth;
		if(isScreenTall){
			buildTallLayout();
		}else{
			buildWideLayout();
		}
		
		// Semi-transparent black backdrop behind the card. It also makes the whole window area
		// receive touches, which onTouchEvent forwards to the gesture detector.
		this.setBackgroundColor(Color.parseColor("#22000000"));
		
		//Animations
		zoomInAnimation = new AnimationSet(true);
		ScaleAnimation zoomIn = new ScaleAnimation(0f, 1.05f, 0f, 1.05f, screenWidth/2, screenHeight/2);
		zoomIn.setDuration(300);
		zoomInAnimation.addAnimation(zoomIn);

		ScaleAnimation zoomInOut = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, screenWidth/2, screenHeight/2);
		zoomInOut.setDuration(150);
		zoomInOut.setStartOffset(300);
		zoomInAnimation.addAnimation(zoomInOut);

		ScaleAnimation zoomInEnd = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, screenWidth/2, screenHeight/2);
		zoomInEnd.setDuration(100);
		zoomInEnd.setStartOffset(450);
		zoomInAnimation.addAnimation(zoomInEnd);

		// Zoom-out swells to 1.05 over 50 ms, then shrinks to 0 between 50 and 350 ms. The view is
		// made GONE only when the listener fires finishHide, which is why hide does not set
		// visibility itself.
		zoomOutAnimation = new AnimationSet(false);
		ScaleAnimation zoomOut2 = new ScaleAnimation(1f, 1.05f, 1f, 1.05f, screenWidth/2, screenHeight/2);
		ScaleAnimation zoomOut = new ScaleAnimation(1.05f, 0f, 1.05f, 0f, screenWidth/2, screenHeight/2);

		zoomOut2.setDuration(50);
		zoomOut.setDuration(300);
		zoomOut.setStartOffset(50);

		zoomOutAnimation.addAnimation(zoomOut2);
		zoomOutAnimation.addAnimation(zoomOut);
		zoomOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finishHide();
			}
		});

		// Slides the current ad 1.1 parent widths to the left, a little past the edge. The end
		// listener advances to the next ad or fetches one.
		slideOutLeftAnimation = new AnimationSet(true);
		TranslateAnimation outLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.1f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				);
		slideOutLeftAnimation.setDuration(animDuration);
		slideOutLeftAnimation.addAnimation(outLeft);
		slideOutLeftAnimation.setFillAfter(true);
		slideOutLeftAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				progressBar.setVisibility(View.GONE);
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The spinner appears while the next ad is prepared. It stays up until
				// slideInRightAnimation starts, or until AdsFetchTask finishes when a fetch is
				// needed.
				progressBar.startAnimation(fadeInAnimation);
				progressBar.setVisibility(View.VISIBLE);
				adIndex++;
				if(adIndex < 0 && ads.size() > 0){
					adIndex = 0;
				}
				// Example: with two fetched ads and adIndex 1, the increment makes it 2, which is
				// not below 2, so loadAds runs. The fetched ad is appended at index 2 and
				// AdsFetchTask sets currentAd from it.
				if(adIndex < ads.size()){
					currentAd = ads.get(adIndex);

					bindCurrentAd();
					//Slide in
					bannerImage.startAnimation(slideInRightAnimation);
					descriptionText.startAnimation(slideInRightAnimation);
					titleText.startAnimation(slideInRightAnimation);
				}else{
					loadAds();
				}
			}
		});


		// Brings the new ad in from the right. Its end clears animating and sends the impression
		// once per AdInfo, because impressionSent is checked first.
		slideInRightAnimation = new AnimationSet(true);
		TranslateAnimation inRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				);
		slideInRightAnimation.setDuration(animDuration);
		slideInRightAnimation.addAnimation(inRight);
		slideInRightAnimation.setFillAfter(true);			
		slideInRightAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				progressBar.startAnimation(fadeOutAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				progressBar.setVisibility(View.GONE);
				animating = false;
				if(!currentAd.impressionSent){
					new ImpressionTask().execute();
				}
			}
		});

		// Used only after a fetch returns no usable ad while the old ad has slid off to the left.
		// It brings the previous ad back from the left without sending an impression.
		slideInLeftAnimation = new AnimationSet(true);
		TranslateAnimation inLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				);
		slideInLeftAnimation.setDuration(animDuration);
		slideInLeftAnimation.addAnimation(inLeft);
		slideInLeftAnimation.setFillAfter(true);			
		slideInLeftAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				progressBar.startAnimation(fadeOutAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				progressBar.setVisibility(View.GONE);
				animating = false;
			}
		});


		// Back navigation: the ad slides off to the right, then the end listener steps adIndex
		// down and slides the previous ad in from the left.
		slideOutRightAnimation = new AnimationSet(true);
		TranslateAnimation outRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				);
		slideOutRightAnimation.setDuration(animDuration);
		slideOutRightAnimation.addAnimation(outRight);
		slideOutRightAnimation.setFillAfter(true);
		slideOutRightAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				progressBar.setVisibility(View.GONE);
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try{
					// If the list was emptied meanwhile, for example by hide, ads.get throws and
					// the popup hides instead of binding.
					adIndex = adIndex-1;
					currentAd = ads.get(adIndex);
					bindCurrentAd();
					//Slide in
					bannerImage.startAnimation(slideBackAnimation);
					descriptionText.startAnimation(slideBackAnimation);
					titleText.startAnimation(slideBackAnimation);
				}catch(Exception e){
					hide();
				}
			}
		});

		// Final leg of back navigation. Only clears animating, because the previous ad was already
		// bound and counted.
		slideBackAnimation = new AnimationSet(true);
		TranslateAnimation backAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				);
		slideBackAnimation.setDuration(animDuration);
		slideBackAnimation.addAnimation(backAnimation);
		slideBackAnimation.setFillAfter(true);
		slideBackAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
			}
		});

		// Spinner pop-in and pop-out: scale and alpha run together over 200 ms, and fillAfter
		// keeps the end state after each run.
		fadeInAnimation = new AnimationSet(true);
		ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, progressBar.getWidth()/2, progressBar.getHeight()/2);
		AlphaAnimation opacity = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(200);
		fadeInAnimation.addAnimation(scale);
		fadeInAnimation.addAnimation(opacity);
		fadeInAnimation.setFillAfter(true);

		fadeOutAnimation = new AnimationSet(true);
		ScaleAnimation scale2 = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, progressBar.getWidth()/2, progressBar.getHeight()/2);
		AlphaAnimation opacity2 = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(200);
		fadeOutAnimation.addAnimation(scale2);
		fadeOutAnimation.addAnimation(opacity2);
		fadeOutAnimation.setFillAfter(true);
		
		//Webview
		webView = new WebView(context);
		
		// Lets the embedded WebView keep cookies set by landing pages.
		CookieManager.getInstance().setAcceptCookie(true);
		
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(url == null){
					return false;
				}else if(url.startsWith("market://")){
					openUrl(url);
					Log.v("", "Done loading");
					webContainer.setVisibility(View.GONE);
					return true;
				}else{
					view.loadUrl(url);
				}
                return true;
			}
		});
		
		//webview buttons
		webContainer = new LinearLayout(context);
		webContainer.setVisibility(View.GONE);
		webContainer.setOrientation(LinearLayout.VERTICAL);
		
		this.addView(webContainer);
		webContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		webContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		
		webContainer.addView(webView);
		TextView surfaceBtn = new TextView(context);
		surfaceBtn.setText("close");
		webContainer.addView(surfaceBtn);
		
		// Weight 1 with zero height lets the WebView take all height left after the close bar.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
		params.weight = 1;
		webView.getLayoutParams().height = 0;
		webView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		
		surfaceBtn.getLayoutParams().height = dpToPx(45);
		surfaceBtn.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		surfaceBtn.setGravity(Gravity.CENTER);
		surfaceBtn.setBackgroundColor(Color.WHITE);
		surfaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				webContainer.setVisibility(View.GONE);
				
			}
		});

	}

	/**
	 * Called from the zoom-out listener, so the closed callback fires only after the animation has
	 * played.
	 */
	private void finishHide() {
		super.setVisibility(View.GONE);
		if(popupClosedListener!= null){
			popupClosedListener.onPopupClosed();
		}
	}

	/**
	 * Copies currentAd into the views. A cached thumbnail is set straight from bitmapCache,
	 * because downloadBitmap returns cache hits without a request. Otherwise ImageDownloader fills
	 * the banner asynchronously. The back button image shows disabled at index 0.
	 */
	private void bindCurrentAd(){
		bannerImage.setImageDrawable(null);
		if(bitmapCache.containsKey(currentAd.thumbnailUrl)){
			bannerImage.setImageBitmap(downloadBitmap(currentAd.thumbnailUrl));
		}else{
			getImageDownloader().download(currentAd.thumbnailUrl, bannerImage);
		}
		descriptionText.setText(currentAd.blurb);
		captionText.setText(currentAd.caption.toUpperCase(Locale.getDefault()));
		titleText.setText(currentAd.title);

		progressBar.setVisibility(GONE);
		actionButton.setText(currentAd.buttonText);

		if(this.adIndex == 0){
			this.backButton.setImageDrawable(loadDrawable("back_btn_disabled.png"));
		}else{
			this.backButton.setImageDrawable(loadDrawable("back_btn_.png"));
		}
	}
	
	/**
	 * Posts showPopup to the Activity's UI thread, so it can be called from any thread, including
	 * the fetch callback.
	 */
	public void showOnUiThread(){
		((Activity) context).runOnUiThread(showRunnable);
	}

	private Runnable showRunnable = new Runnable() {
		
		@Override
		public void run() {
			showPopup();
		}
	};
	
	/**
	 * Does nothing if the popup is already visible or no app ID is set. With a loaded non-empty
	 * list it shows the current ad. Otherwise it restarts a finished fetch and sets pendingShow so
	 * the fetch callback shows the popup later.
	 */
	private void showPopup(){
		try{
			if(this.getVisibility() != View.VISIBLE){

				if(appId!= null && !appId.equals("")){
					if(adsLoaded && ads.size() > 0){
						//Re-attach the popup on top of the window content
						detaching = true;
						if(this.getParent()!= null){
							((ViewGroup)this.getParent()).removeView(this);
						}
						((ViewGroup)((Activity) context).getWindow().getDecorView().getRootView()).addView(this);
						detaching = false;
						
						try{
							contentLayout.startAnimation(zoomInAnimation);
						}catch(Exception e){

						}
						super.setVisibility(View.VISIBLE);
						bindCurrentAd();
						if(popupListeners!= null){
							for(PopupVisibilityListener listener : popupListeners){
								listener.onShow();
							}
						}
						if(popupOpenedListener != null){
							popupOpenedListener.onPopupOpened();
						}
						
						// Shows can repeat for the same ad, but the impressionSent flag limits
						// each AdInfo to one impression request.
						if(!currentAd.impressionSent){
							new ImpressionTask().execute();
						}
					}else{
						Log.w("AdServer SDK", "No ads to show or still loading ads");
						// A fetch still running is left alone; pendingShow alone makes its
						// callback show the popup.
						if(adsFetchTask.getStatus() == AsyncTask.Status.FINISHED){
							loadAds();
						}
						pendingShow = true;
					}
				}else{
					Log.w("AdServer SDK", "You must set your AppID before showing the popup");
				}
			}
		}catch(Exception e){
			// Any failure while showing is swallowed after its stack trace is sent through
			// ErrorReportTask. A failure of the report itself is swallowed too.
			try{
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				e.printStackTrace(pw);
				String stackTrace = errors.toString();
				pw.close();
				new ErrorReportTask("crash: show bubble", "", stackTrace, "", getDevice(), Secure.getString(context.getContentResolver(), Secure.ANDROID_ID)).execute();
			}catch(Exception inside){
				
			}
		}
	}
	
	/**
	 * Each call starts a fresh fetch, cancelling any fetch already running.
	 */
	public void setAppID(String id){
		appId = id;
		loadAds();
	}
	
	public String getAppID(){
		return this.appId;
	}

	/**
	 * Starts the zoom-out, whose end hides the view and calls the closed listener. Visibility
	 * listeners are told at once. Clearing ads with adsLoaded still true sends the next showPopup
	 * down the fetch-and-pending path.
	 */
	public void hide() {
		if(this.getVisibility() != View.GONE){
			//Call listener
			try{
				contentLayout.startAnimation(zoomOutAnimation);
			}catch(Exception e){

			}
			if(popupListeners!= null){
				for(PopupVisibilityListener listener : popupListeners){
					listener.onHide();
				}
			}
			if(ads!= null){
				ads.clear();
				adIndex = 0;
			}
		}
	}
	
	/**
	 * Rebuilds the card for the new orientation. References to the old child views are dropped,
	 * and the banner's drawing cache is recycled before the builder replaces contentLayout and
	 * every child field. Failures while dropping them are ignored so the rebuild still runs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		try{
			captionText = null;
			textContainer = null;
			titleText = null;
			backButton = null;
			progressBar = null;
			Bitmap bitmap = bannerImage.getDrawingCache();
			if(bitmap != null){
				bitmap.recycle();
			}
			bannerImage = null;
			descriptionText = null;
			actionButton = null;
			loadingOverlay = null;
		}catch(Exception e){}
		
		// Same rule as initViews: the layout is portrait only when height exceeds width.
		boolean isScreenTall = screenHeight>screenWidth;
		if(isScreenTall){
			buildTallLayout();
		}else{
			buildWideLayout();
		}
		
		// The rebuilt views start with the builders' text, so rebinding restores the current ad's
		// image and back-button state.
		bindCurrentAd();
	}

	public boolean isShowing(){
		return this.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Without an app ID it does nothing. Otherwise a running fetch is cancelled with interruption
	 * before a new one starts, so only the latest task normally delivers a result.
	 */
	private void loadAds(){
		if(appId != null && !appId.equals("")){
			if(adsFetchTask!= null){
				adsFetchTask.cancel(true);
				adsFetchTask = null;
			}
			adsFetchTask = new AdsFetchTask();
			adsFetchTask.execute();	
		}
	}
	
	public void setBG(int color){
		this.setBackgroundColor(color);
	}

	/**
	 * Full teardown when the view leaves the window for good. Tasks are cancelled, bitmaps
	 * recycled, the WebView destroyed, and views, listeners and context nulled. Any exception
	 * stops the teardown partway and is swallowed. The instance cannot be used again afterwards.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(!detaching){
			try{
				if(pendingTask != null){
					pendingTask.cancel(true);
					pendingTask = null;
				}
				if(adsFetchTask != null){
					adsFetchTask.cancel(true);
				}
				context = null;
				backButton = null;
				zoomInAnimation = null;
				zoomOutAnimation = null;
				slideOutLeftAnimation = null;
				slideInRightAnimation = null;
				slideInLeftAnimation = null;
				slideOutRightAnimation = null;
				slideBackAnimation = null;
				fadeOutAnimation = null;
				fadeInAnimation = null;
				contentLayout.removeAllViews();
				contentLayout = null;
				textContainer = null;
				bannerImage = null;
				descriptionText = null;
				captionText = null;
				titleText = null;
				progressBar = null;
				actionButton = null;
				loadingOverlay = null;
				ads.clear();
				ads = null;
				currentAd = null;
				if(imageDownloader != null){
					imageDownloader.clearCache();
				}
				imageDownloader = null;
				gestureDetector = null;
				//Clean all bitmaps from our cache
				if(bitmapCache != null){
					// Each bitmap is recycled as well as removed, because views may still hold
					// them after the map is dropped.
					Iterator<Map.Entry<String, Bitmap>> it = bitmapCache.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry<String,Bitmap> bitmap = it.next();
						bitmap.getValue().recycle();
						it.remove();
					}
					bitmapCache.clear();
					bitmapCache = null;
				}
				httpContext = null;
				if(popupListeners != null){
					popupListeners.clear();
					popupListeners = null;
				}
				touchedView = null;
				clearHandler = null;
				timeoutHandler = null;
				webContainer.removeAllViews();
				webContainer = null;
				webView.clearView();
				webView.destroy();
				webView = null;
				cookieStoreHolder = null;
				cookieStore = null;
				noAdsListener = null;
				popupClosedListener = null;
			}catch(Exception e){

			}
		}
	}
	
	/**
	 * The same animation set runs on banner, description and title together. Its listener advances
	 * the ad, so requests during an animation are dropped rather than queued.
	 */
	private void showNextAd(){
		if(!animating){
			this.bannerImage.startAnimation(slideOutLeftAnimation);
			this.descriptionText.startAnimation(slideOutLeftAnimation);
			this.titleText.startAnimation(slideOutLeftAnimation);
		}
	}

	/**
	 * Blocked at the first ad as well as during animation, so adIndex never goes below 0 here.
	 */
	private void showPreviousAd(){
		if(!(adIndex-1 < 0 || animating)){
			bannerImage.startAnimation(slideOutRightAnimation);
			descriptionText.startAnimation(slideOutRightAnimation);
			titleText.startAnimation(slideOutRightAnimation);
		}
	}

	/**
	 * clickInProgress is set by ClickTask in the background and cleared by its result or by the
	 * ten-second timeout. While it is set, further clicks on the same ad do nothing.
	 */
	private void onAdClicked(){
		if(!currentAd.clickInProgress){
			new ClickTask(currentAd).execute();

			//Show loading indicator
			timeoutHandler.postDelayed(hideLoadingRunnable, 10000);
			// When the server marked the ad shouldTerminate, the popup closes immediately instead
			// of showing the loading overlay. The click request still runs.
			if(currentAd.shouldTerminate){
				this.hide();
			}else{
				this.loadingOverlay.setVisibility(View.VISIBLE);
			}
			if(popupClickedListener != null){
				popupClickedListener.onPopupClicked();
			}
		}
	}
	
	/**
	 * Fetches one ad. doInBackground returns null on network, parse or placeholder-body failures,
	 * "package exist" when the advertised app is installed, "json error" when a required field is
	 * empty, and "" after appending a usable ad. onPostExecute acts on that code on the UI thread.
	 */
	private class AdsFetchTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try{
				HttpClient httpClient = new DefaultHttpClient();
				String firstTime = "";
				// Tells the server whether this is the first request since the list was last
				// empty.
				if(ads.size() == 0){
					firstTime = "&firsttime=1";
				}else{
					firstTime = "&firsttime=0";
				}
				HttpPost post;
				// Building the request throws for a URL that cannot be parsed, for example an app
				// ID containing spaces. That is logged and treated as no result.
				try{
					post = new HttpPost(adminUrl+"configuration.aspx?id="+appId+"&androidid="+deviceId+"&device="+getDevice()+firstTime);

				}catch(Exception e){
					Log.e("adserver SDK", "problem with the placementID");
					return null;
				}
				String body = null;
				HttpResponse response = null;
				try {
					// Execute HTTP Post Request
					response = httpClient.execute(post, httpContext);
					cookieStoreHolder.saveCookieStore(cookieStore);
					HttpEntity ent = response.getEntity();
					body = EntityUtils.toString(ent);
				}catch(Exception e) {
					// A failed request with nothing to show and a pending show informs
					// noAdsListener once, and clears pendingShow so it is not reported again.
					if(ads.size() == 0 && pendingShow && noAdsListener != null){
						noAdsListener.onNoAds();
						pendingShow = false;
					}
				}
				if(body != null){
					//Check if body is a valid JSON. if not - it is probably an error since it was supposed to contain a json.

					try{
						// This exact body is treated as a server answer with no ad. It is reported
						// as a JSON error and, like a network failure, may trigger noAdsListener.
						if(body.equals("{\"rnd\": {\"cb\":\"\"},}")){
							new ErrorReportTask("json error", body, "stack", appId, getDevice(), deviceId).execute();
							if(ads.size() == 0 && pendingShow && noAdsListener != null){
								noAdsListener.onNoAds();
								pendingShow = false;
							}
						}else if(body.equals("")){
							new ErrorReportTask("empty json", "", "stack", appId, getDevice(), deviceId).execute();
						}else{
							AdInfo parsedAd = new AdInfo();
							JSONObject json = new JSONObject(body);
							// Only the first element of the ads array is read. Text for the
							// caption and button comes from the separate text object.
							parsedAd.blurb = json.getJSONArray("ads").getJSONObject(0).getString("blurb");
							parsedAd.thumbnailUrl = json.getJSONArray("ads").getJSONObject(0).getString("thumbnail_url");
							//Make sure the thumbnail url is OK
							if(parsedAd.thumbnailUrl.startsWith("//")){
								parsedAd.thumbnailUrl = "http:" + parsedAd.thumbnailUrl;
							}

							parsedAd.title = json.getJSONArray("ads").getJSONObject(0).getString("title");
							parsedAd.caption = json.getJSONObject("text").getString("caption");
							parsedAd.buttonText = json.getJSONObject("text").getString("play");
							parsedAd.campaignId = json.getJSONArray("ads").getJSONObject(0).getString("campaign");
							parsedAd.bannerId = json.getJSONArray("ads").getJSONObject(0).getString("id");
							parsedAd.packageName = json.getJSONArray("ads").getJSONObject(0).getString("androPck");
							parsedAd.activityName = json.getJSONArray("ads").getJSONObject(0).getString("androAct");
							parsedAd.shouldTerminate = json.getBoolean("shouldTerminate");
							
							// The pubapp values are optional in the reply. A missing one leaves
							// the AdInfo default, which the completeness check below then
							// examines.
							try{
								parsedAd.bannerPubApp = json.getJSONArray("ads").getJSONObject(0).getString("pubapp");
								parsedAd.zonePubApp = json.getString("pubapp");
							}catch(Exception e){

							}
							// Missing affiliate links become empty strings. An empty affLink then
							// fails the completeness check, and the secondary link is not checked.
							try{
								parsedAd.affiliateLink = json.getJSONArray("ads").getJSONObject(0).getString("affLink");
							}catch(Exception e){
								parsedAd.affiliateLink = "";
							}
							try{
								parsedAd.secondaryAffiliateLink = json.getJSONArray("ads").getJSONObject(0).getString("affLink1");
							}catch(Exception e){
								parsedAd.secondaryAffiliateLink = "";
							}
							parsedAd.zoneId = json.getString("zoneid");
							parsedAd.cacheBuster = json.getJSONObject("rnd").getString("cb");
							try{
								parsedAd.openInWebView = json.getJSONObject("text").getBoolean("webview");
							}catch(Exception e){
								parsedAd.openInWebView = false;
							}

							// Any required field left empty turns the reply into "json error",
							// which is reported and handled by the retry logic. zoneId and
							// cacheBuster are not checked here.
							if(parsedAd.blurb.equals("") || parsedAd.thumbnailUrl.equals("") || parsedAd.caption.equals("") || parsedAd.title.equals("") || parsedAd.buttonText.equals("") || parsedAd.campaignId.equals("") || parsedAd.bannerId.equals("") || parsedAd.packageName.equals("") || parsedAd.bannerPubApp.equals("") || parsedAd.zonePubApp.equals("") || parsedAd.affiliateLink.equals("")){
								new ErrorReportTask("json error", body, "stack", appId, getDevice(), deviceId).execute();
								result = "json error";
							}else{
								//Check if the app is installed
								if(isPackageInstalled(parsedAd.packageName)){
									result = "package exist";
								}else{
									// Appends, then aims currentAd at adIndex. If adIndex is past
									// the end, ads.get throws and the last element is used. For
									// example, after hide the list is empty with index 0, so the
									// first append makes size 1 and currentAd becomes ads[0].
									ads.add(parsedAd);
									try{
										currentAd = ads.get(adIndex);
									}catch(Exception e){
										if(ads.size() > 0){
											currentAd = ads.get(ads.size()-1);
										}
									}
									//Preload first image
									downloadBitmap(currentAd.thumbnailUrl);
									result = "";
								}
							}
						}
					}catch(JSONException e){
						new ErrorReportTask("json error", body, "stack", appId, getDevice(), deviceId).execute();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Runs on the UI thread. Any exception is swallowed so a view nulled by detach cannot
		 * crash the host app.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				if(result != null){
					if(result.equals("package exist") || result.equals("json error")){
						// First unusable reply: a refetch starts and a three-second window opens
						// in which every further unusable reply refetches again. After the window
						// closes, the next unusable reply gives up, re-enables retrying and brings
						// back the previous ad.
						if(clearHandler == null){
							if(retryAllowed){
								retryAllowed = false;
								clearHandler = new Handler();
								clearHandler.postDelayed(clearRunnable, 3000);
								loadAds();
							}else{
								retryAllowed = true;
								if(adIndex > 0){
								adIndex = adIndex-1;
								//Slide in
								titleText.startAnimation(slideInLeftAnimation);
								bannerImage.startAnimation(slideInLeftAnimation);
								descriptionText.startAnimation(slideInLeftAnimation);
								}
								progressBar.setVisibility(View.GONE);
							}
						}else{
							loadAds();	
						}
					}else{
						// Success: the new currentAd is bound and slid in from the right. A
						// pending show is then executed, and the load listener fires only when the
						// popup is not already visible.
						retryAllowed = true;
						adsLoaded = true;
						//Update UI
						bindCurrentAd();
						titleText.startAnimation(slideInRightAnimation);
						bannerImage.startAnimation(slideInRightAnimation);
						descriptionText.startAnimation(slideInRightAnimation);
						if(pendingShow){
							pendingShow = false;
							showOnUiThread();
						}
						if(adLoadListener != null && !isShowing()){
							adLoadListener.onAdLoaded();
						}
					}
				}else{
					//Back to the ad that slid out, if one did
					if(adIndex > 0){
					adIndex = adIndex-1;
					//Slide in
					titleText.startAnimation(slideInLeftAnimation);
					bannerImage.startAnimation(slideInLeftAnimation);
					descriptionText.startAnimation(slideInLeftAnimation);
					}
					progressBar.setVisibility(View.GONE);
				}
			}catch(Exception e){}
		}
	}

	/**
	 * Builds the portrait card, replacing any earlier contentLayout. The card is capped at 650 by
	 * 1040 dp and centred with at least 20 dp margins. Example at 320 dpi: dpToPx(650) is 1300, so
	 * on a 1440 px wide screen marginLeft is max(40, 70) = 70.
	 */
	private void buildTallLayout(){

		if(contentLayout != null){
			contentLayout.removeAllViews();
			this.removeView(contentLayout);
		}
		contentLayout = new RelativeLayout(this.context);
		if(this.getLayoutParams() != null){
			this.getLayoutParams().height = screenHeight;
			this.getLayoutParams().width = screenWidth;
		}else{
			this.setLayoutParams(new LayoutParams(screenWidth, screenHeight));
		}

		//"Tall" mobile phones, portrait mode
		int marginLeft = dpToPx(20);
		int marginTop = dpToPx(20);
		if(screenWidth > dpToPx(650)){
			marginLeft = Math.max(dpToPx(20), (screenWidth-dpToPx(650))/2);
		}
		if(screenHeight > dpToPx(1040)){
			marginTop = Math.max(dpToPx(20), (screenHeight-dpToPx(1040))/2);
		}
		this.addView(contentLayout);

		contentLayout.setPadding(marginLeft, marginTop, marginLeft, marginTop);

		//Tiled background
		RelativeLayout bg = new RelativeLayout(context);

		contentLayout.addView(bg);

		// The outer texture is painted into a screen-sized ARGB bitmap as a rounded rectangle with
		// 30 px corners. The view then scales that bitmap to its bounds. A second such bitmap
		// follows for the inner panel.
		Bitmap bm = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);

		BitmapShader mShader = new BitmapShader(loadTiledBitmap("bg_b.png").getBitmap(), TileMode.REPEAT, TileMode.REPEAT);

		Paint bmPaint = new Paint();
		bmPaint.setShader(mShader);
		bmPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, screenWidth, screenHeight), 30, 30, bmPaint);
		Drawable drawableRes = new BitmapDrawable(getResources(), bm);
		bg.setBackgroundDrawable(drawableRes);

		View portraitContentBg = new View(context);

		// Padding on bg lets the outer texture show around the inner white panel as a border,
		// thicker at the bottom.
		bg.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(30));

		if(screenSize > 8){
			bg.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(50));
		}

		bg.addView(portraitContentBg);

		Bitmap bm2 = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(bm2);

		BitmapShader shader2 = new BitmapShader(loadTiledBitmap("white_texture.png").getBitmap(), TileMode.REPEAT, TileMode.REPEAT);

		Paint bmPaint2 = new Paint();
		bmPaint2.setShader(shader2);
		bmPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		canvas2.drawRoundRect(new RectF(0, 0, screenWidth, screenHeight), 30, 30, bmPaint2);
		portraitContentBg.setBackgroundDrawable(new BitmapDrawable(getResources(), bm2));

		// The promoted marker is added without an image, and only when the current ad is flagged
		// promoted at build time.
		if(currentAd.promoted){
			ImageView promoted = new ImageView(context);
			contentLayout.addView(promoted);
			promoted.setScaleType(ScaleType.FIT_START);
		}

		LinearLayout mainContainer = new LinearLayout(context);
		contentLayout.addView(mainContainer);
		mainContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		mainContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		mainContainer.setOrientation(LinearLayout.VERTICAL);

		LinearLayout topBar = new LinearLayout(context);
		mainContainer.addView(topBar);
		topBar.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

		// Weighted spacer that pushes the close button to the right end of the top bar.
		View view = new View(context);
		topBar.addView(view);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.weight = 1;
		view.getLayoutParams().height = 0;

		ImageView close = new ImageView(context);
		close.setImageDrawable(loadDrawable("x_btn.png"));
		topBar.addView(close);
		close.setScaleType(ScaleType.FIT_XY);
		close.getLayoutParams().height = dpToPx(35);
		close.getLayoutParams().width = dpToPx(35);
		if(screenSize > 8){
			close.getLayoutParams().height = dpToPx(55);
			close.getLayoutParams().width = dpToPx(55);
		}
		close.setPadding(0, 5, 5, 0);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hide();
			}
		});

		// Caption spans the full width above the centre row. The default 22 sp becomes 34 sp on
		// screens larger than eight inches.
		captionText = new TextView(context);
		captionText.setText(currentAd.caption);
		captionText.setSingleLine();
		captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		if(screenSize > 8){
			captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		}
		captionText.setGravity(Gravity.CENTER_HORIZONTAL);
		captionText.setTextColor(Color.parseColor("#46aaf6"));
		mainContainer.addView(captionText);
		captionText.setPadding(25, 0, 25, 0);
		captionText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		captionText.setSingleLine();

		//Image container
		textContainer = new LinearLayout(context);
		textContainer.setOrientation(LinearLayout.VERTICAL);
		textContainer.setGravity(Gravity.CENTER);
		titleText = new TextView(context);
		titleText.setText(currentAd.title);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		if(screenSize > 8){
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		}
		titleText.setTypeface(null, Typeface.BOLD);
		titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		titleText .setPadding(25, 0, 25, 5);
		textContainer.addView(titleText);
		titleText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		titleText.setSingleLine();
		titleText.setTextColor(Color.parseColor("#545353"));
		//END image container

		((LinearLayout.LayoutParams) titleText.getLayoutParams()).topMargin = -2;
		((LinearLayout.LayoutParams) titleText.getLayoutParams()).gravity = Gravity.TOP;

		// Weight 1 with zero height makes the back / centre / next row take all vertical space
		// left by the caption, install area and logo.
		LinearLayout btnContainer = new LinearLayout(context);
		btnContainer.setOrientation(LinearLayout.HORIZONTAL);
		mainContainer.addView(btnContainer);
		((LinearLayout.LayoutParams) btnContainer.getLayoutParams()).weight = 1;
		((LinearLayout.LayoutParams) btnContainer.getLayoutParams()).height = 0;

		backButton = new ImageView(context);
		backButton.setImageDrawable(loadDrawable("back_btn_.png"));
		backButton.setPadding(5, 0, 0, 0);
		btnContainer.addView(backButton);
		backButton.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		backButton.getLayoutParams().width = dpToPx(50);
		if(screenSize > 8){
			backButton.getLayoutParams().width = dpToPx(60);
		}
		((LinearLayout.LayoutParams) backButton.getLayoutParams()).bottomMargin = dpToPx(20);
		((LinearLayout.LayoutParams) backButton.getLayoutParams()).topMargin = dpToPx(20);
		((LinearLayout.LayoutParams) backButton.getLayoutParams()).leftMargin = dpToPx(-3);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPreviousAd();
			}
		});

		// Shows the pressed image only when a previous ad exists. On release it restores the
		// enabled or disabled image. Returning false leaves the click listener to run navigation.
		backButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(adIndex > 0){
						((ImageView) v).setImageDrawable(loadDrawable("back_btn_p.png"));
					}
				}else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()){
					if(adIndex == 0){
						backButton.setImageDrawable(loadDrawable("back_btn_disabled.png"));
					}else{
					backButton.setImageDrawable(loadDrawable("back_btn_.png"));
					}
				}
				return false;
			}
		});

		// Zero width with weight 1 makes the centre frame fill the space between the back and next
		// buttons.
		FrameLayout centerLayout = new FrameLayout(context);
		btnContainer.addView(centerLayout);
		((LinearLayout.LayoutParams) centerLayout.getLayoutParams()).weight = 1;
		((LinearLayout.LayoutParams) centerLayout.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
		((LinearLayout.LayoutParams) centerLayout.getLayoutParams()).width = 0;

		ImageView nextButton = new ImageView(context);
		nextButton.setImageDrawable(loadDrawable("next_btn_.png"));
		nextButton.setPadding(0, 0, 5, 0);
		btnContainer.addView(nextButton);
		nextButton.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		nextButton.getLayoutParams().width = dpToPx(50);
		if(screenSize > 8){
			nextButton.getLayoutParams().width = dpToPx(60);
		}
		((LinearLayout.LayoutParams) nextButton.getLayoutParams()).bottomMargin = dpToPx(20);
		((LinearLayout.LayoutParams) nextButton.getLayoutParams()).topMargin = dpToPx(20);
		((LinearLayout.LayoutParams) nextButton.getLayoutParams()).rightMargin = dpToPx(-3);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNextAd();
			}
		});

		nextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) v).setImageDrawable(loadDrawable("next_btn_p.png"));
				}else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()){
					((ImageView) v).setImageDrawable(loadDrawable("next_btn_.png"));
				}
				return false;
			}
		});

		//Progress
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		centerLayout.addView(progressBar);
		((FrameLayout.LayoutParams) progressBar.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) progressBar.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER;
		progressBar.setVisibility(View.GONE);
		centerLayout.addView(textContainer);
		((FrameLayout.LayoutParams) textContainer.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
		((FrameLayout.LayoutParams) textContainer.getLayoutParams()).height = LayoutParams.MATCH_PARENT;

		bannerImage = new ImageView(context);
		bannerImage.setPadding(8, 5, 8, 0);
		textContainer.addView(bannerImage);
		bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		bannerImage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		bannerImage.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		bannerImage.setAdjustViewBounds(true);
		bannerImage.setMaxWidth(dpToPx(230));
		bannerImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onAdClicked();
			}
		});

		// onDown returns true, so the detector takes the gesture and taps reach onAdClicked
		// through onSingleTapUp, which checks touchedView. touchedView is cleared after each event
		// so backdrop taps are not taken for banner taps.
		bannerImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchedView = v;
				boolean r = gestureDetector.onTouchEvent(event);
				touchedView = null;
				return r;
			}
		});

		LinearLayout descriptionContainer = new LinearLayout(context);
		textContainer.addView(descriptionContainer);
		descriptionContainer.setPadding(dpToPx(3), 0, dpToPx(3), 0);
		((LinearLayout.LayoutParams) descriptionContainer.getLayoutParams()).rightMargin = dpToPx(3);
		((LinearLayout.LayoutParams) descriptionContainer.getLayoutParams()).leftMargin = dpToPx(3);
		descriptionContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		descriptionContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		descriptionText = new TextView(context);
		descriptionText.setText(currentAd.blurb);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		if(screenSize > 8){
			descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		descriptionText.setPadding(12, 12, 12, 12);
		descriptionContainer.addView(descriptionText);
		descriptionText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		descriptionText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		// Long blurbs are cut to four lines and end with an ellipsis.
		descriptionText.setMaxLines(4);
		descriptionText.setMaxWidth(dpToPx(222));
		descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
		descriptionText.setTextColor(Color.parseColor("#757575"));
		descriptionText.setEllipsize(TruncateAt.END);

		// Fixed-height strip centring the install button: 75 dp, or 105 dp on screens larger than
		// eight inches.
		LinearLayout installNowContainer = new LinearLayout(context);
		mainContainer.addView(installNowContainer);
		((LinearLayout.LayoutParams) installNowContainer.getLayoutParams()).height = dpToPx(75);
		if(screenSize > 8){
			((LinearLayout.LayoutParams) installNowContainer.getLayoutParams()).height = dpToPx(105);
		}
		installNowContainer.setGravity(Gravity.CENTER);
		actionButton = new Button(context);
		actionButton.setText(currentAd.buttonText);
		installNowContainer.addView(actionButton);
		((LinearLayout.LayoutParams) actionButton.getLayoutParams()).leftMargin = 2;
		((LinearLayout.LayoutParams) actionButton.getLayoutParams()).rightMargin = 2;
		actionButton.setMinWidth(150);
		// The first color is shown while pressed and the second at rest, following how styleButton
		// uses its arguments.
		styleButton("#FF46aaf6", "#AA46aaf6", actionButton);
		actionButton.setTextColor(Color.WHITE);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onAdClicked();
			}
		});

		if(screenSize > 8){
			actionButton.setMinWidth(200);
			actionButton.setMinHeight(60);
			actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		//Parse a bitmap
		ImageView logoView = new ImageView(context);
		// The logo is always read from the classpath, whatever setImagePath selected.
		InputStream is = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/lg.png");
		logoView.setImageDrawable(new BitmapDrawable(is).getCurrent());
		mainContainer.addView(logoView);
		logoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		logoView.getLayoutParams().height = dpToPx(30);
		logoView.setPadding(0, dpToPx(3), 0, dpToPx(3));
		if(screenSize > 8){
			logoView.getLayoutParams().height = dpToPx(50);
			logoView.setPadding(0, dpToPx(7), 0, dpToPx(7));
		}
		logoView.setScaleType(ScaleType.FIT_CENTER);
		//Alpha overlay to show a loading indicator while handling ad requests
		loadingOverlay = new RelativeLayout(context);
		PaintDrawable overlayBackground = new PaintDrawable();
		overlayBackground.getPaint().setColor(Color.parseColor("#99000000"));
		loadingOverlay.setBackgroundDrawable(overlayBackground);
		contentLayout.addView(loadingOverlay);
		loadingOverlay.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		loadingOverlay.getLayoutParams().height = LayoutParams.MATCH_PARENT;

		ProgressBar indeterminateProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		indeterminateProgress.setIndeterminate(true);
		indeterminateProgress.setIndeterminateDrawable(loadDrawable("spinner_76_inner_holo.png"));
		loadingOverlay.addView(indeterminateProgress);
		// Spins the large indicator a full turn every 720 ms around its centre, repeating without
		// end at constant speed.
		RotateAnimation r = new RotateAnimation(0f, 360f, RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		r.setDuration(720);
		r.setRepeatCount(RotateAnimation.INFINITE);
		indeterminateProgress.setAnimation(r);
		r.setInterpolator(new LinearInterpolator());
		indeterminateProgress.getLayoutParams().width = dpToPx(200);
		indeterminateProgress.getLayoutParams().height = dpToPx(200);
		((RelativeLayout.LayoutParams) indeterminateProgress.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		loadingOverlay.setVisibility(View.GONE);
		loadingOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//Empty implementation, just to catch and swallow clicks
			}
		});

		TextView loadingText = new TextView(context);
		loadingText.setText("Loading...");
		loadingText.setTextColor(Color.WHITE);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		loadingOverlay.addView(loadingText);
		((RelativeLayout.LayoutParams) loadingText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	}
	
	/**
	 * Closes the three-second retry window that AdsFetchTask opened.
	 */
	private Runnable clearRunnable = new Runnable() {
		
		@Override
		public void run() {
			clearHandler = null;
		}
	};

	/**
	 * Click timeout: hides the overlay and clears clickInProgress so the ad can be clicked again.
	 * Note that it clears the flag on whatever currentAd is at that moment.
	 */
	private Runnable hideLoadingRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(loadingOverlay != null){
				loadingOverlay.setVisibility(View.GONE);
			}
			currentAd.clickInProgress = false;
		}
	};
	
	/**
	 * Landscape counterpart of buildTallLayout. The card is capped at 1040 by 650 dp, and banner
	 * and text sit side by side. Example at 320 dpi: dpToPx(650) is 1300, so a 1600 px tall screen
	 * gets marginTop max(40, 150) = 150.
	 */
	private void buildWideLayout(){

		if(contentLayout != null){
			contentLayout.removeAllViews();
			this.removeView(contentLayout);
		}
		contentLayout = new RelativeLayout(this.context);
		if(this.getLayoutParams() != null){
			this.getLayoutParams().height = screenHeight;
			this.getLayoutParams().width = screenWidth;
		}else{
			this.setLayoutParams(new LayoutParams(screenWidth, screenHeight));
		}
		//"Wide" mobile phones, landscape mode
		int marginLeft = dpToPx(20);
		int marginTop = dpToPx(20);
		if(screenHeight > dpToPx(650)){
			marginTop = Math.max(dpToPx(20), (screenHeight-dpToPx(650))/2);
		}
		if(screenWidth > dpToPx(1040)){
			marginLeft = Math.max(dpToPx(20), (screenWidth-dpToPx(1040))/2);
		}
		this.addView(contentLayout);
		
		contentLayout.setPadding(marginLeft, marginTop, marginLeft, marginTop);

		RelativeLayout bg = new RelativeLayout(context);

		contentLayout.addView(bg);

		Bitmap bm = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		BitmapShader mShader = new BitmapShader(loadTiledBitmap("bg_b.png").getBitmap(), TileMode.REPEAT, TileMode.REPEAT);
		Paint bmPaint = new Paint();
		bmPaint.setShader(mShader);
		bmPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, screenWidth, screenHeight), 30, 30, bmPaint);
		Drawable drawableRes = new BitmapDrawable(getResources(), bm);
		bg.setBackgroundDrawable(drawableRes);

		View portraitContentBg = new View(context);

		bg.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(30));

		if(screenSize > 8){
			bg.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(50));
		}

		bg.addView(portraitContentBg);

		Bitmap bm2 = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(bm2);

		BitmapShader shader2 = new BitmapShader(loadTiledBitmap("white_texture.png").getBitmap(), TileMode.REPEAT, TileMode.REPEAT);

		Paint bmPaint2 = new Paint();
		bmPaint2.setShader(shader2);
		bmPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		canvas2.drawRoundRect(new RectF(0, 0, screenWidth, screenHeight), 30, 30, bmPaint2);
		portraitContentBg.setBackgroundDrawable(new BitmapDrawable(getResources(), bm2));

		if(currentAd.promoted){
			ImageView promoted = new ImageView(context);
			contentLayout.addView(promoted);
			promoted.setScaleType(ScaleType.FIT_START);
		}

		LinearLayout mainContainer = new LinearLayout(context);
		contentLayout.addView(mainContainer);
		mainContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		mainContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		mainContainer.setOrientation(LinearLayout.VERTICAL);

		LinearLayout topBar = new LinearLayout(context);
		mainContainer.addView(topBar);
		topBar.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

		View view = new View(context);
		topBar.addView(view);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.weight = 1;
		view.getLayoutParams().height = 0;

		ImageView close = new ImageView(context);
		close.setImageDrawable(loadDrawable("x_btn.png"));
		topBar.addView(close);
		close.setScaleType(ScaleType.FIT_XY);
		close.getLayoutParams().height = dpToPx(35);
		close.getLayoutParams().width = dpToPx(35);
		if(screenSize > 8){
			close.getLayoutParams().height = dpToPx(55);
			close.getLayoutParams().width = dpToPx(55);
		}
		close.setPadding(0, 5, 5, 0);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hide();
			}
		});

		// Weight 3 with MATCH_PARENT height lets this row take the space the top bar and logo
		// leave. The negative top margin pulls it up under the close button.
		LinearLayout btnContainer = new LinearLayout(context);
		mainContainer.addView(btnContainer);
		((LinearLayout.LayoutParams) btnContainer.getLayoutParams()).weight = 3;
		((LinearLayout.LayoutParams) btnContainer.getLayoutParams()).topMargin = -20;
		((LinearLayout.LayoutParams) btnContainer.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
		btnContainer.setGravity(Gravity.CENTER);
		btnContainer.setPadding(0, 0, 0, 20);

		backButton = new ImageView(context);
		backButton.setImageDrawable(loadDrawable("back_btn_.png"));
		backButton.setPadding(3, 0, 0, 0);
		btnContainer.addView(backButton);
		backButton.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		backButton.getLayoutParams().width = dpToPx(50);
		if(screenSize > 8){
			backButton.getLayoutParams().width = dpToPx(60);
		}
		((LinearLayout.LayoutParams) backButton.getLayoutParams()).bottomMargin = dpToPx(20);
		((LinearLayout.LayoutParams) backButton.getLayoutParams()).topMargin = dpToPx(20);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPreviousAd();
			}
		});

		backButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(adIndex > 0){
						((ImageView) v).setImageDrawable(loadDrawable("back_btn_p.png"));
					}
				}else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()){
					if(adIndex == 0){
						backButton.setImageDrawable(loadDrawable("back_btn_disabled.png"));
					}else{
					backButton.setImageDrawable(loadDrawable("back_btn_.png"));
					}
				}
				return false;
			}
		});

		FrameLayout centerLayout = new FrameLayout(context);
		btnContainer.addView(centerLayout);
		((LinearLayout.LayoutParams) centerLayout.getLayoutParams()).weight = 1;
		((LinearLayout.LayoutParams) centerLayout.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
		((LinearLayout.LayoutParams) centerLayout.getLayoutParams()).width = 0;
		//Progress
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		centerLayout.addView(progressBar);
		((FrameLayout.LayoutParams) progressBar.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) progressBar.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
		((FrameLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER;
		progressBar.setVisibility(View.GONE);
		//Image container
		textContainer = new LinearLayout(context);
		centerLayout.addView(textContainer);
		textContainer.setOrientation(LinearLayout.HORIZONTAL);
		((FrameLayout.LayoutParams) textContainer.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
		((FrameLayout.LayoutParams) textContainer.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
		textContainer.setGravity(Gravity.CENTER_VERTICAL);
		// Children may draw outside their bounds, so the sliding banner and text are not clipped
		// at the container edges.
		textContainer.setClipChildren(false);
		textContainer.setClipToPadding(false);

		bannerImage = new ImageView(context);
		bannerImage.setPadding(5, 0, 5, 0);
		textContainer.addView(bannerImage);
		bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Banner and text column split the centre width 7 : 6. For example, 1300 px of width gives
		// 700 px and 600 px.
		bannerImage.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		((LinearLayout.LayoutParams) bannerImage.getLayoutParams()).width = 0;
		((LinearLayout.LayoutParams) bannerImage.getLayoutParams()).weight = 7;
		bannerImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onAdClicked();
			}
		});

		bannerImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchedView = v;
				boolean r = gestureDetector.onTouchEvent(event);
				touchedView = null;
				return r;
			}
		});

		LinearLayout descriptionContainer = new LinearLayout(context);
		descriptionContainer.setOrientation(LinearLayout.VERTICAL);
		textContainer.addView(descriptionContainer);
		descriptionContainer.setGravity(Gravity.CENTER);
		descriptionContainer.setPadding(5, 10, 5, 0);
		descriptionContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		((LinearLayout.LayoutParams) descriptionContainer.getLayoutParams()).width = 0;
		((LinearLayout.LayoutParams) descriptionContainer.getLayoutParams()).weight = 6;
		descriptionContainer.setClipChildren(false);
		descriptionContainer.setClipToPadding(false);

		captionText = new TextView(context);
		captionText.setText(currentAd.caption);
		captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		if(screenSize > 8){
			captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		}
		captionText.setPadding(0, 0, 0, 0);
		captionText.setGravity(Gravity.LEFT);
		descriptionContainer.addView(captionText);
		captionText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		captionText.setTextColor(Color.parseColor("#46aaf6"));
		captionText.setSingleLine();

		titleText = new TextView(context);
		titleText.setText(currentAd.title);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		if(screenSize > 8){
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		}
		titleText.setTypeface(null, Typeface.BOLD);
		titleText.setGravity(Gravity.LEFT);
		titleText.setPadding(0, 5, 0, 0);
		descriptionContainer.addView(titleText);
		titleText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		titleText.setSingleLine();
		((LinearLayout.LayoutParams) titleText.getLayoutParams()).topMargin = -5;
		titleText.setTextColor(Color.parseColor("#545353"));
		//END image container
		descriptionText = new TextView(context);
		descriptionText.setText(currentAd.blurb);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		descriptionText.setPadding(0, 5, 10, 5);
		descriptionContainer.addView(descriptionText);
		descriptionText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		descriptionText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		descriptionText.setTextColor(Color.parseColor("#545353"));
		((LinearLayout.LayoutParams) descriptionText.getLayoutParams()).weight = 1;
		descriptionText.setMaxLines(4);
		descriptionText.setEllipsize(TruncateAt.END);
		
		
		if(screenSize > 8){
			descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			// On large screens the bigger description text is also capped at 52 dp in height, on
			// top of the four-line limit.
			descriptionText.setMaxHeight(dpToPx(52));
		}

		actionButton = new Button(context);
		actionButton.setText(currentAd.buttonText);
		descriptionContainer.addView(actionButton);
		((LinearLayout.LayoutParams) actionButton.getLayoutParams()).rightMargin = dpToPx(35);
		((LinearLayout.LayoutParams) actionButton.getLayoutParams()).leftMargin = dpToPx(12);
		((LinearLayout.LayoutParams) actionButton.getLayoutParams()).bottomMargin = dpToPx(12);
		((LinearLayout.LayoutParams) actionButton.getLayoutParams()).height = dpToPx(45);
		styleButton("#FF46aaf6", "#AA46aaf6", actionButton);
		actionButton.setPadding(5, 8, 5, 8);
		actionButton.setTextColor(Color.WHITE);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onAdClicked();
			}
		});

		ImageView nextButton = new ImageView(context);
		nextButton.setImageDrawable(loadDrawable("next_btn_.png"));
		nextButton.setPadding(0, 0, 3, 0);
		btnContainer.addView(nextButton);
		nextButton.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		nextButton.getLayoutParams().width = dpToPx(50);
		if(screenSize > 8){
			nextButton.getLayoutParams().width = dpToPx(60);
		}
		((LinearLayout.LayoutParams) nextButton.getLayoutParams()).bottomMargin = dpToPx(20);
		((LinearLayout.LayoutParams) nextButton.getLayoutParams()).topMargin = dpToPx(20);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNextAd();
			}
		});

		nextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView) v).setImageDrawable(loadDrawable("next_btn_p.png"));
				}else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()){
					((ImageView) v).setImageDrawable(loadDrawable("next_btn_.png"));
				}
				return false;
			}
		});

		//Parse a bitmap
		ImageView logoView = new ImageView(context);
		mainContainer.addView(logoView);
		logoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		logoView.getLayoutParams().height = dpToPx(30);
		logoView.setScaleType(ScaleType.FIT_CENTER);
		InputStream is = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/lg.png");
		logoView.setImageDrawable(new BitmapDrawable(is).getCurrent());
		logoView.setPadding(0, dpToPx(3), 0, dpToPx(3));
		if(screenSize > 8){
			logoView.getLayoutParams().height = dpToPx(50);
			logoView.setPadding(0, dpToPx(7), 0, dpToPx(7));
		}
		
		//Alpha overlay to show a loading indicator while handling ad requests
		loadingOverlay = new RelativeLayout(context);
		PaintDrawable overlayBackground = new PaintDrawable();
		overlayBackground.getPaint().setColor(Color.parseColor("#99000000"));
		loadingOverlay.setBackgroundDrawable(overlayBackground);
		contentLayout.addView(loadingOverlay);
		loadingOverlay.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		loadingOverlay.getLayoutParams().height = LayoutParams.MATCH_PARENT;

		ProgressBar indeterminateProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		indeterminateProgress.setIndeterminate(true);
		indeterminateProgress.setIndeterminateDrawable(loadDrawable("spinner_76_inner_holo.png"));
		loadingOverlay.addView(indeterminateProgress);
		RotateAnimation r = new RotateAnimation(0f, 360f, RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		r.setDuration(720);
		r.setRepeatCount(RotateAnimation.INFINITE);
		indeterminateProgress.setAnimation(r);
		r.setInterpolator(new LinearInterpolator());
		indeterminateProgress.getLayoutParams().width = dpToPx(200);
		indeterminateProgress.getLayoutParams().height = dpToPx(200);
		((RelativeLayout.LayoutParams) indeterminateProgress.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		loadingOverlay.setVisibility(View.GONE);
		loadingOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//Empty implementation, just to catch and swallow clicks
			}
		});

		TextView loadingText = new TextView(context);
		loadingText.setText("Loading...");
		loadingText.setTextColor(Color.WHITE);
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		loadingOverlay.addView(loadingText);
		((RelativeLayout.LayoutParams) loadingText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	}

	/**
	 * Gives a button a rounded 5 px background in colorPressed and swaps in colorNormal while it
	 * is touched. Each touch event builds a new drawable. Returning false keeps the button's own
	 * click handling.
	 */
	private void styleButton(final String colorNormal, final String colorPressed, Button button) {
		PaintDrawable background = new PaintDrawable();
		background.getPaint().setColor(Color.parseColor(colorPressed));
		background.setCornerRadius(5);
		button.setBackgroundDrawable(background);
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				PaintDrawable d = new PaintDrawable();
				d.setCornerRadius(5);
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					d.getPaint().setColor(Color.parseColor(colorNormal));
					v.setBackgroundDrawable(d);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					d.getPaint().setColor(Color.parseColor(colorPressed));
					v.setBackgroundDrawable(d);
				}
				return false;
			}
		});
	}

	/**
	 * NEW_TASK lets the intent start from a context that may not be an Activity task. The target
	 * app is chosen by the system from the URL scheme.
	 */
	private void openUrl(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Reads a named image either from the files directory (source "unity") or from the SDK's
	 * classpath image folder. A missing file is only logged before the drawable is built from the
	 * stream.
	 */
	private Drawable loadDrawable(String name){
		Drawable d = null;
		if(imageSource.equals("unity")){
			//Load the image from the app's files directory
			FileInputStream is = null;
			try {
				is = new FileInputStream(context.getFilesDir().getAbsolutePath()+"/"+name);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			d = new BitmapDrawable(getResources(), is).getCurrent();
			try{ is.close(); }catch(Exception e){}
		}else{
			InputStream is = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/"+name);
			d = new BitmapDrawable(getResources(), is).getCurrent();
			try{ is.close(); }catch(Exception e){}
		}
		return d;
	}
	
	private ImageDownloader getImageDownloader(){
		if(imageDownloader == null){
			imageDownloader = new ImageDownloader();
		}
		return imageDownloader;
	}
	
	/**
	 * Diagonal in inches: the pixel width and height are divided by the horizontal and vertical
	 * dpi, and the Pythagorean length is taken. Example: 1080 x 1920 px at 480 dpi gives
	 * sqrt(2.25² + 4²) ≈ 4.59, so the small-screen sizes are used.
	 */
	private double getScreenSize(){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int widthPixels = display.getWidth();
		int heightPixels = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(widthPixels/dm.xdpi,2);
		double y = Math.pow(heightPixels/dm.ydpi,2);
		double screenInches = Math.sqrt(x+y);
		return screenInches;
	}
	
	/**
	 * Same source selection as loadDrawable, but it returns a repeating tile. On the
	 * files-directory path a missing or undecodable image becomes a 1 x 1 blank bitmap, so the
	 * shader still has a bitmap to tile.
	 */
	private BitmapDrawable loadTiledBitmap(String name){
		BitmapDrawable bmd = null;
		if(imageSource.equals("unity")){
			FileInputStream is = null;
			try {
				is = new FileInputStream(context.getFilesDir().getAbsolutePath()+"/"+name);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			try{ is.close(); }catch(Exception e){}
			if(bitmap==null){
				bitmap=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
	        bmd=new BitmapDrawable(bitmap);
	        bmd.setTileModeX(TileMode.REPEAT);
	        bmd.setTileModeY(TileMode.REPEAT);
		}else{
			InputStream is = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/"+name);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			try{ is.close(); }catch(Exception e){}
	        bmd=new BitmapDrawable(bitmap);
	        bmd.setTileModeX(TileMode.REPEAT);
	        bmd.setTileModeY(TileMode.REPEAT);
		}
		return bmd;
	}

	/**
	 * Returning true claims the down event so the detector goes on to report flings and single
	 * taps.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	/**
	 * Only the horizontal direction counts, not speed or angle. Moving right shows the previous
	 * ad; any other fling, even a vertical one, shows the next. Null events are ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		boolean response = false;
		if(e1!= null && e2!= null){
			if(e1.getRawX() < e2.getRawX()){
				showPreviousAd();
			}else{
				showNextAd();
			}
			response = true;
		}
		return response;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {	
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
			float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {	
	}

	/**
	 * Only a tap that began on the banner counts as an ad click. Taps on the backdrop do nothing.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		if(touchedView == bannerImage){
			onAdClicked();
		}
		return false;
	}

	/**
	 * Touches reaching the popup itself, such as on the backdrop, also feed the detector. Swipes
	 * there therefore navigate, while touchedView stays null so taps do not click.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Converts dp to pixels by densityDpi / 160 and truncates. Example: 45 dp at 240 dpi is 67.5,
	 * which becomes 67 px.
	 */
	private int dpToPx(float dp){
		return (int) (context.getResources().getDisplayMetrics().densityDpi / 160f * dp);
	}

	/**
	 * Blocking download with a 10 s connect and 15 s read timeout, so it must run off the UI
	 * thread unless the URL is cached. A non-200 status or any error returns null and caches
	 * nothing. Only the processBitmap result is cached and returned.
	 */
	private Bitmap downloadBitmap(String url) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpClient client = new DefaultHttpClient(params);
		HttpGet getRequest = null;
		Bitmap bitmap = null;
		if(bitmapCache.containsKey(url)){
			bitmap=bitmapCache.get(url);
		}else{
			try {
				getRequest = new HttpGet(url.trim());
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) { 
					Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url); 
					return bitmap;
				}
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent(); 
						bitmap = BitmapFactory.decodeStream(new ImageDownloader.FlushedInputStream(inputStream));
					} finally {
						if (inputStream != null) {
							inputStream.close();  
						}
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				if (getRequest != null) {
					getRequest.abort();
				}
				Log.w("", "I/O error while retrieving bitmap from " + url, e);
			} catch (IllegalStateException e) {
				if (getRequest != null) {
					getRequest.abort();
				}
				Log.w("", "Incorrect URL: " + url);
			} catch (Exception e) {
				if (getRequest != null) {
					getRequest.abort();
				}
				Log.w("", "Error while retrieving bitmap from " + url, e);
			}finally{
				if(bitmap!= null){
					bitmap = ImageDownloader.processBitmap(bitmap, 10);
					bitmapCache.put(url, bitmap);
				}
			}
		}

		return bitmap;
	}
	
	/**
	 * Appends without checking duplicates. Listeners get onShow and onHide.
	 */
	public void setHCallback(PopupVisibilityListener listener){
		if(popupListeners == null){
			popupListeners = new ArrayList<PopupVisibilityListener>();
		}
		popupListeners.add(listener);
	}
	
	/**
	 * Any package name the PackageManager cannot resolve counts as not installed.
	 */
	private boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
	
	/**
	 * Returns the URL-encoded text "android <sdk> <manufacturer> <model>", so spaces become plus
	 * signs, for example android+19+Maker+Model. It falls back to plain "android" if UTF-8 is
	 * reported unsupported.
	 */
	private String getDevice(){
		String deviceAPI;
		try {
			deviceAPI = URLEncoder.encode("android "+Build.VERSION.SDK_INT+" "+Build.MANUFACTURER+" "+Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			deviceAPI = "android";
		}
		return deviceAPI;
	}
	
	/**
	 * Returns the hardware address of the named interface, or of the first listed one when the
	 * name is null, as colon-separated uppercase hex pairs, for example bytes 0x0A, 0x1B giving
	 * 0A:1B. It returns an empty string below API 9, when nothing matches, when the address is
	 * null, or on any error.
	 */
	@SuppressLint("NewApi")
    private String getMacAddress(String interfaceName) {
    	if(Build.VERSION.SDK_INT < 9) return "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));       
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { } // exceptions are ignored
        return "";
    }
	
	/**
	 * Sends one impression for one ad. The AdInfo is captured when the task is created on the UI
	 * thread, so later changes to currentAd do not redirect it.
	 */
	private class ImpressionTask extends AsyncTask<Void, Void, Void>{

		private AdInfo ad = currentAd;

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// The flag is set before the request. A failed request is therefore not retried,
				// and each ad gets at most one attempt.
				ad.impressionSent = true;
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost post = new HttpPost(deliveryUrl+"lg.php?zoneid="+ad.zoneId+"&bannerid="+ad.bannerId+"&campaignid="+ad.campaignId+"&ver="+getDevice());
				try {
					httpClient.execute(post);
				}catch(Exception e) {

				}
				httpClient.getConnectionManager().shutdown();
			}catch(Exception e){
				StringWriter errors = new StringWriter();
				PrintWriter pw = new PrintWriter(errors);
				e.printStackTrace(pw);
				String stackTrace = errors.toString();
				pw.close();
				// A crash while sending the impression is reported through ErrorReportTask with
				// its stack trace.
				new ErrorReportTask("crash: Impression", "", stackTrace, "", getDevice(), Secure.getString(context.getContentResolver(), Secure.ANDROID_ID)).execute();
			}
			return null;
		}

	}
	
	/**
	 * Posts an error report as a form with six fields to the admin service. Encoding and network
	 * failures are ignored, and the connection manager is shut down either way.
	 */
	private class ErrorReportTask extends AsyncTask<Void, Void, Void>{

		String type;
		String message;
		String stack;
		String appId;
		String device;
		String androidId;

		public ErrorReportTask(String type, String message, String stack,
				String appId, String device, String androidId) {
			this.type = type;
			this.message = message;
			this.stack = stack;
			this.appId = appId;
			this.device = device;
			this.androidId = androidId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(adminUrl + "AdminService.asmx/ery");
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("e", type));
			pairs.add(new BasicNameValuePair("r", message));
			pairs.add(new BasicNameValuePair("y", stack));
			pairs.add(new BasicNameValuePair("g", appId));
			pairs.add(new BasicNameValuePair("p", device));
			pairs.add(new BasicNameValuePair("d", androidId));
			
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e1) {
				
			}
			try{
				httpClient.execute(post);
			}catch(Exception e){

			}
			httpClient.getConnectionManager().shutdown();
			return null;
		}
	}
	
	public void setNoAdsInterface(NoAdsListener adsLoadListener){
		this.noAdsListener = adsLoadListener;
	}
	
	public void setPopupClosedCallback(PopupClosedListener callback){
		this.popupClosedListener = callback;
	}
	
	public void setPopupClickedCallback(PopupClickedListener callback){
		this.popupClickedListener = callback;
	}
	
	public void setAdLoadInterface(AdLoadListener listener){
		this.adLoadListener = listener;
	}
	
	public void setPopupOpenedInterface(PopupOpenedListener listener){
		this.popupOpenedListener = listener;
	}
	
	/**
	 * VISIBLE is applied only once ads are loaded and the list is non-empty, and GONE is always
	 * applied. Any other value, such as INVISIBLE, is ignored, so outside callers cannot show an
	 * empty popup.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(visibility == View.VISIBLE && adsLoaded && ads.size() > 0){
			super.setVisibility(visibility);
		}else if(visibility == View.GONE){
			super.setVisibility(visibility);
		}
	}

	/**
	 * Affects only images loaded afterwards. The first layout is built in the constructor, before
	 * this setter can be called.
	 */
	public void setImagePath(String imageSource){
		this.imageSource = imageSource;
	}
	
	/**
	 * Records a click with the admin service and returns the response body, or an empty string on
	 * failure. onClickResult then decides where the user is sent.
	 */
	private class ClickTask extends AsyncTask<Void, Void, String>{
		
		private AdInfo ad;

		public ClickTask(AdInfo currentAd) {
			this.ad = currentAd;
		}

		@Override
		protected String doInBackground(Void... params) {
			// IMEI is read when available. Any failure, for example a missing permission, leaves
			// it empty.
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = "";
			try{
				imei = telephonyManager.getDeviceId();
			}catch(Exception e){

			}
			//Called when a user requests to click on the bubble
			ad.clickInProgress = true;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(adminUrl + "AdminService.asmx/SetClickV1");
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("bId", ad.bannerId));
			pairs.add(new BasicNameValuePair("zId", ad.zoneId));
			pairs.add(new BasicNameValuePair("bPa", ad.bannerPubApp));
			pairs.add(new BasicNameValuePair("zPa", ad.zonePubApp));
			pairs.add(new BasicNameValuePair("dType", getDevice()));
			pairs.add(new BasicNameValuePair("dId", deviceId));
			pairs.add(new BasicNameValuePair("vId", "13.09.29.android"));
			pairs.add(new BasicNameValuePair("mac", getMacAddress("wlan0")));
			pairs.add(new BasicNameValuePair("imei", ""+imei));
			
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e1) {
				
			}
			HttpResponse res = null;
			try{
				res = httpClient.execute(post);
			}catch(Exception e){

			}
			// The reply must be JSON whose nested object holds a url string. If parsing fails the
			// same form is posted once more, and the second body is accepted unchecked. Any other
			// exception, such as a null response, yields an empty body.
			String body = "";
			try{
				body = EntityUtils.toString(res.getEntity());
				//check if the response is a valid JSON. if not - it is probably an error.
				try{
					new JSONObject(body).getJSONObject("appnext").getString("url");
				}catch(JSONException e){
					e.printStackTrace();
					//Probably an invalid response, lets retry once more
					httpClient = new DefaultHttpClient();
					post = new HttpPost(adminUrl + "AdminService.asmx/SetClickV1");
					try {
						post.setEntity(new UrlEncodedFormEntity(pairs));
					} catch (UnsupportedEncodingException e1) {
						
					}
					try{
						res = httpClient.execute(post);
					}catch(Exception ex){

					}
				    body = EntityUtils.toString(res.getEntity());
				}
			}catch(Exception e){
				body = "";
			}
			return body;
		}
		
		@Override
		protected void onPostExecute(String body) {
			onClickResult(body);
		}
		
		/**
		 * Runs on the UI thread. It clears the click flag and cancels the ten-second timeout. An
		 * empty body just hides the overlay. Otherwise the click is confirmed to the delivery
		 * server and the user is sent to the store or to the landing page.
		 */
		protected void onClickResult(String body){
			super.onPostExecute(body);
			ad.clickInProgress = false;
			timeoutHandler.removeCallbacks(hideLoadingRunnable);
			if(body.equals("")){
				loadingOverlay.setVisibility(View.GONE);
			}else{
				new AdCallbackTask(ad).execute();//Send a ck request to the ad delivery server
				// Without an affiliate link the store page for the package opens, and the whole
				// click response is appended as the utm_content part of the referrer.
				if(ad.affiliateLink.equals("")){
					//open the package in the store
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ad.packageName+"&referrer=utm_source%3Dadserver%26utm_campaign%3Dadserver%26utm_content%3D"+body));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}else{
					//open the landing page returned by the server
					
					String landingPage;
					// Unparseable JSON or an empty url hides the overlay and stops, so no page is
					// opened.
					try{
						landingPage = new JSONObject(body).getJSONObject("appnext").getString("url");
					}catch(JSONException e){
						e.printStackTrace();
						loadingOverlay.setVisibility(View.GONE);
						return;
					}
					if(landingPage.equals("")){
						loadingOverlay.setVisibility(View.GONE);
						return;
					}
					if(ad.openInWebView){
						if(landingPage.startsWith("market://")){
							openUrl(landingPage);	
						}else{
							webContainer.setVisibility(View.VISIBLE);
							webView.loadUrl(landingPage);
						}
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingPage));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
				loadingOverlay.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Confirms a click to the delivery server with the ad's zone, banner and cache-buster values.
	 * The response and any failure are ignored.
	 */
	private class AdCallbackTask extends AsyncTask<Void, Void, Void>{
		
		private AdInfo ad;

		public AdCallbackTask(AdInfo currentAd) {
			this.ad = currentAd;
		}

		@Override
		protected Void doInBackground(Void... params) {
			//Called when a user requests to click on the bubble
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(deliveryUrl+"ck.php?zoneid="+ad.zoneId+"&bannerid="+ad.bannerId+"&cb="+ad.cacheBuster);
			try {
				httpClient.execute(post);
			}catch(Exception e) {
			}
			httpClient.getConnectionManager().shutdown();
			return null;
		}
	}
}
