/*
 * Shows one user's profile screen. It builds the layout, sends a profiles request for userid, and
 * when that answer arrives it stores a Profile, fills the views through updateInterface and only
 * then asks for the user's photos. The photo results become the arrImages list and a strip of
 * tappable thumbnails, and for non-paying users every thumbnail after the fifth is blurred.
 * onClick routes clicks by view id and reads the item data from each view's tag, then pushes
 * gallery, chat, block, report or nested profile fragments, toggles follow and favorite, or shares
 * a link. The scroll listener fades the share bar, and the tab bar is hidden while this fragment
 * is resumed.
 */
package com.weltadex.sdk.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltadex.sdk.MainAct;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.FavoriteItem;
import com.weltadex.sdk.util.GaussianBlur;
import com.weltadex.sdk.util.Image;
import com.weltadex.sdk.util.ImageGroup;
import com.weltadex.sdk.util.PhotoItem;
import com.weltadex.sdk.util.Profile;
import com.weltadex.sdk.util.ScrollViewWithChangeEvent;
import com.weltadex.sdk.util.Session;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as the click listener for every control it wires, as the ApiRequest receiver
 * through onResponse, and as the percent-scroll listener of the profile ScrollView.
 */
public class detailFragment extends baseFragment  implements ScrollViewWithChangeEvent.onPercentScrollListener {


    /**
     * The caller sets this before the fragment is shown. When it is null, as in the nested-profile
     * clicks below, the first updateInterface call fills nothing and the screen waits for the
     * profiles response, which replaces it.
     */
    public Profile profile;
    /**
     * User whose profile is requested and whose id goes into the shared link. It must be set
     * before onCreateView, because the paid-view check and the profile request read it there.
     */
    public int userid;
    /**
     * Only the value "chat" changes behavior: the chat buttons then dismiss this fragment instead
     * of opening a new chat.
     */
    public String source;
    /**
     * Overlay that shows a blurred bundled picture when a non-paying user may not see this
     * profile; it starts hidden.
     */
    protected ImageView profileView;

    /**
     * Header follow button whose colors track profile.followed. The menu entry with id btnfollow
     * triggers the same action but is never restyled.
     */
    protected TextView btnfolow;
    protected TextView btnfavorite;
    /**
     * Shown once the photos response lists at least one item, whether or not any of them gets a
     * thumbnail.
     */
    protected TextView btnHasPhoto;
    /**
     * Container of the online/offline labels and the last-seen text, made visible only for paying
     * users.
     */
    protected View onlineView;
    protected TextView btnOnline;
    protected TextView btnOffline;

    /**
     * Built from the photos response and left null until that arrives, so taps on the profile
     * picture or thumbnails do nothing before then. It holds only entries with nsfw 0, in the same
     * order as the thumbnails.
     */
    protected ArrayList<Image> arrImages;

    protected ProgressBar progressBar;
    /**
     * Share bar whose alpha follows the scroll direction in onDirectionChange.
     */
    private View shareView;

