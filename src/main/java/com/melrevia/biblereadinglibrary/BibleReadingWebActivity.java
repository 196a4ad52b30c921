/*
 * Shows a reading either as HTML passed in the launching Intent, as a bundled asset (with a night
 * variant in dark mode), or as a passage fetched over HTTP and rewritten before display. onCreate
 * picks the source from the Intent extras, loads it into the WebView and sets the background
 * colour. RequestTask fetches the remote page off the main thread and hands it to loadWebHTML,
 * which edits the markup and loads it against the asset base URL. BRFWebViewClient intercepts
 * taps: mail and support links become a send Intent, contributor links reopen this activity with
 * generated HTML, and file links are reloaded from assets.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SimpleDateFormat")
public class BibleReadingWebActivity extends BibleReadingBaseActivity
{

    /**
     * Holds the whole URL, fragment included, for the delayed reload on API 15 and lower; the URL
     * used for the first load has its fragment cut off.
     */
    String fullUrl;
    WebView myWebView;
    String oremusReply;
    /**
     * Font size from the launching Intent; loadWebHTML adds 4 to it for fetched passages.
     */
    int mbaseFontSize;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_bible_reading);

        Bundle extras = getIntent().getExtras();

        // The dark background starts out equal to darkmode and is cleared only when a file URL's
        // night asset is missing, so a non-file URL in dark mode keeps the black background.
        boolean darkmode = extras.getBoolean("DarkMode");
        boolean shouldUseDarkBackground = darkmode;

        String url = extras.getString("URL");

        mbaseFontSize = extras.getInt("baseFontSize");

        // The passage URL is patched before fetching, e.g. "...passages=1 Cinthians 13(null)"
        // becomes "...passages=1%20Corinthians%2013".
        if (url != null && url.contains("oremus"))
        {
            url = url.replace("Cinthians", "Corinthians");
            url = url.replace("(null)", "");
            url = url.replace(" ", "%20");

            // The request runs off the main thread and its onPostExecute calls loadWebHTML, so the
            // fetched page replaces whatever the view shows by then; setup below carries on
            // meanwhile.
            RequestTask getTask = new RequestTask();
            getTask.execute(url);
        }


        WebView myWebView = (WebView) findViewById(R.id.webView);

        // The client must be in place before the first load so that link taps and page starts
        // reach it.
        BRFWebViewClient brfWebViewClient = new BRFWebViewClient();
        myWebView.setWebViewClient(brfWebViewClient);
        myWebView.getSettings().setJavaScriptEnabled(true);

        // Customer pages get zoom turned off and JavaScript pop-ups and DOM storage turned on.
        if (url != null && url.contains("http://publisher.example/client/customer/"))
        {
            myWebView.getSettings().setBuiltInZoomControls(false);
            myWebView.getSettings().setSupportZoom(false);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            myWebView.getSettings().setDomStorageEnabled(true);
        }

        // Together these lay a page out at its viewport width and then zoom out so the whole width
        // fits on screen.
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);

        // HTML passed in the Intent, as showContributor sends it, takes priority over any URL.
        if (extras.containsKey("HTML"))
        {
            String html = extras.getString("HTML");
            String sharedPreferencesFile = getPackageName();
            SharedPreferences fontWeightSP = getSharedPreferences(sharedPreferencesFile, Context.MODE_PRIVATE);
            // The font size lives in a preferences file named after the package under the key
            // package name plus "fontSize"; 17 is used until a size has been saved.
            int fontSize = fontWeightSP.getInt(sharedPreferencesFile + "fontSize", 17);

            // Here the placeholder becomes a bare CSS rule, so it only works inside an existing
            // style block; the asset path below wraps its rule in a style element instead.
            html = html.replace("/* Replace Font Size */", "body {font-size:" + fontSize + "px}");

            // The asset base URL lets relative links, stylesheets and images in the passed HTML
            // resolve against bundled assets.
            myWebView.loadDataWithBaseURL("file:///android_asset/", html, null, "UTF-8", null);

            myWebView.getSettings().setBuiltInZoomControls(false);
            myWebView.getSettings().setSupportZoom(false);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            myWebView.getSettings().setDomStorageEnabled(true);

        }
        else
        {
            if (url.contains("#"))
            {
                Log.d("BRF", "android.os.Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT <= 15)
                {
                    fullUrl = url;
                    brfWebViewClient.anchor = url.substring(url.indexOf("#"));
                    url = url.substring(0, url.indexOf("#"));

                    Timer t = new Timer();
                    t.schedule(new TimerTask()
                    {
                        public void run()
                        {
                            myWebView.loadUrl(fullUrl);
                        }
                    }, 550);
                }
            }


            if (url.contains(""))
            {
                if (darkmode && url.contains("file://"))
                {
                    // try to load night background
                    String darkURL = url.replace(".html", "NIGHT.html");
                    if (darkURL.contains("#"))
                    {
                        String arr[] = darkURL.split("#");
                        darkURL = arr[0];
                    }
                    darkURL = darkURL.substring(darkURL.lastIndexOf("/") + 1);

                    Resources res = getResources();
                    AssetManager assetManager = res.getAssets();
                    boolean nightfileExists = false;

                    try
                    {
                        assetManager.open(darkURL).close();
                        nightfileExists = true;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // No night asset means the normal page is shown, so the background goes
                        // back to white to match it.
                        shouldUseDarkBackground = false;
                    }

                    if (nightfileExists)
                    {
                        // It's OK to try to load night background
                        url = url.replace(".html", "NIGHT.html");
                    }

                }

                String body = "";
                String fName = url.replace("file:///android_asset/", "");

                String anchor = "";
                if (fName.contains("#"))
                {
                    String arr[] = fName.split("\\#");
                    anchor = arr[1];
                    fName = arr[0];
                }


                try
                {
                    // The whole asset is read into memory and decoded with the platform default
                    // charset.
                    InputStream is = getAssets().open(fName);
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    body = new String(buffer);
                } catch (IOException e)
                {
                    // On failure body stays empty, which sends control to the direct loadUrl
                    // below; an http URL is not an asset name and ends up there.
                    Log.d("BRF", e.toString());
                }
                if (!body.equals(""))
                {
                    String sharedPreferencesFile = getPackageName();
                    SharedPreferences fontWeightSP = getSharedPreferences(sharedPreferencesFile, Context.MODE_PRIVATE);
                    int fontSize = fontWeightSP.getInt(sharedPreferencesFile + "fontSize", 17);

                    // The asset's placeholder becomes a full style element, and the plain viewport
                    // tag is replaced by one that fixes the scale at 1.0 and blocks user zoom.
                    body = body.replace("/* Replace Font Size */", "<style> body {font-size:" + fontSize + "px}</style>");
                    body = body.replace("<meta name=\"viewport\" content=\"width=device-width;\" />", "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">");

                    // Loading the data rather than the URL means the WebView never sees the
                    // fragment, so the anchor is reached by script instead.
                    myWebView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "UTF-8", null);

                    if (!anchor.equals(""))
                    {
                        final WebView myfinalWebView = myWebView;
                        final String finalAnchor = anchor;

                        // WebView calls belong on the main thread
                        myfinalWebView.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // The 250 ms delay gives the page time to build its DOM before
                                // getElementById runs; scrolling back 10 px leaves a little space
                                // above the target.
                                myfinalWebView.loadUrl("javascript:document.getElementById(\"" + finalAnchor + "\").scrollIntoView();" +
                                        "window.scrollBy(0, -10);");
                            }
                        }, 250);
                    }
                }
                else
                {
                    // Reached for non-asset URLs and for assets that could not be read or were
                    // empty.
                    myWebView.loadUrl(url);
                }


            }

        }

                // Set after loading so that it reflects the final dark-mode decision, including a
                // missing night asset.
                if (shouldUseDarkBackground)
                {
                    myWebView.setBackgroundColor(Color.rgb(0, 0, 0));
                }
                else
                {
                    myWebView.setBackgroundColor(Color.WHITE);
                }
    }

    /**
     * Returns the user-visible app label, which the support mail uses for its subject and, without
     * spaces, for its address.
     */
    private String getApplicationName() {
        PackageManager p = getPackageManager();
        return p.getApplicationLabel(getApplicationInfo()).toString();
    }

    /**
     * Receives the fetched passage from RequestTask.onPostExecute on the main thread, rewrites it
     * and loads it as data against the asset base URL; any failure is only logged and leaves the
     * view unchanged.
     */
    private void loadWebHTML(String result)
    {
        WebView myWebView = (WebView) findViewById(R.id.webView);
        try
        {
            // This is the reverse of the asset path's swap: the fixed-scale viewport tag is
            // replaced by the plain one, so fetched passages can be zoomed.
            result = result.replace("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />", "<meta name=\"viewport\" content=\"width=device-width;\" />");

            if (result.contains("oremus Bible Browser"))
            {
                // Making the stylesheet path relative lets it resolve against the asset base URL
                // given below rather than the site root.
                result = result.replace("/bible.css", "bible.css");

                // Shrink the oremus banner image to fit the screen
                result = result.replace("<img src=\"obb.gif\" alt=\"oremus Bible Browser\" border=\"0\" width=\"435\" height=\"59\">",
                        "<img src=\"obb.gif\" alt=\"oremus Bible Browser\" style=\"max-width:320px\">");
            }

            // Every bible div gets an inline size of base plus 4 and 15 px padding; a base of 16
            // gives 20px.
            result = result.replace("<div class=\"bible\">", "<div class=\"bible\" style=\"font-size:" + (mbaseFontSize + 4) + "px; padding:15px;\">");

            String jsToAppend = "<script language=\"JavaScript\" src=\"overlib_mini.js\"><!-- overLIB (c) Erik Bosrup --></script>";
            // Removes the page's external script tag so that script is not requested.
            result = result.replace(jsToAppend, "");

            // File-URL access settings exist only from API 16, hence the version check; they are
            // set before the data is loaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }

            myWebView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", "");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one URL with a GET and returns the body as a String, or null on any failure; the
     * caller turns null into an error page.
     */
    private class RequestTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... uri)
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try
            {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 counts; for any other status the entity is closed and an
                // IOException is thrown, which the catch below turns into a null result.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The body is decoded with the platform default charset.
                    responseString = out.toString();
                } else
                {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e)
            {
            } catch (IOException e)
            {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A null or empty reply is replaced by an inline error page, so the view always gets
            // something to show.
            if (result == null || result.length() == 0)
            {
                result = "<body style=\"font-size:2em;margin:2em;\"><h1>Network Problem</h1><h2>Could not comunicate with bible.oremus.org server please check your network settings</h2></body>";
            }
            loadWebHTML(result);
        }
    }

    /**
     * Looks up a contributor by name and, if found, opens a new instance of this activity with
     * generated HTML, which onCreate shows through its HTML branch.
     */
    private void showContributor(String s) {
        Cursor contributorCursor = DatabaseControl.getInstance().getContributor(s);
        if (contributorCursor.getCount() > 0) {
            Intent theIntent = new Intent(this, BibleReadingWebActivity.class);

            // The template named by CSSName is read from assets with newlines stripped, and its
            // closing body tag marks where the contributor markup goes.
            String cssJS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","");
            StringBuilder body = new StringBuilder();
            body.append("<p class='contributor'>");
            // The cursor's sixth column fills the heading and its fifth column the text block.
            body.append(contributorCursor.getString(5));
            body.append("</p>\n");
            body.append("<div class='text0c'>");
            body.append(contributorCursor.getString(4));
            body.append("</div>\n</body>");

            // The cursor is closed on both branches before the activity starts.
            contributorCursor.close();

            // Each "</body>" in the template is replaced by the contributor markup, which ends
            // with its own "</body>".
            String html = cssJS.replace("</body>", body);
            theIntent.putExtra("HTML", html);
            startActivity(theIntent);
        }
        else
            contributorCursor.close();
    }


    /**
     * Reads an asset one byte at a time and returns it decoded with the default charset; if
     * opening or reading fails it returns what was read so far, which is empty when open fails.
     */
    private String readTxt(String file)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try
        {
            inputStream = getAssets().open(file);
            int i = inputStream.read();
            while (i != -1)
            {
                outputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return outputStream.toString();
    }

    public class BRFWebViewClient extends WebViewClient
    {
        private String anchor;

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.d("BRF", "onPageFinished");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.d("BRF", "onPageStarted");
            if (url.contains("file:///canticles/"))
            {
                url = url.replace("file:///canticles/", "file:///android_asset/");
                view.loadUrl(url);
            }
            if (url.contains("file:///prayers/"))
            {
                url = url.replace("file:///prayers/", "file:///android_asset/");
                view.loadUrl(url);
            }

            if (url.contains("file:///morneve/"))
            {
                url = url.replace("file:///morneve/", "file:///android_asset/");
                view.loadUrl(url);
            }

            if (url.contains("http://bible.oremus.org/?&passages="))
            {
            }
        }

        /**
         * Returns true when a link has been handled here (mail, contributor or file link) and
         * false to let the WebView load it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            if (url.startsWith("mailto:") || url.contains("SupportEmail"))
            {
                try
                {
                    List<String> toEmails = new ArrayList<String>();
                    String subject = null;
                    String body = null;

                    url = url.replaceFirst("mailto:", "");
                    // Traced: "mailto:a@x,b@y?subject=Hi%20there&body=Text" splits into "a@x,b@y",
                    // "subject=Hi%20there" and "body=Text", giving two recipients, subject "Hi
                    // there" and body "Text".
                    String[] prms = url.split("[?&]");

                    if (prms.length >= 2)
                    {
                        toEmails.addAll(Arrays.asList(prms[0].split(",")));
                        for (int i = 1; i < prms.length; i++)
                        {
                            String prm = prms[i];
                            String[] nameValue = prm.split("=");
                            // Parameters without a value, or with an extra '=' inside the value,
                            // are ignored; values are URL-decoded as UTF-8.
                            if (nameValue.length == 2)
                            {
                                String name = nameValue[0];
                                String value = (nameValue[1]);
                                value = URLDecoder.decode(value, "UTF-8");
                                if (name.equals("subject"))
                                    subject = value;
                                else if (name.equals("body"))
                                    body = value;
                            }
                        }
                    }
                    else if (url.contains("SupportEmail"))
                    {
                        // A support link without parameters gets a subject built from the app
                        // label.
                        subject = getApplicationName() + " Support";

                        toEmails.add(getApplicationName().replace(" ","") + "support@publisher.example");

                    }
                    else
                    {
                        // A bare "mailto:a@x,b@y" with no query is split on commas into
                        // recipients.
                        toEmails.addAll(Arrays.asList(url.split(",")));
                    }

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type makes the chooser offer email apps.
                    emailIntent.setType("message/rfc822");
                    String[] temp = new String[0];
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmails.toArray(temp));
                    if (subject != null)
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);


                    // For support links the body built here replaces any body taken from the
                    // link's parameters.
                    if (url.contains("SupportEmail"))
                    {

                        // Dates are formatted in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // Stored times are seconds since 2001-01-01 UTC
                        long lastSubscriptionTime = SecureDatabase.getInstance().getSubTo() * 1000L + 978307200000L;
                        // Both stored values are scaled from seconds to milliseconds and shifted
                        // onto the Java epoch, so a stored 86400 formats as the day after the base
                        // date.
                        long firstSubscriptionTime = SecureDatabase.getInstance().getFrom() * 1000L + 978307200000L;
                        String versionName = "";
                        PackageInfo pInfo = null;
                        try
                        {
                            pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        // A missing package entry leaves the version reported as "UNKNOWN".
                        if (pInfo != null)
                        {
                            versionName = pInfo.versionName;
                        }
                        else
                        {
                            versionName = "UNKNOWN";
                        }

                        // The body carries app version and name, API level, device brand, device,
                        // model and product, and the Android ID from the view's context.
                        body = "<p>Type your query here</p><br/><p><strong>App Information</strong><br/>"
                                + "App version:" + versionName + "<br/>"
                                + "App name: " + getApplicationName() + "<br/>"
                                + "Android OS version: " + Build.VERSION.SDK_INT + "<br/>"
                                + "Android OS hardware: " + android.os.Build.BRAND + " "
                                + android.os.Build.DEVICE + " " + android.os.Build.MODEL
                                + " (" + android.os.Build.PRODUCT + ")<br/>"
                                + "SecureUDID: " + Settings.Secure.getString(view.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)+ "<br/>";

                        // Subscription details are skipped when IsPsalms is true.
                        if (!BibleReadingCommon.getInstance().IsPsalms())
                        {
                            body += "Subscription start: " + sdf.format(firstSubscriptionTime) + "<br/>";
                            body += "Subscription expires: " + sdf.format(lastSubscriptionTime) + "<br/>";
                            body += "Sub Type: " + SecureDatabase.getInstance().getSubType() + "<br/>";
                            body += "Subscription ID: " + SecureDatabase.getInstance().getSubscriptionId();
                        }

                        if (BibleReadingCommon.getInstance().offerHymnsLogin())
                        {
                            body += "<br/>Hymns Email:" + SecureDatabase.getInstance().getHymnsEmail();
                            body += "<br/>Hymns Token:" + SecureDatabase.getInstance().getHymnsToken();
                            body += "<br/>Hymns AdditionAppInfo:" + SecureDatabase.getInstance().getHymnsAdditionAppInfo();
                            body += "<br/>Hymns ID:" + SecureDatabase.getInstance().getHymnsID();
                        }

                        // Store subscription state is read from the "MyPreferences" file, and
                        // missing keys give false, 0 or an empty string.
                        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
                        {
                            SharedPreferences userDetails = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);

                            Boolean AmazonSubscriptionValid = userDetails.getBoolean("AmazonSubscriptionValid", false);
                            Boolean HasHadAmazonSubscription = userDetails.getBoolean("HasHadAmazonSubscription", false);
                            Long AmazonSubscriptionCancelDate = userDetails.getLong("AmazonSubscriptionCancelDate", 0);
                            Long AmazonSubscriptionPurchaseDate = userDetails.getLong("AmazonSubscriptionPurchaseDate", 0);
                            String AmazonSubscriptionReceiptID = userDetails.getString("AmazonSubscriptionReceiptID", "");
                            String AmazonSubscriptionSKU = userDetails.getString("AmazonSubscriptionSKU","");
                            int AmazonSubscriptionReceiptCount = userDetails.getInt("AmazonSubscriptionReceiptCount",0);
                            if (AmazonSubscriptionValid)
                            {
                                body += "<br/>Amazon Subscription valid: yes";
                            }
                            else
                            {
                                body += "<br/>Amazon Subscription valid: no";
                            }
                            if (HasHadAmazonSubscription)
                            {
                                body += "<br/>Has had Amazon Subscription: yes";
                            }
                            else
                            {
                                body += "<br/>Has had Amazon Subscription: no";
                            }

                            // A zero date is reported as none; other values are taken as
                            // milliseconds since 1970 and formatted day first (dd-MM-yyyy), unlike
                            // the year-first format above.
                            if (AmazonSubscriptionCancelDate != 0)
                            {
                                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                Date date = new Date(AmazonSubscriptionCancelDate);
                                String strDate = formatter.format(date);
                                body += "<br/>Amazon Cancelled/expired date: " + strDate;
                            }
                            else
                            {
                                body += "<br/>Amazon Cancelled/expired date: none";
                            }

                            if (AmazonSubscriptionPurchaseDate != 0)
                            {
                                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                Date date = new Date(AmazonSubscriptionPurchaseDate);
                                String strDate = formatter.format(date);
                                body += "<br/>Amazon Purchased date: " + strDate;
                            }
                            else
                            {
                                body += "<br/>Amazon Purchased date: none";
                            }

                            body += "<br/>Amazon ReceiptID: " + AmazonSubscriptionReceiptID;
                            body += "<br/>Amazon SKU: " + AmazonSubscriptionSKU;
                            body += "<br/>Amazon receipt count: " + AmazonSubscriptionReceiptCount;
                        }

                    }

                    // fromHtml turns the markup into styled text for the mail app.
                    if (body != null)
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

                    view.getContext().startActivity(emailIntent);
                    return true;
                } catch (UnsupportedEncodingException e)
                {
                }


                // Reached only when decoding fails; returning false lets the WebView handle the
                // link itself.
                return false;
            }
            else if (url.contains("AIMER-Internal-Contributor"))
            {
                try
                {
                    // The contributor name is passed as the query string
                    URL theURL = new URL(url);
                    // The contributor name travels in the query string.
                    String s = theURL.getQuery();

                    // Only %20 is decoded; any other escape stays in the name passed to the
                    // lookup.
                    s = s.replace("%20", " ");

                    showContributor(s);
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }

                // The link is always consumed, whether the name was found or the URL failed to
                // parse.
                return true;
            } else if (url.startsWith("file:"))
            {
                Bundle extras = getIntent().getExtras();

                // Uses the same dark-mode extra as onCreate, so linked pages follow the theme of
                // the first page.
                boolean darkmode = extras.getBoolean("DarkMode");
                if (darkmode && url.contains("file://"))
                {
                    // try to load night background
                    String darkURL = url.replace(".html", "NIGHT.html");
                    if (darkURL.contains("#"))
                    {
                        String arr[] = darkURL.split("#");
                        darkURL = arr[0];
                    }
                    // Only the file name is kept, so the night variant is looked up at the asset
                    // root.
                    darkURL = darkURL.substring(darkURL.lastIndexOf("/") + 1);

                    Resources res = getResources();
                    AssetManager assetManager = res.getAssets();
                    boolean nightfileExists = false;

                    try
                    {
                        assetManager.open(darkURL).close();
                        nightfileExists = true;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    if (nightfileExists)
                    {
                        // It's OK to try to load night background
                        url = url.replace(".html", "NIGHT.html");
                    }
                }

                String body = "";

                String fName = url.substring(url.lastIndexOf('/') + 1);
                String anchor = "";
                if (fName.contains("#"))
                {
                    String arr[] = fName.split("\\#");
                    anchor = arr[1];
                    fName = arr[0];
                }


                try
                {
                    InputStream is = getAssets().open(fName);
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    body = new String(buffer);
                } catch (IOException e)
                {
                    Log.d("BRF", e.toString());
                }
                if (!body.equals(""))
                {
                    String sharedPreferencesFile = getPackageName();
                    SharedPreferences fontWeightSP = getSharedPreferences(sharedPreferencesFile, Context.MODE_PRIVATE);
                    int fontSize = fontWeightSP.getInt(sharedPreferencesFile + "fontSize", 17);

                    // Same font-size and viewport rewriting as the asset path in onCreate, so
                    // linked pages look like the first one.
                    body = body.replace("/* Replace Font Size */", "<style> body {font-size:" + fontSize + "px}</style>");
                    body = body.replace("<meta name=\"viewport\" content=\"width=device-width;\" />", "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">");

                    // The page is loaded as data, which keeps the fragment out of the URL; the
                    // scroll script below reaches the anchor instead.
                    view.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "UTF-8", null);
                    final WebView myfinalWebView = view;
                    final String finalAnchor = anchor;

                    myfinalWebView.loadUrl("javascript:document.getElementById(\"" + finalAnchor + "\").scrollIntoView()");
                    if (!anchor.equals(""))
                    {
                        // WebView calls belong on the main thread
                        myfinalWebView.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                myfinalWebView.loadUrl("javascript:document.getElementById(\"" + finalAnchor + "\").scrollIntoView();" +
                                        "window.scrollBy(0, -10);");
                            }
                        }, 250);
                    }

                }
                else
                {
                    // An asset that is missing or empty is handed to the WebView as the original
                    // URL.
                    view.loadUrl(url);
                }
                // loaded here: the WebView is not to load the link itself as well
                return true;
            }
            // Any other scheme, such as http, is left for the WebView to load itself.
            return false;
        }

    }
}
