/*
 * Shows a forum topic with its replies and lets the user post a reply, refresh, page through older
 * replies and act on a single message. getComments requests pages of 24 under the "forum" tag, and
 * onResponse fills arrComments and the adapter, using the topic item to build the header. Posting
 * also uses the "forum" tag, so a response with "forums" is read as a page and one with "forum" as
 * the new reply. Tapping a row opens a bottom sheet. The user id, comment id and adapter position
 * saved in onSelect are what onItemClick and onReportItem later act on.
 */
package com.weltadex.sdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.topicDetailAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.Comment;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Forum;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class topicDetailFragment extends baseFragment implements onAdapterEvent,
        ModalBottomSheet.ItemClickListener, reportCommentBottomSheet.onReportItemClick {
    protected String category;
    protected ArrayList<Comment> arrComments;
    protected topicDetailAdapter adapter;
    private EditText txtMessage;
    private TextView txtTitle;
	protected SwipeRefreshLayout pulltorefresh;
    /**
     * Set by the opener before the view is built; when it is null, topicid alone names the thread
     * and topic is made from the topic item in the first page.
     */
    public Forum topic;
    /**
     * When true, the reply keyboard opens as soon as the view is built.
     */
    public boolean isReply;
    public int topicid;
    public int nsfw;
    /**
     * Page number sent with each request; page 1 replaces the list and higher pages append.
     */
    private int currentPage;
    private ModalBottomSheet modalBottomSheet;
    /**
     * Saved by onSelect for the row the bottom sheet is about; the sheet's actions and the report
     * read them later.
     */
    private int currentSelectUserId;
    private int currentSelectedCommentId;
    private int currentSelectedMessageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.topicdetail, container, false);
        txtTitle = (TextView) v.findViewById(R.id.title);
        if (topic != null)
            txtTitle.setText(topic.userName);
        TextView btn = (TextView) v.findViewById(R.id.back);
        btn.setOnClickListener(this);
        txtMessage = (EditText) v.findViewById(R.id.editmessage);
        btn = (TextView) v.findViewById(R.id.reply);
        btn.setOnClickListener(this);
        v.findViewById(R.id.send).setOnClickListener(this);

		pulltorefresh = (SwipeRefreshLayout)v.findViewById(R.id.pullToRefresh);
		pulltorefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			public void onRefresh(){
                // Resetting to page 1 makes the response replace the list instead of appending to
                // it.
                topicDetailFragment.this.currentPage = 1;
                topicDetailFragment.this.getComments();
			}
		});
        category = null;
        RecyclerView commentList = (RecyclerView) v.findViewById(R.id.topicdetail);
        // onSelect treats adapter row 0 as the topic header and row p as comment p - 1, so the
        // adapter must keep that layout.
        adapter = new topicDetailAdapter(topic);
        adapter.enableLoadMore(true);
        adapter.setOnSelectListener(this);
        commentList.setAdapter(adapter);

        currentPage = 1;
		arrComments = new ArrayList<Comment>();
		
        category = "";
        
        // A topic object's id wins over a zero topicid; with neither, the screen closes.
        if (topicid == 0) {
            if (topic != null) {
                topicid = topic.forumId;
            } else {
                dismissFragment();
            }
        }
        showProgressWithStatus("Loading...");
        getComments();
        if(isReply){
            showKeyboard();
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            dismissFragment();
            hideKeyboard();
        } else if (v.getId() == R.id.send) {
            String sText = txtMessage.getText().toString();
            txtMessage.setText("");
            hideKeyboard();
            ApiRequest request = new ApiRequest(this);
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("type", "reply");
                jobj.put("site_id", ConfigSdk.site_id);
                jobj.put("parent_id", topicid);
                jobj.put("reply_id", 0);
                jobj.put("content", sText);
            } catch (Exception e) { Log.e("Eroare json", e.toString());}
            request.call("forum", ApiRequest.POST, jobj);
        }  else if (v.getId() == R.id.reply) {
            showKeyboard();
        }
    }

    private void showKeyboard(){
        txtMessage.requestFocus();
        // Focus is moved first so the forced keyboard types into the message box.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void getComments(){
		ApiRequest request = new ApiRequest(this);
		JSONObject jobj = new JSONObject();
		// Filters by topic.forumId when a topic exists, otherwise by topicid.
		int tid = topicid;
		if(topic!=null){
			tid = topic.forumId;
		}
		try {
			jobj.put("page", currentPage);
			// 24 per page; onResponse uses the same number to decide that a shorter page is the
			// last.
			jobj.put("limit", 24);

			JSONObject filters = new JSONObject();
			filters.put("topic_id",tid );
			filters.put("site_id",ConfigSdk.site_id );
			jobj.put("filters",filters);
		} catch (Exception ex) {
			Log.e("Exceptie", ex.toString());
		}
		request.call("forum",ApiRequest.GET,jobj);
    }

    @Override
    public void onResponse(String tag, int method, JSONObject result) {
        if(tag.equals("forum")){
            // A page-1 list replaces the list and re-enables load more. Later pages, and the reply
            // just posted, append to it.
            if(currentPage==1 && result.has("forums")) {
				arrComments = new ArrayList<Comment>();
				adapter.enableLoadMore(true);
			}
			JSONObject jres;
			jres = result.optJSONObject("forums");
			if(jres!=null){
				JSONArray jArr = jres.optJSONArray("items");
				if(jArr!=null && jArr.length()>0){
					for(int i=0;i<jArr.length();i++){
						jres = jArr.optJSONObject(i);
						if(jres!=null){
							Comment com = new Comment(jres);
							// Only items of type reply go into the list, and replies hidden
							// earlier through the sheet are skipped; the topic item only updates
							// the header.
							if(com.type.equals("reply")) {
							    if(!Session.getSharedInstance().checkIsCommentHidden(com.commentId)) {
                                    arrComments.add(com);
                                } else {
							        Log.e("Comment", "Hidden: "+String.valueOf(com.commentId));
                                }
                            } else if (com.type.equals("topic")) {
								// Opened with a topic id alone, the topic is made from this item.
								if (topic == null) topic = new Forum(jres);
								txtTitle.setText(com.userName);
								topic.nsfw = com.nsfw;
								topic.forumId = com.commentId;
								topic.dateAdded = com.dateAdded;
								topic.title = com.title;
								topic.content = com.content;
								topic.userThumbScr = com.userThumbScr;
								adapter.setTopicHeader(topic);
							}
						}

					}
					// getView is null when the fragment has no view; in that case the "no record"
					// label is left alone.
					View v = getView();
					if(v!=null){
						View lblMess = v.findViewById(R.id.norecord);
						lblMess.setVisibility(View.GONE);
						// A page with fewer than 24 items, for example 10, turns load more off, so
						// the list stops asking for pages.
						if(jArr.length()<24)
							adapter.enableLoadMore(false);
					}
					if(jArr.length()<24)
						adapter.enableLoadMore(false);
				}else{
					// An empty or missing items array also ends paging.
					adapter.enableLoadMore(false);
				}
			} else {
				jres = result.optJSONObject("forum");
				if (jres != null) {
                    Comment com = new Comment(jres);
                    // The new reply takes the current user's thumbnail and the current time in
                    // whole seconds, as integer division drops the milliseconds.
                    com.userThumbScr = Session.getSharedInstance().getUserCache().thumbSrc;
                    com.timestamp = System.currentTimeMillis() / 1000;
					arrComments.add(com);
				}
			}
			// Stops the pull-to-refresh spinner for both page and reply responses.
			pulltorefresh.setRefreshing(false);
			adapter.setArray(arrComments);
			adapter.notifyDataSetChanged();
		} else if (tag.equals("apiV2/reportComment")) {
            Log.e("Response:", result.toString());
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                Toast.makeText(getActivity().getApplicationContext(),
                        "Report has been sent", Toast.LENGTH_SHORT).show();
            }
        } else if (tag.equals("like")) {
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                Toast.makeText(getActivity().getApplicationContext(),
                        "User added to favorite", Toast.LENGTH_SHORT).show();
            }

        }

        // Runs for every tag, closing the "Loading..." progress shown in onCreateView.
        dismissProgress();
    }

    @Override
    public void onSelect(int position) {
	   // Row 0 is the topic header and row p is comment p - 1: tapping row 3 opens the sheet for
	   // arrComments.get(2).
	   if (position <= arrComments.size() && position > 0) {
		   Comment comment = arrComments.get(position - 1);
		   modalBottomSheet = new ModalBottomSheet();
		   modalBottomSheet.username = comment.userName;
		   modalBottomSheet.listener = this;
		   modalBottomSheet.isComment = true;
		   currentSelectUserId = comment.userid;
		   currentSelectedCommentId = comment.commentId;
		   // This is stored as an adapter position, which is what notifyItemRemoved expects.
		   currentSelectedMessageIndex = position;
		   modalBottomSheet.show(getParentFragmentManager(), ModalBottomSheet.TAG);
	   } else if (position == 0) {
		   modalBottomSheet = new ModalBottomSheet();
		   // The header row acts on the topic itself, so its author and forumId become the
		   // selection.
		   modalBottomSheet.username = topic.userName;
		   modalBottomSheet.listener = this;
		   modalBottomSheet.isComment = false;
		   currentSelectUserId = topic.userid;
		   currentSelectedCommentId = topic.forumId;
           currentSelectedMessageIndex = position;
		   modalBottomSheet.show(getParentFragmentManager(), ModalBottomSheet.TAG);
	   }
    }

    @Override
    public void onLoadMore() {
        // The page number is raised before the request, so the response is appended as the next
        // page.
        currentPage++;
        getComments();
    }

    @Override
    public void onItemClick(String action) {
        // Each action reads the selection saved by onSelect; the sheet is dismissed afterwards
        // whatever the action.
        if (action.equals("seeUser")) {
            detailFragment detail = new detailFragment();
            detail.source = "forum";
            detail.userid = currentSelectUserId;
            pushFragment(detail);
        } else if (action.equals("hideComment")) {
            Session.getSharedInstance().hideComment(currentSelectedCommentId);
            // The hidden id is also stored in Session, so later page loads skip it too.
            arrComments = filterOutId(currentSelectedCommentId);
            adapter.setArray(arrComments);
            // With five comments and row 2 hidden, four remain, so the range below covers rows 2
            // to 4: 4 + 1 - 2 = 3.
            adapter.notifyItemRemoved(currentSelectedMessageIndex);
            // The comment rows below move up one and are bound again, so their tags name their rows.
            adapter.notifyItemRangeChanged(currentSelectedMessageIndex, arrComments.size() + 1 - currentSelectedMessageIndex);
        } else if (action.equals("reportUser")) {
            reportCommentBottomSheet reportSheet = new reportCommentBottomSheet();
            reportSheet.listener = this;
            // The report sheet calls back onReportItem, which reports currentSelectedCommentId;
            // for the header row that is the topic's forumId.
            pushFragmentWithAnimation(reportSheet);
        } else if (action.equals("saveUser")) {
            saveUserToFavorite();
        }

        modalBottomSheet.dismiss();
    }

    /**
     * Builds a new list without every comment whose id matches, leaving arrComments itself
     * unchanged.
     */
    private ArrayList<Comment> filterOutId(int id) {
        ArrayList<Comment> result = new ArrayList<Comment>();
        for (int i = 0 ; i < arrComments.size(); i ++) {
            Comment comment = arrComments.get(i);
            if (comment.commentId != id) {
                result.add(comment);
            }
        }

        return result;
    }

    void saveUserToFavorite() {
        ApiRequest request = new ApiRequest(this);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", "star");
            jobj.put("rel_type", "user");
            jobj.put("source", "forum");
            // The same user id is sent as pair_id and rel_id; the "like" response only shows a
            // toast.
            jobj.put("pair_id", currentSelectUserId);
            jobj.put("rel_id", currentSelectUserId);
        } catch (Exception e) {
            Log.e("Exceptie", e.toString());
        }
        request.call("like",ApiRequest.POST,jobj);
    }

    @Override
    public void onReportItem(String item) {
        ApiRequest request = new ApiRequest(this);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("reportType", item);
            jobj.put("commentId", currentSelectedCommentId);
            // The report carries the chosen reason, the selected comment id and the reporting
            // user's own id; the response shows a toast.
            jobj.put("userId", Session.getSharedInstance().getUserid());
        } catch (Exception e) { Log.e("JSON", "exception: " + e.toString());}
        request.call("apiV2/reportComment", ApiRequest.POST, jobj);
    }
}