    /**
     * Horizontal container that receives one thumbnail per unflagged photo from the photos
     * response.
     */
    private LinearLayout galeryPictures;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.detailfragment, container, false);

        TextView btnback = (TextView) v.findViewById(R.id.back);
        // The shared header layout gets back forced visible here, while search and home are
        // hidden.
        btnback.setOnClickListener(this);
        btnback.setVisibility(View.VISIBLE);

        TextView searchButton = (TextView)v.findViewById(R.id.search);
        searchButton.setVisibility(View.GONE);

        shareView = v.findViewById(R.id.shareView);

        btnfolow = (TextView)v.findViewById(R.id.follow);
        btnfolow.setOnClickListener(this);

        btnfavorite = (TextView)v.findViewById(R.id.favorite);
        btnfavorite.setOnClickListener(this);


       // Direction changes from this scroll view reach onDirectionChange, which fades shareView.
       ScrollViewWithChangeEvent scrollView = (ScrollViewWithChangeEvent)v.findViewById(R.id.scrollProfile);

       scrollView.setOnPercentScrollListener(this);

        btnHasPhoto = (TextView)v.findViewById(R.id.hasPhoto);

        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);



        // onClick toggles the view with id menu between visible and invisible when this is tapped.
        TextView mainMenu = (TextView)v.findViewById(R.id.btnmenu);
        mainMenu.setOnClickListener(this);

        // These buttons only register this fragment. onClick tells them apart by id, and pairs
        // share a branch: btnstartchat with chat, btnfollow with follow, btnaddfavorite with
        // favorite.
        TextView startChat = (TextView)v.findViewById(R.id.btnstartchat);
        startChat.setOnClickListener(this);

        TextView btnchat = (TextView)v.findViewById(R.id.chat);
        btnchat.setOnClickListener(this);

        TextView btnfollow = (TextView)v.findViewById(R.id.btnfollow);
        btnfollow.setOnClickListener(this);

        TextView btnadd2favorites = (TextView)v.findViewById(R.id.btnaddfavorite);
        btnadd2favorites.setOnClickListener(this);

        TextView blockuser = (TextView)v.findViewById(R.id.btnblockuser);
        blockuser.setOnClickListener(this);

        TextView reportuser = (TextView)v.findViewById(R.id.btnreportuser);
        reportuser.setOnClickListener(this);

        // Both this view and seeLastActive lead to selectMembership in onClick.
        View viewMembership = v.findViewById(R.id.viewMembership);
        viewMembership.setOnClickListener(this);

        View seeLastActive = v.findViewById(R.id.seeLastActive);
        seeLastActive.setOnClickListener(this);

        profileView  = (ImageView) v.findViewById(R.id.profileView);

        ImageView btnhome = (ImageView) v.findViewById(R.id.home);
        btnhome.setVisibility(View.GONE);

        // Tapping the large picture opens the gallery, but only once arrImages has loaded.
        ImageView userprofile = (ImageView)v.findViewById(R.id.profilepicture);
        userprofile.setOnClickListener(this);

        btnOnline = (TextView)v.findViewById(R.id.onlineon);
        btnOffline = (TextView)v.findViewById(R.id.onlineoff);
        onlineView = v.findViewById(R.id.onlineView);

        // The premium overlay and the blurred image start hidden. They are shown only for a
        // non-paying user on tab index 0 whose canSeeProfile check fails.
        View premiumView = v.findViewById(R.id.premiumView);
        premiumView.setVisibility(View.GONE);
        profileView.setVisibility(View.GONE);
        // There are three outcomes. Paying users get the online block and no last-active prompt. A
        // non-paying user on tab 0 who may still see the profile has the view recorded through
        // setProfileView. One who may not sees the premium overlay instead. Non-paying users on
        // other tabs keep the layout defaults.
        if (!Session.getSharedInstance().isPaid()) {
            // The cast requires the host activity to be MainAct. selectedIndex gives the current
            // tab, and the gating below applies only to index 0.
            MainAct mainact = (MainAct)getActivity();
            if (mainact != null) {
                int index = mainact.selectedIndex();
                if (index == 0) {
                    if (Session.getSharedInstance().canSeeProfile(this.userid)) {
                        Session.getSharedInstance().setProfileView(this.userid);
                    } else {
                        // Online status is hidden, and the last-active entry, which leads to
                        // selectMembership, is offered instead.
                        onlineView.setVisibility(View.GONE);
                        seeLastActive.setVisibility(View.VISIBLE);
                        premiumView.setVisibility(View.VISIBLE);
                        try {
                            // A bundled drawable is blurred with radius 20 to serve as the overlay
                            // picture. Decode or blur failures are logged and an OutOfMemoryError
                            // is swallowed, so the overlay may show with no image; either way the
                            // view is made visible below.
                            Bitmap originalBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.detail);
                            GaussianBlur blur = new GaussianBlur(getContext());
                            blur.setRadius(20);
                            Bitmap filteredBitmap = blur.render(originalBitmap, true);

                            profileView.setImageBitmap(filteredBitmap);
                        } catch (Exception ex) {
                            Log.e("Profile view", "error:" + ex.toString());
                        } catch (OutOfMemoryError errorMem) {

                        }
                        profileView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            onlineView.setVisibility(View.VISIBLE);
            seeLastActive.setVisibility(View.GONE);
        }

        TextView btnPremium = (TextView)v.findViewById(R.id.btnPremium);
        btnPremium.setOnClickListener(this);

        View shareOnFacebook = v.findViewById(R.id.shareOnFacebook);
        shareOnFacebook.setOnClickListener(this);

        View shareOnMessenger = v.findViewById(R.id.shareOnMessenger);
        shareOnMessenger.setOnClickListener(this);

        View shareOnWhatsapp = v.findViewById(R.id.shareOnWhatsapp);
        shareOnWhatsapp.setOnClickListener(this);

        View shareOnEmail = v.findViewById(R.id.shareOnEmail);
        shareOnEmail.setOnClickListener(this);


        galeryPictures = (LinearLayout)v.findViewById(R.id.scrollPictures);



        // Runs with whatever profile the caller set. For nested profiles that is null, and nothing
        // is filled until the profiles response arrives.
        updateInterface(v);

        // Follow and favorite clicks log events through this instance, so it must exist before any
        // click.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // The progress shown here is dismissed either by the error listener in requestProfile or
        // at the end of onResponse.
        showProgressWithStatus("Loading profile...");
        requestProfile();
        // Writes the SDK-wide title into the same title view that updateInterface fills from
        // profile.title, so the last write wins. A preset profile's title set at the call above is
        // overwritten here, while a loaded profile's title replaces this text later.
        TextView banner = (TextView)v.findViewById(R.id.title);
        banner.setText(ConfigSdk.title);



        // Requests issued after this point, such as the photos request and the follow request,
        // pass this tag to callCancelable.
        this.requestsTag = "detailFragment";

        return v;


    }

    /**
     * Asks the profiles endpoint for a single profile (page 1, limit 1) filtered by userid, and
     * onResponse reads items[0]. This is the only request here with an error listener, and that
     * listener only dismisses the progress, so a failed load leaves the screen with its preset
     * contents.
     */
    private void requestProfile(){
        ApiRequest request = new ApiRequest(this);
        request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
            @Override
            public void onApiErrorResponse(VolleyError error) {

                dismissProgress();
            }
        });
        JSONObject postParam = new JSONObject();


        JSONObject filters = new JSONObject();
        try {
            filters.put("user_id",this.userid);
            filters.put("nsfw","explicit");
            // The viewing filter carries the current time in milliseconds.
            long timestamp = System.currentTimeMillis();
            filters.put("viewing",timestamp);
            postParam.put("filters", filters);
            postParam.put("context","details");
            postParam.put("page",1);
            postParam.put("nsfw","explicit");
            postParam.put("limit",1);

        }catch (Exception ex){
            Log.e("Eroare json", ex.toString());
        }

        // onResponse recognizes the reply to this call by the tag "profiles".
        request.callCancelable("profiles",ApiRequest.GET,postParam,this.requestsTag);

    }

    /**
     * The only call site is onResponse, after a profiles answer without error. So when that answer
     * had items, this.profile is already set and the id-0 entry can take profile.imgPicture.
     */
    private void requestProfilePhotos(){
        ApiRequest request = new ApiRequest(this);
        JSONObject postParam = new JSONObject();


        JSONObject filters = new JSONObject();
        try {
            filters.put("type","album");
            filters.put("user_id",this.userid);
            // Both the listing filter and the gallery key get a time 100,000,000 ms (about 27.8
            // hours) before now.
            long timsteamp = System.currentTimeMillis() - 100000000;

            filters.put("listing",timsteamp);
            postParam.put("gallery",timsteamp);

            postParam.put("filters", filters);

        }catch (Exception ex){
            Log.e("Eroare json", ex.toString());
        }
        request.callCancelable("photos",ApiRequest.GET,postParam,this.requestsTag);

    }

    /**
     * Converts dp to pixels against the 160-dpi baseline using integer division. For example, 45
     * dp at 480 dpi gives 45*480/160 = 135, and at 240 dpi the exact 67.5 truncates to 67. Metrics
     * left at zero give 0.
     */
    public int getDPI(int dp, DisplayMetrics metrics){
        return (dp * metrics.densityDpi) / 160;
    }
    /**
     * Hides the view with id menu. Most click branches call it together with the base class's
     * hideMenu.
     */
    protected void hideMainMenu() {
        View mainMenu = getView().findViewById(R.id.menu);
        if (mainMenu != null)
            mainMenu.setVisibility(View.INVISIBLE);
    }
    /**
     * Copies the profile fields into the views under v and builds the four circle galleries, and
     * does nothing when profile is null. Text fields are written only when non-null, so a missing
     * field keeps the layout's text. Each gallery gets its circles appended with addView.
     */
    protected void updateInterface(final View v){

        if (this.profile != null) {
            // Re-registers the picture as a click target, the same as onCreateView does, so a tap
            // opens the gallery.
            final ImageView mImageView = (ImageView) v.findViewById(R.id.profilepicture);
            mImageView.setOnClickListener(this);

            // A flagged picture (nsfw not 0) gets the ban drawable without any network request.
            if (this.profile.imgPicture != null) {
                if (this.profile.nsfw == 0) {
                    progressBar.setVisibility(View.VISIBLE);

                    final String imgLink = this.profile.imgPicture;

                    // Volley decodes the image at up to 800x800 pixels. Both success and failure
                    // hide the spinner, so it does not stay up after this request ends.
                    ImageRequest ir = new ImageRequest(this.profile.imgPicture, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            mImageView.setImageBitmap(bitmap);
                            progressBar.setVisibility(View.GONE);

                        }
                    }, 800, 800, ImageView.ScaleType.CENTER, null,
                            new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("Image error:", imgLink + "=>" + error.toString());
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

                    // The request is queued through Session's addToRequestQueue rather than
                    // through ApiRequest.
                    Session.getSharedInstance().addToRequestQueue(ir);
                } else {
                    mImageView.setImageResource(R.drawable.banpicture);
                }

            }
            if (this.profile.name != null) {
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(this.profile.name);
            }
            if (this.profile.title != null) {
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setText(this.profile.title);
            }
            if (this.profile.bio != null) {
                TextView bio = (TextView) v.findViewById(R.id.description);
                bio.setText(this.profile.bio);
            }

            if (this.profile.location != null) {
                TextView location = (TextView) v.findViewById(R.id.location);
                location.setText(this.profile.location);
            }

            if (this.profile.lookedfor != null) {
                TextView looked = (TextView) v.findViewById(R.id.bio);
                looked.setText(this.profile.lookedfor);
            }
            // The about header appears only for a non-empty description and is hidden otherwise,
            // so an empty string counts as missing.
            if (this.profile.description != null && this.profile.description.length() > 0) {
                TextView about = (TextView) v.findViewById(R.id.about);
                about.setText(this.profile.description);
                TextView txtAbout = (TextView) v.findViewById(R.id.txtabout);
                txtAbout.setVisibility(View.VISIBLE);
            } else {
                TextView txtAbout = (TextView) v.findViewById(R.id.txtabout);
                txtAbout.setVisibility(View.GONE);
            }


            // Online state and last-seen text are set only for paying users, which matches
            // onlineView being visible only for them in onCreateView.
            if (Session.getSharedInstance().isPaid()) {
                if (this.profile.online > 0) {
                    this.btnOnline.setVisibility(View.VISIBLE);
                    this.btnOffline.setVisibility(View.GONE);
                } else {
                    this.btnOnline.setVisibility(View.GONE);
                    this.btnOffline.setVisibility(View.VISIBLE);
                }

                TextView lastSeenMessage = (TextView)this.onlineView.findViewById(R.id.onlineMessage);
                lastSeenMessage.setText(this.profile.seen);
            }

            // Only the highlighted state is applied here; the plain state comes from the layout,
            // and onClick switches between the two.
            if (this.profile.followed > 0) {
                btnfolow.setTextColor(getResources().getColor(R.color.white));
                btnfolow.setBackground(getResources().getDrawable(R.drawable.roundedred));
            }


            if (this.profile.starred > 0) {
                btnfavorite.setTextColor(getResources().getColor(R.color.white));
                btnfavorite.setBackground(getResources().getDrawable(R.drawable.roundedred));
            }

            // circleSize is 45 dp in pixels. All four galleries use it both as the group's child
            // size and as each circle's layout size.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int circleSize = getDPI(45, metrics);
            // Each entry of listFavorite becomes a circle carrying its FavoriteItem as tag and the
            // photosgallery id, so a tap opens that user's profile in a new detailFragment.
            if (this.profile.listFavorite != null && this.profile.listFavorite.size() > 0) {
                TextView textFavorites = (TextView) v.findViewById(R.id.textfavorites);
                textFavorites.setVisibility(View.VISIBLE);
                int noFavorites = this.profile.listFavorite.size();

                ImageGroup favoriteGallery = (ImageGroup) v.findViewById(R.id.favoritephotos);
                favoriteGallery.childSize = circleSize;

                for (int j = 0; j < noFavorites; j++) {
                    FavoriteItem favoriteItem = this.profile.listFavorite.get(j);
                    // Every circle in a gallery gets the same id. onClick uses the id to tell
                    // which kind of item was tapped and the tag to tell which one.
                    CircleImageView cimage = new CircleImageView(getActivity().getApplicationContext());
                    final CircleImageView circleImage = cimage;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
                    cimage.setLayoutParams(params);

                    cimage.setTag(favoriteItem);
                    cimage.setOnClickListener(this);
                    cimage.setId(R.id.photosgallery);

                    cimage .setBorderColor(ContextCompat.getColor(getActivity().getApplicationContext(),R.color.darkgrey));
                    cimage .setBorderWidth(1);

                    String photoUrl = favoriteItem.imageSrc;
                    // Only items with nsfw 0 are fetched, through the shared ImageLoader at up to
                    // 100x100; the others show the ban drawable. Load errors are ignored and leave
                    // the circle empty.
                    if (favoriteItem.nsfw == 0) {
                        Session.getSharedInstance().imageLoader.get(photoUrl,
                                new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(final ImageLoader.ImageContainer container, final boolean isImmediate) {
                                        circleImage.setImageBitmap(container.getBitmap());
                                    }

                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                    }
                                },
                                100,
                                100,
                                ImageView.ScaleType.CENTER);
                    } else {
                        cimage.setImageResource(R.drawable.banpicture);
                    }
                    favoriteGallery.addView(cimage);
                }

            }

            // Same construction for listFavorited, placed in its own group and header.
            if (this.profile.listFavorited != null && this.profile.listFavorited.size() > 0) {
                TextView textFavorites = (TextView) v.findViewById(R.id.textfavorited);
                textFavorites.setVisibility(View.VISIBLE);
                int noFavorites = this.profile.listFavorited.size();

                ImageGroup favoriteGallery = (ImageGroup) v.findViewById(R.id.favoritedphotos);
                favoriteGallery.childSize = circleSize;

                for (int j = 0; j < noFavorites; j++) {
                    FavoriteItem favoriteItem = this.profile.listFavorited.get(j);
                    CircleImageView cimage = new CircleImageView(getActivity().getApplicationContext());
                    final CircleImageView circleImage = cimage;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
                    cimage.setLayoutParams(params);

                    cimage.setTag(favoriteItem);
                    cimage.setOnClickListener(this);
                    cimage.setId(R.id.photosgallery);

                    cimage .setBorderColor(ContextCompat.getColor(getActivity().getApplicationContext(),R.color.darkgrey));
                    cimage .setBorderWidth(1);

                    String photoUrl = favoriteItem.imageSrc;
                    if (favoriteItem.nsfw == 0) {
                        Session.getSharedInstance().imageLoader.get(photoUrl,
                                new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(final ImageLoader.ImageContainer container, final boolean isImmediate) {
                                        circleImage.setImageBitmap(container.getBitmap());
                                    }

                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                    }
                                },
                                100,
                                100,
                                ImageView.ScaleType.CENTER);
                    } else {
                        cimage.setImageResource(R.drawable.banpicture);
                    }
                    favoriteGallery.addView(cimage);
                }

            }

            // Same construction again for listSimilar; these circles also open the tapped user's
            // profile.
            if (this.profile.listSimilar != null && this.profile.listSimilar.size() > 0) {
                TextView textSimilar = (TextView) v.findViewById(R.id.textsimilar);
                textSimilar.setVisibility(View.VISIBLE);
                int noSimilar = this.profile.listSimilar.size();

                ImageGroup similarGallery = (ImageGroup) v.findViewById(R.id.similarphotos);
                similarGallery.childSize = circleSize;

                for (int j = 0; j < noSimilar; j++) {
                    FavoriteItem similarItem = this.profile.listSimilar.get(j);
                    CircleImageView cimage = new CircleImageView(getActivity().getApplicationContext());
                    final CircleImageView circleImage = cimage;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
                    cimage.setLayoutParams(params);

                    cimage.setTag(similarItem);
                    cimage.setOnClickListener(this);
                    cimage.setId(R.id.photosgallery);

                    cimage.setBorderColor(ContextCompat.getColor(getActivity().getApplicationContext(),R.color.darkgrey));
                    cimage.setBorderWidth(1);

                    String photoUrl = similarItem.imageSrc;

                    if (similarItem.nsfw == 0) {
                        Session.getSharedInstance().imageLoader.get(photoUrl,
                                new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(final ImageLoader.ImageContainer container, final boolean isImmediate) {
                                        circleImage.setImageBitmap(container.getBitmap());
                                    }

                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                    }
                                },
                                100,
                                100,
                                ImageView.ScaleType.CENTER);
                    } else {
                        cimage.setImageResource(R.drawable.banpicture);
                    }

                    similarGallery.addView(cimage);

                }
            }

            // listPhotos holds PhotoItem entries, drawn from thumbSrc and tagged with the
            // likedgallery id. onClick handles them like the favorite circles but reads a
            // PhotoItem tag.
            if (this.profile.listPhotos != null && this.profile.listPhotos.size() > 0) {
                TextView textLiked = (TextView) v.findViewById(R.id.textliked);
                textLiked.setVisibility(View.VISIBLE);
                int noLiked = this.profile.listPhotos.size();

                ImageGroup likedGallery = (ImageGroup) v.findViewById(R.id.likedphotos);
                likedGallery.childSize = circleSize;
                for (int j = 0; j < noLiked; j++) {
                    PhotoItem likedItem = this.profile.listPhotos.get(j);
                    CircleImageView cimage = new CircleImageView(getActivity().getApplicationContext());
                    final CircleImageView circleImage = cimage;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
                    cimage.setLayoutParams(params);

                    cimage.setTag(likedItem);
                    cimage.setOnClickListener(this);
                    cimage.setId(R.id.likedgallery);
                    cimage.setBorderColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.darkgrey));
                    cimage.setBorderWidth(1);

                    String photoUrl = likedItem.thumbSrc;
                    if (likedItem.nsfw == 0) {
                        Session.getSharedInstance().imageLoader.get(photoUrl,
                                new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(final ImageLoader.ImageContainer container, final boolean isImmediate) {
                                        circleImage.setImageBitmap(container.getBitmap());
                                    }

                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                    }
                                },
                                100,
                                100,
                                ImageView.ScaleType.CENTER);
                    } else {
                        cimage.setImageResource(R.drawable.banpicture);
                    }

                    likedGallery.addView(cimage);

                }
            }

        }

    }

    /**
     * The tab bar is hidden while this screen is showing and is restored in onStop and on back.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideTabbar();

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

    }


    @Override
    public void onStop() {
        showTabbar();
        super.onStop();
    }
    /**
     * Every branch except the btnmenu toggle also closes both menus, and the final else closes
     * them for any other registered view.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();

        if (vid == R.id.back) {

            hideMenu();
            hideMainMenu();
            showTabbar();
            dismissFragment();

        } else if (vid == R.id.btnPremium) {
            hideMenu();
            hideMainMenu();
            selectMembership();

        } else if (vid == R.id.follow || vid == R.id.btnfollow) {
            hideMenu();
            hideMainMenu();

            // Follow is toggled optimistically. The request is sent, profile.followed flips
            // between 0 and the current Unix time in seconds, and the button is restyled at once.
            // The like response later overwrites followed with the server's inserted value.
            if (profile != null) {
                ApiRequest request = new ApiRequest(this);
                JSONObject postParam = new JSONObject();

                try {
                    postParam.put("type", "follow");
                    postParam.put("rel_type", "user");
                    postParam.put("source","profile");
                    postParam.put("pair_id", this.profile.userid);
                    postParam.put("rel_id", this.profile.userid);
                } catch (Exception ex) {
                    Log.e("Exceptie", ex.toString());
                }
                mFirebaseAnalytics.logEvent("follow_profile",null);
                // Sent through callCancelable with requestsTag; the favorite request below uses
                // call, with no tag.
                request.callCancelable("like", ApiRequest.POST,postParam,requestsTag);

                if (this.profile.followed > 0) {
                    this.profile.followed = 0;
                } else {
                    this.profile.followed = (int)(System.currentTimeMillis() / 1000);
                }
                // For example, followed 0 becomes a positive seconds count and the button turns
                // red with white text; a positive value becomes 0 and the button goes back to the
                // roundedwred background with the active color.
                if (this.profile.followed > 0) {
                    btnfolow.setBackground(getResources().getDrawable(R.drawable.roundedred));
                    btnfolow.setTextColor(getResources().getColor(R.color.white));
                } else {
                    btnfolow.setBackground(getResources().getDrawable(R.drawable.roundedwred));
                    btnfolow.setTextColor(getResources().getColor(R.color.active));
                }

            }

        } else if (vid == R.id.favorite || vid == R.id.btnaddfavorite) {
            hideMenu();
            hideMainMenu();

            // Same optimistic toggle as follow, applied to profile.starred with type star.
            if (profile != null) {

                ApiRequest request = new ApiRequest(this);
                JSONObject postParam = new JSONObject();

                try {
                    postParam.put("type", "star");
                    postParam.put("rel_type", "user");
                    postParam.put("source","profile");
                    postParam.put("pair_id", this.profile.userid);
                    postParam.put("rel_id", this.profile.userid);
                } catch (Exception ex) {
                    Log.e("Exceptie", ex.toString());
                }
                mFirebaseAnalytics.logEvent("favorite_profile",null);
                request.call("like", ApiRequest.POST,postParam);

                if (this.profile.starred > 0) {
                    this.profile.starred = 0;
                } else {
                    this.profile.starred = (int)(System.currentTimeMillis() / 1000);
                }
                if (this.profile.starred > 0) {
                    btnfavorite.setBackground(getResources().getDrawable(R.drawable.roundedred));
                    btnfavorite.setTextColor(getResources().getColor(R.color.white));
                } else {
                    btnfavorite.setBackground(getResources().getDrawable(R.drawable.roundedwred));
                    btnfavorite.setTextColor(getResources().getColor(R.color.active));
                }


            }

        } else if (vid == R.id.btnmenu) {
            // Switches between VISIBLE and INVISIBLE, so the hidden menu keeps its space in the
            // layout.
            View menu = getView().findViewById(R.id.menu);
            if (menu.getVisibility() == View.VISIBLE) {
                menu.setVisibility(View.INVISIBLE);
            } else {
                menu.setVisibility(View.VISIBLE);
            }
        } else if (vid ==  R.id.profilepicture) {

            // Opens the gallery at its default position. The menus are closed even when arrImages
            // or profile is missing and nothing opens.
            if (this.arrImages != null && this.arrImages.size() > 0) {
                if (profile != null) {
                    // The gallery gets the shared arrImages list plus the name, thumbnail and
                    // locked flag from the loaded profile.
                    galeryImageFragment galleryFragment = new galeryImageFragment();
                    galleryFragment.arrImages = this.arrImages;
                    galleryFragment.userid = profile.userid;
                    galleryFragment.name = this.profile.name;
                    galleryFragment.thumbPicture = this.profile.thumbPicture;
                    galleryFragment.type = galeryImageFragment.TypeUser;
                    galleryFragment.locked = this.profile.locked;
                    pushFragment(galleryFragment);

                }
            }
            hideMenu();
            hideMainMenu();


        } else if (vid == R.id.galleryimage) {

            hideMenu();
            hideMainMenu();
            if (this.arrImages != null && this.arrImages.size() > 0) {
                if (profile != null) {
                    // The tag is the string index set in the photos branch of onResponse. It
                    // equals the photo's position in arrImages because both count only nsfw-0
                    // items. For example, if items 0 and 2 are flagged, item 3 is the second shown
                    // photo, is tagged "1", and is arrImages.get(1).
                    int selectedImage = Integer.parseInt((String)v.getTag());
                    galeryImageFragment galleryFragment = new galeryImageFragment();
                    galleryFragment.arrImages = this.arrImages;
                    galleryFragment.userid = profile.userid;
                    galleryFragment.name = this.profile.name;
                    galleryFragment.thumbPicture = this.profile.thumbPicture;
                    galleryFragment.type = galeryImageFragment.TypeUser;
                    galleryFragment.locked = this.profile.locked;
                    galleryFragment.position = selectedImage;
                    pushFragment(galleryFragment);

                }
            }

        } else if (vid == R.id.photosgallery) {
            // Opens a nested profile for the tapped user with profile null, so that screen loads
            // everything itself.
            FavoriteItem favoriteItem = (FavoriteItem)v.getTag();
            detailFragment detailFragment = new detailFragment();
            detailFragment.profile = null;
            detailFragment.userid = favoriteItem.userid;
            pushFragment(detailFragment);
            hideMenu();
            hideMainMenu();

        } else if (vid == R.id.likedgallery) {
            PhotoItem photoItem= (PhotoItem)v.getTag();
            detailFragment detailFragment = new detailFragment();
            detailFragment.profile = null;
            detailFragment.userid = photoItem.userid;
            pushFragment(detailFragment);
            hideMenu();
            hideMainMenu();

        } else if (vid == R.id.btnstartchat || vid == R.id.chat) {
            hideMenu();
            hideMainMenu();

            // When this screen was opened from chat, the chat buttons just close it instead of
            // pushing a chatMessageFragment.
            if (this.source != null  && this.source.equals("chat")) {
                dismissFragment();
            } else if (this.profile != null) {

                // The chat opens with this profile's id, name, thumbnail and locked flag, so this
                // path needs a loaded profile.
                chatMessageFragment chatDetail = new chatMessageFragment();
                chatDetail.userid = profile.userid;
                chatDetail.title = this.profile.name;
                chatDetail.photoUrl = this.profile.thumbPicture;
                chatDetail.locked = this.profile.locked;
                pushFragment(chatDetail);
            }

        } else if (vid == R.id.btnblockuser) {
            hideMenu();
            hideMainMenu();
            if (profile != null) {
                blockuserFragment blockUser = new blockuserFragment();
                blockUser.source = "profile";
                // userid is the signed-in user taken from Session, and reportedid is the viewed
                // profile.
                blockUser.userid = Session.getSharedInstance().getUserid();
                blockUser.reportedid = profile.userid;


                pushFragment(blockUser);

            }

        } else if (vid == R.id.btnreportuser) {
            hideMenu();
            hideMainMenu();
            if (profile != null) {
                reportuserFragment reportUser = new reportuserFragment();
                reportUser.source = "profile";
                reportUser.userid = Session.getSharedInstance().getUserid();
                reportUser.reportedid = profile.userid;
                pushFragment(reportUser);

            }
        } else if (vid == R.id.shareOnFacebook) {
            hideMenu();
            hideMainMenu();

            // Sharing needs only userid, not a loaded profile.
            String sharingUrl = "https://profiles.example/profiles/" + userid ;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String link = sharingUrl;
            try {
                URLEncoder.encode(link, "UTF-8");
            } catch (Exception ex){}

            // Looks among apps that handle a text/plain send for a package name starting with the
            // checked prefix. With no break, the last match in the list is used; with no match,
            // nothing happens.
            boolean installed = false;
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(sendIntent, 0);

            for (ResolveInfo info : infos) {
                Log.e("Activity:", info.activityInfo.packageName.toLowerCase());
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                    sendIntent.setPackage(info.activityInfo.packageName);
                    installed = true;

                }
            }
            if (installed) {
                // The link is also placed on the clipboard, which is what the chooser title tells
                // the user.
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(getContext().CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("Check profile", link);
                clipboard.setPrimaryClip(clip);

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Username");
                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                getActivity().startActivity(Intent.createChooser(sendIntent, "Link copied to clipboard. Paste it on facebook to use it"));
            }
        } else if (vid == R.id.shareOnMessenger) {
            hideMenu();
            hideMainMenu();
            Intent sendIntent = new Intent();
            String link = "https://profiles.example/profiles/" + userid;

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            boolean installed = false;
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(sendIntent, 0);

            for (ResolveInfo info : infos) {
                Log.e("Activity:", info.activityInfo.packageName.toLowerCase());
                // Unlike the branch above, this one stops at the first matching package.
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.orca")) {
                    sendIntent.setPackage(info.activityInfo.packageName);
                    installed = true;
                    break;
                }
            }
            if (installed) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(getContext().CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("Check profile", link);
                clipboard.setPrimaryClip(clip);


                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Username");
                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                getActivity().startActivity(Intent.createChooser(sendIntent, "Link copied to clipboard. Paste it on facebook to use it"));
            }

        } else if (vid == R.id.shareOnWhatsapp) {
            hideMenu();
            hideMainMenu();
            Intent sendIntent = new Intent();
            String sharingUrl = "https://profiles.example/profiles/" + userid ;

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String link = sharingUrl;
            try {
                URLEncoder.encode(link, "UTF-8");
            } catch (Exception ex){}

            boolean installed = false;
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(sendIntent, 0);

            for (ResolveInfo info : infos) {
                Log.e("Activity:", info.activityInfo.packageName.toLowerCase());
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
                    sendIntent.setPackage(info.activityInfo.packageName);
                    installed = true;

                }
            }
            if (installed) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(getContext().CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("Check profile", link);
                clipboard.setPrimaryClip(clip);

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Username");
                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                getActivity().startActivity(Intent.createChooser(sendIntent, "Link copied to clipboard. Paste it on whatsapp to use it"));
            }
        } else if (vid == R.id.shareOnEmail) {
            hideMenu();
            hideMainMenu();
            Intent sendIntent = new Intent();
            String sharingUrl = "https://profiles.example/profiles/" + userid ;

            sendIntent.setAction(Intent.ACTION_SEND);
            // Uses text/html and starts the chooser without requiring any particular app, unlike
            // the other share buttons.
            sendIntent.setType("text/html");
            String link = sharingUrl;

            List<ResolveInfo> infos = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);

            for (ResolveInfo info : infos) {
            }

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Username");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            getActivity().startActivity(Intent.createChooser(sendIntent, "Share by email"));
        } else if (vid == R.id.viewMembership || vid == R.id.seeLastActive) {
            // Both views lead to the membership screen.
            hideMenu();
            hideMainMenu();
            selectMembership();
        } else {
            hideMenu();
            hideMainMenu();
        }
    }

    /**
     * Handles the replies to like, profiles and photos, matched by tag, and each path then reaches
     * dismissProgress at the end.
     */
    @Override
    public void onResponse(final String tag, int method, final JSONObject reponse) {
        if (tag.equals("like")) {
            // The server's inserted value replaces the optimistic one set in onClick, and any type
            // other than follow is treated as star. When the like object is missing, the local
            // value stays.
            JSONObject likeResponse = reponse.optJSONObject("like");
            if (likeResponse != null) {
                String type = likeResponse.optString("type");
                int inserted = likeResponse.optInt("inserted");
                if (type.equals("follow")) {
                    profile.followed = inserted;
                } else {
                    profile.starred = inserted;
                }
            }

        } else if (tag.equals("profiles")) {
            // A missing error flag reads as false. The photos request is then sent even if the
            // profile items turn out to be empty.
            if (!reponse.optBoolean("error")) {
                requestProfilePhotos();

                JSONObject profileObject = reponse.optJSONObject("profiles");
                if (profileObject != null) {
                    JSONArray itemArray = profileObject.optJSONArray("items");
                    if (itemArray != null) {
                        JSONObject object = itemArray.optJSONObject(0);
                        if (object != null) {
                            this.profile = new Profile(object);
                            // The view can be null if the answer arrives after the fragment's view
                            // was destroyed. The profile is stored either way.
                            View v = getView();
                            if (v != null) {
                                updateInterface(v);
                            }

                        }
                    }
                }
            }
        } else if (tag.equals("photos")) {
            JSONObject photosObject = reponse.optJSONObject("photos");
            // arrImages is replaced on each photos reply, and it becomes empty rather than null
            // when the payload has no photos.
            this.arrImages = new ArrayList<Image>();

            if (photosObject != null) {
                JSONArray itemArray = photosObject.optJSONArray("items");

                if (itemArray != null) {
                    int noItems = itemArray.length();
                    if (noItems > 0) {
                        // This counts all items, including flagged ones that get no thumbnail.
                        btnHasPhoto.setVisibility(View.VISIBLE);
                    }
                    int validPs = 0;
                    // Metrics stay zero without an activity, but thumbnails are built only when an
                    // activity exists.
                    DisplayMetrics metrics = new DisplayMetrics();

                    Activity activity = getActivity();
                    if (activity != null) {
                        WindowManager wm = activity.getWindowManager();
                        if (wm != null) {
                            wm.getDefaultDisplay().getMetrics(metrics);
                        }
                    }


                    for (int i = 0; i < noItems; i++) {
                        JSONObject object = itemArray.optJSONObject(i);
                        Image image = new Image();
                        image.isProfile = 0;
                        image.photoId = object.optInt("id", 0);
                        image.likesNo = object.optInt("likes");
                        image.commentsNo = object.optInt("comms");
                        image.liked = object.optInt("liked");
                        image.thumb = object.optString("thumb_src");

                        image.image = object.optString("image_src");

                        image.photoId = object.optInt("id");
                        // A missing flag defaults to 1, which keeps that photo out of the list.
                        image.nsfw = object.optInt("nfsw", 1);
                        // An id of 0 marks the entry as the profile picture. It shows the
                        // profile's full-size image when the profile is loaded, and takes its nsfw
                        // flag from the nested profile object when one is present.
                        if (image.photoId == 0) {
                            if (this.profile != null) image.image = this.profile.imgPicture;
                            JSONObject p = object.optJSONObject("profile");
                            if (p != null) {
                                image.nsfw = p.optInt(("nfsw"), 1);
                            }
                        }
                        image.userid  = object.optInt("user_id");

                        // Only unflagged photos enter arrImages and get thumbnails. validPs counts
                        // them and is the index stored as the thumbnail's tag.
                        if (image.nsfw == 0) {
                            final Image newImage = image;
                            this.arrImages.add(image);
                            // Non-paying users only see the first five photos unblurred
                            if (validPs > 4 && !Session.getSharedInstance().isPaid()) {
                                newImage.isBlurred = true;
                            }

                            if (activity != null) {
                                ImageView mImageView = new ImageView(activity.getApplicationContext());
                                // Thumbnails are 60 dp squares with a 10 px left margin, and
                                // Volley decodes them at up to 120x120.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getDPI(60, metrics), getDPI(60, metrics));
                                params.setMargins(10, 0, 0, 0);
                                mImageView.setLayoutParams(params);
                                final ImageView mImage = mImageView;
                                mImageView.setId(R.id.galleryimage);
                                mImageView.setTag(String.valueOf(validPs));
                                mImageView.setOnClickListener(this);

                                final String imageUrl = image.thumb;
                                // A blur instance is created for every thumbnail and held in a
                                // one-element array the listener can read. render runs only for
                                // photos marked isBlurred, after the download.
                                final GaussianBlur[] gaussianBlur = new GaussianBlur[1];
                                gaussianBlur[0] = new GaussianBlur(getContext());
                                ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        if (newImage.isBlurred) {
                                            mImage.setImageBitmap(gaussianBlur[0].render(response, true));
                                        } else {
                                            mImage.setImageBitmap(response);
                                        }
                                    }
                                }, 120, 120, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                                    public void onErrorResponse(VolleyError error) {
                                        // On failure the thumbnail stays blank but remains
                                        // clickable.
                                        Log.e("Image error:", imageUrl + "=>" + error.toString());
                                    }
                                });
                                Session.getSharedInstance().addToRequestQueue(imageRequest);

                                // Thumbnails are appended in the same order as arrImages.
                                galeryPictures.addView(mImageView);

                            }
                            validPs++;
                        }

                    }
                }
            }

        }
        // Also runs for like replies, which show no progress of their own.
        dismissProgress();
    }


    /**
     * Continuous scroll progress is ignored; only direction changes affect the share bar.
     */
    @Override
    public void onPercentScroll(double percent) {
    }

    @Override
    public void onDirectionChange(int direction, double percent) {
        // Scrolling down fades the share bar as percent grows and sets alpha to 0 once it drops
        // below 0.05; any other direction restores full opacity. For example, percent 0.4 gives
        // alpha 0.6, while percent 0.97 gives 0.03, which becomes 0.
        if (direction == ScrollViewWithChangeEvent.DIRECTION_DOWN) {
            double alpha = 1 - percent;

            if (alpha < 0.05) {
                shareView.setAlpha(0);
            } else {
                shareView.setAlpha((float)(alpha));
            }
        } else {
            shareView.setAlpha(1);
        }
    }
}
