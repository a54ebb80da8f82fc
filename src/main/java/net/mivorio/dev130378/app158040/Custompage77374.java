/*
 * Shows one page of bundled HTML content in a WebView inside a toolbar activity and decides, for
 * each tapped link, whether it loads in the view or goes to another app. onCreate sets up the view
 * and attaches WebPageClient, which tracks loading and routes navigation, and WebChromeHelper,
 * which handles storage quota and geolocation prompts. It then picks the start page from an intent
 * extra, saved state or a string resource. pageLoading and refreshItem are shared by the client
 * callbacks and the options menu, so the refresh item shows a spinner while a page loads,
 * whichever of the two is created first. A pending location request keeps geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it.
 */
package net.mivorio.dev130378.app158040;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage77374
extends
	MivorioActivity
{
	/**
	 * Assigned in onCreate; most methods below use it without a null check, so they rely on
	 * onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is created, so every use of it checks for null first.
	 */
	MenuItem refreshItem;
	
	/**
	 * -1 means "not set yet"; onCreate then replaces it with the theme default.
	 */
	int themeColor = -1;
	private int unusedIndex = -1;
	/**
	 * Chooses between the two final branches of shouldOverrideUrlLoading; this class never
	 * reassigns it.
	 */
	private boolean handleExternalLinks = true;
	
    private boolean pageLoading = false;				// true immediately after we start loading, when page is finished, set to false
    /**
     * While false, onCreate leaves geolocation off in the settings and every location prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom-related settings in onCreate together.
     */
    private boolean zoomEnabled = true;

	/**
	 * Hold a location prompt that is waiting for the runtime permission answer; both are cleared
	 * once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Looks up a public no-argument WebView method by name via reflection and calls it; if the
	 * lookup, access or call fails, the error is swallowed and the call does nothing.
	 */
	private void invokeWebViewMethod(String aMethodName) {
    	
    	if(null == webView) {
    		return;
    	}
    	
        try{
        	WebView.class.getMethod(aMethodName).invoke(webView);
        } catch (NoSuchMethodException e) {        
 	    } catch (IllegalAccessException e) {
 	    } catch (InvocationTargetException e) {
 	    }
	}

	/**
	 * Swaps the refresh item for an indeterminate progress layout; onPageFinished restores it by
	 * setting a null action view.
	 */
	protected final void showRefreshProgress() {
		if((null != refreshItem)) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
	 private final class WebPageClient
		      extends
		         WebViewClient
		  {

		      /**
		       * Last URL this client handled; the internal branch reloads it when about:blank is
		       * requested.
		       */
		      String lastUrl = "";

		  	  public final void onLoadResource(WebView view, String url) { 	
		      }
		  	  
		  	  /**
		  	   * Passes every request through to the default behaviour unchanged.
		  	   */
		  	  public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		  		  
		  		return super.shouldInterceptRequest(view, url);
		  	  }
		  	  
		      // Handle external links
		      @Override
		      public final boolean shouldOverrideUrlLoading(WebView view, String url)
		      {
		    	  // Returning true tells the WebView the app handled the URL. Checks run in order:
		    	  // IntentUtils, then scheme-specific intents, then the generic branch. A null or
		    	  // empty URL skips the first two stages.
		    	  String scheme = null;
		    	  Uri lURI;
		    	  if(null != url && !url.equals("")) {
			    	  lURI = Uri.parse(url);
			    	  if (null != lURI) {
			    		   scheme = lURI.getScheme();
			    	  }
		    	  
		    	  // Handle mail links within web view
		    	  if(IntentUtils.canHandle(url)) {  
		        	  // When handle returns false, the URL falls through to the scheme checks
		        	  // below.
		        	  if(IntentUtils.handle(Custompage77374.this, url)) {  
		        		  return(true);
		        	  }
		    	  }
		    	  
		    	  // Handle certain Uri schemes here
		    	  if(null != scheme) {

		    		  // ACTION_DIAL only opens the dialer with the number filled in. On failure a
		    		  // toast is shown and true is still returned, so the WebView never tries to
		    		  // load the tel: URL itself.
		    		  if( scheme.equals("tel") ) {
		    		 	  try {
	                            Intent intent = new Intent(Intent.ACTION_DIAL, 
	                              Uri.parse(url));
	                            startActivity(intent);
	                            lastUrl = url;
	                            return(true);
	                        } catch (Exception e) {
	                      	  Toast.makeText(getApplicationContext(),
	                      			  R.string.dialer_not_available, Toast.LENGTH_SHORT)
	                      			  .show();
	                      	  return (true);
	                        }
		    		  } 
		    		  else if (scheme.equals("mailto") || 
		    				   scheme.equals("geo") || 
		    				   scheme.equals("market")) {
	                        // If no app accepts the intent, the URL is loaded inside this view
	                        // instead.
	                        try {
	                        	// No custom Uri handling for these schemes
	                            Intent intent = new Intent(Intent.ACTION_VIEW, 
                                  Uri.parse(url));
	                            startActivity(intent);
	                            lastUrl = url;
	                            return(true);
	                        }
		                    catch (Exception e) {
		                    	view.loadUrl(url);
		                        lastUrl = url;
		                        return(true);
		                    }
		    		  }
		    		  else if (scheme.equals("vnd.youtube")) {
	                        // Same fallback as above: with no app for the link, the view loads it
	                        // itself.
	                        try {
	                        	// No custom Uri handling for youtube
	                            Intent intent = new Intent(Intent.ACTION_VIEW, 
                                  Uri.parse(url));
	                            startActivity(intent);
	                            lastUrl = url;
	                            return(true);
	                        }
	                        catch (Exception e) {
	                        	view.loadUrl(url);
	                            lastUrl = url;
	                            return(true);
	                        }
			    	  }
		    	  }
		    	  }
		    	  
		    	  // Stays true on every path except the exact webkit asset base URL in the
		    	  // internal branch.
		    	  boolean returnValue = true;
		  
		    	  if(handleExternalLinks) {
		    		  // Asset urls stay in this webview, all other urls are opened externally
			    	  try {
				          if (!URLUtil.isAssetUrl(url)) {
				              // Otherwise allow the OS to handle it within an external browser
				            try {
                                IntentUtils.openUrl(view.getContext(), url);
                                lastUrl = url;
                            }
                            catch (final ActivityNotFoundException e) {
                            	view.loadUrl(url);
                                lastUrl = url;
                            }
				          }
				          else {
				        	  view.loadUrl(url);
	                          lastUrl = url;
				          }
			    	  }
			    	  catch(Exception e) {
			    		  // In case there is an error in the above code
			    		  // we guarantee that we load the url in this webview
			    		  view.loadUrl(url);
	                      lastUrl = url;
			    	  }
		    	  }
		    	  else {
		    		  // Internal branch: the webkit asset base returns false so the WebView
		    		  // handles it, about:blank is replaced by a reload of lastUrl, and any other
		    		  // URL is loaded here.
		    		  if(!url.equals("file:///android_asset/webkit/")) {
		    			  if(!url.equals("about:blank")) {
		    				  view.loadUrl(url);
		                      lastUrl = url;
		    			  }
		    			  else {
		    				  view.loadUrl(lastUrl);
		    			  }
		    		  }
		    	   	  else {
		    	   		returnValue = false;
		    	   	  }
		    	   }
		    	  return returnValue;
		      }
		         
		      /**
		       * Clears the loading flag and spinner, then flushes cookies to persistent storage.
		       */
		      public final void onPageFinished(WebView view, String url) {
		    	  pageLoading = false;
		    	  
		    	  if(null != refreshItem) {
		    		   MenuItemCompat.setActionView(refreshItem, null);
		    	  }
		    	  
		    	  CookieSyncManager.getInstance().sync();
		      }
		         
		      /**
		       * The flag is set before the spinner so that a menu created later can still show
		       * progress in onCreateOptionsMenu.
		       */
		      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	  pageLoading = true;
		    	  showRefreshProgress(); 
		      }
		         
		      /**
		       * Load errors are ignored; the view shows whatever the WebView renders.
		       */
		      public final void onReceivedError(WebView view, int errorCode,
		         String description, String failingUrl)
		      {
		      }

    } // WebViewClient

    private final class WebChromeHelper 
    	 extends 
    	 	WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(
				String url,
				String databaseIdentifier,
				long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			
			// Grants twice the estimated size, e.g. an estimate of 1 MB yields a 2 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2); 
		}
		
		/**
		 * Geolocation off: deny. Permission already held: allow. Otherwise the callback is stored
		 * and either a rationale dialog is shown or the permission is requested directly with
		 * request code 1. In every invoke, the third argument false means the answer is not
		 * remembered.
		 */
		public final void onGeolocationPermissionsShowPrompt(
								final String origin, 
								final GeolocationPermissions.Callback callback) {
		    if (geolocationEnabled) {
		    	if (ContextCompat.checkSelfPermission
		                (Custompage77374.this, Manifest.permission.ACCESS_FINE_LOCATION)
		                != PackageManager.PERMISSION_GRANTED) {
		    		
			        // Stored so the dialog listeners and onRequestPermissionsResult can answer
			        // later; a new prompt overwrites any earlier pending one.
			        geoCallback = callback;
			        geoOrigin = origin;
		    		
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface aDialog, int aWhich) {
						    switch (aWhich) {
						        // The answer to the web page comes later, in
						        // onRequestPermissionsResult.
						        case DialogInterface.BUTTON_POSITIVE: {
							        ActivityCompat.requestPermissions(
							        		Custompage77374.this,
							                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							                    1);
						            break;
						        }
			
						        // Declining in the dialog denies the page right away without
						        // asking the system.
						        case DialogInterface.BUTTON_NEGATIVE: {
						            geoCallback.invoke(geoOrigin, false, false);
						            break;
						        }
						    } // switch
						}
			        };

			        // Dismissing the dialog counts as a denial, so the page is never left without
			        // an answer.
			        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface aArg0) {
				            geoCallback.invoke(geoOrigin, false, false);
						}
			        };

                    // True when the user has denied the permission before but has not asked not to
                    // be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage77374.this,
		                        Manifest.permission.ACCESS_FINE_LOCATION)) {
		
			            String infoString = getString(R.string.location_permission_request);
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(Custompage77374.this);
                        aBuilder.setMessage(infoString).
                            setPositiveButton(android.R.string.ok, listener).
                            setNegativeButton(android.R.string.cancel, listener).
                            setOnCancelListener(onCancelListener);
                        AlertDialog theDialog = aBuilder.create();
                        theDialog.show();
			        } else {
				        ActivityCompat.requestPermissions(Custompage77374.this,
				                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				                    1);
			        }
		    	} else {
		    		callback.invoke(origin, true, false);
		    	}
		    } else {
		    	// callback as a fallback
		      callback.invoke(origin, false, false);
		    }
		  }
    }
    
	   /**
	    * Request code 1 matches both requestPermissions calls in WebChromeHelper. Access counts as
	    * granted only if the first result is PERMISSION_GRANTED; an empty result array counts as
	    * denied. Clearing the fields stops the same callback from being answered twice. With
	    * nothing pending, case 1 falls through to the superclass.
	    */
	   public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		    switch (requestCode) {
		        case 1 :
								if (geoCallback != null && geoOrigin != null) {
									boolean granted = false;
									if (grantResults.length > 0
											&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
										granted = true;
									}
		
									geoCallback.invoke(geoOrigin, granted, false);
									geoCallback = null;
									geoOrigin = null;
									break;
								}
								// No pending request: fall through to the default handling
		
		        default :
		            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    }
		}

	public void onBackPressed() {
		
		super.onBackPressed(); 
	}
	
	/**
	 * CookieSyncManager.createInstance must run before the getInstance calls in onPageFinished,
	 * onPause and onResume. Both clients are attached before any page is loaded.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		if(-1 == themeColor) {
			themeColor = ThemeColors.getDefault(this);
		}

		setToolbarTitle(R.string.Custompage77374_activity_title);
		
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHelper());	// So that window.alert works!
		
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());
		
		webView.getSettings().setJavaScriptEnabled(true);					// Enable JavaScript
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);			
		webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Places web databases under this app's own data directory.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// Set plugin state to on
        WebSettings settings = webView.getSettings();

		// A value above 7 means API level 8 or later.
		if(android.os.Build.VERSION.SDK_INT > 7) {
			// Android 2.2
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		
		// Display controls are hidden, so pinch zoom works without on-screen buttons when zoom is
		// enabled.
		settings.setBuiltInZoomControls(zoomEnabled);
		settings.setDisplayZoomControls(false);
		
		settings.setSupportZoom(zoomEnabled);
		settings.setLoadWithOverviewMode(zoomEnabled);
		settings.setUseWideViewPort(zoomEnabled);
	    
	    // Downloads go to an app that can view the URL with its MIME type; if there is none, the
	    // URL is opened via IntentUtils instead.
	    webView.setDownloadListener(new DownloadListener() {
	        public final void onDownloadStart(String url, 
	        							String userAgent,
	            						String contentDisposition,
	            						String mimetype,
	            						long contentLength) {
	        	
	        	Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
			    downloadIntent.setDataAndType(Uri.parse(url),mimetype);
	            try {
	            	startActivity(downloadIntent);
	            }
	            catch(final ActivityNotFoundException e) {
	            	IntentUtils.openUrl(webView.getContext(), url);
	            }
	        }
	    }); 

		// Start page precedence: intent extra, then saved state, then the string resource.
		String url = "";
		Intent intent = getIntent();
		if(null != intent) {
			url = intent.getStringExtra("net.mivorio.dev130378.app158040.NAVIGATION_PAGE");
		}
		
		if((null != url) && !url.equals("")) {
			// First load the requested page from the assets
			String baseURL = "file:///android_asset/";
			url = "Custompage77374" + url ;
			url = baseURL + url;
		
			webView.loadUrl(url);
		}
		else {
			// Second if possible reconstruct view from stored state.
			if(savedInstanceState != null) {
				// Restores history and the current page written by onSaveInstanceState.
				webView.restoreState(savedInstanceState);

			} else {
				// Third, only in extraordinary cases populate from static data
				webView.loadUrl(getString(R.string.Custompage77374_webview_content));
			}
		}
		
		// Build the content ad
		LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Fills the content ad layout using the CONTENT placement.
		AdHelper.showContentAd(this, contentAdView, AdConfig.Placement.CONTENT, false);
	}

	/**
	 * Back moves through the WebView's own history first and leaves the activity only when there
	 * is no earlier page.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean returnValue = false;
		
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        returnValue = true;
	    }
	    else {
	    	returnValue = super.onKeyDown(keyCode, event);
	    }
	    
		return returnValue;
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    boolean returnValue = false;

	    inflater.inflate(R.menu.webview_options_menu, menu);

	    // Get a handle on the item instance
	    refreshItem = menu.findItem(R.id.refresh);
	    // If a page was already loading before the menu existed, the spinner is shown at once.
	    if(pageLoading){
	    	showRefreshProgress();
	    }

	    returnValue = super.onCreateOptionsMenu(menu);

	    return (returnValue);
	}

	/**
	 * Delegates to the shared static helper with the key "material".
	 */
	protected boolean isParentReachable() {
	    if(navigationHelper.isReachable(this, "material")) {
	    	return(true);
	    }
	    
		return(false);
	}
	
	@Override
	protected boolean isDetailActivity() {
		boolean isDetail = false;

		return(isDetail);
	}

	@Override
	public String[] getParentClassNamesArray() {
	    Resources theApplicationResources = getResources();
	    // Parent class names come from a string array resource.
	    return (theApplicationResources.getStringArray(R.array.activity_000_classes));
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean returnValue = false;
		final int itemId = item.getItemId();
		
	    switch (itemId) {
	        // Returns true even when webView is null, so the item is always consumed.
	        case R.id.refresh:
                if(null != webView) {
                    // Reload the current page
                    webView.reload();
                }
                returnValue = true;
	            break;

	        default:
	        	returnValue = super.onOptionsItemSelected(item);
	    }

	    return(returnValue);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		// Writes the WebView history into the bundle, which onCreate restores when no page extra
		// is given.
		webView.saveState(outState);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }
    
	@Override
	protected void onPause()
	{
	  super.onPause();
	  
	  // Pauses the WebView through reflection, after the superclass, then stops cookie syncing
	  // until onResume restarts it.
	  invokeWebViewMethod("onPause");
	  CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
	  super.onResume();
	  
	  // Mirrors onPause: resumes the WebView and restarts cookie syncing.
	  invokeWebViewMethod("onResume");
	  CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onDestroy() {
	   super.onDestroy();
	}

	protected void onStart() {
	   super.onStart();
	}
	
	protected void onStop() {
	   super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
}
