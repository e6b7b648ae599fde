/*
 * Shows a server-supplied HTML page in a WebView, with a title chosen from pageName. onCreateView
 * defaults pageName to "terms", sets the title, and requests the "page" endpoint with the page
 * code and site id. onResponse then loads the returned html into the WebView, and the progress bar
 * hides once loading finishes.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;

import org.json.JSONObject;

public class pageFragment extends baseFragment {
    protected WebView web;
    /**
     * Must be set before the view is created. Null becomes "terms"; names other than "terms" and
     * "privacy" leave the title blank but are still requested.
     */
    public String pageName;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.pagefragment, container, false);
        TextView back = (TextView) v.findViewById(R.id.back);
        back.setOnClickListener(this);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        this.web = (WebView) v.findViewById(R.id.web);
        // The progress bar stays visible until the WebView finishes loading the html from
        // onResponse.
        this.web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        if(this.pageName==null)
        {
            this.pageName = "terms";
        }
        String title=null;
        if(this.pageName.equals("terms"))
        {
            title="Terms and conditions";
        }
        else if(this.pageName.equals("privacy"))
        {
            title="Privacy policy";
        }
        TextView txtTitle = (TextView) v.findViewById(R.id.title);
        txtTitle.setText(title);
        ApiRequest req = new ApiRequest(this);
        JSONObject json = new JSONObject();
        // If a put throws, the error is logged and the request below is still sent with whatever
        // fields were added.
        try{
            json.put("code",this.pageName);
            json.put("site_id", ConfigSdk.site_id);
        }catch (Exception ex)
        {
            Log.e("Exceptie",ex.toString());
        }
        req.call("page",ApiRequest.GET, json);
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.back)
        {
            this.dismissFragment();
        }
    }

    @Override
    public void onResponse(String endPoint, int type, JSONObject json) {
        if(endPoint.equals("page"))
        {
            // When "html" is absent, optString yields an empty string, which is then loaded as an
            // empty page.
            String html = json.optString("html");
            if(html!=null)
            {
                // With no base URL, relative links and images in the html have no site to resolve
                // against.
                this.web.loadDataWithBaseURL(null, html,"text/html; charset=utf-8", "UTF-8", null);
            }
        }
    }
}
