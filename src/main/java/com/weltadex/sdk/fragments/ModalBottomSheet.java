/*
 * Bottom sheet of actions about one user. It shows a notice with the username in bold and passes
 * each button tap to the listener as an action string: "saveUser", "reportUser", "seeUser" or
 * "hideComment". The caller sets username, isComment and listener before the sheet builds its
 * view; username and isComment must be non-null there.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.weltadex.sdk.R;

public class ModalBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {
    public static String TAG = "ModalBottomSheet";
    public ModalBottomSheet.ItemClickListener listener;
    public String username;
    public Boolean isComment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.bottomsheetdialog, container, false);
        TextView message = (TextView)v.findViewById(R.id.txtReportMessage);
        String strReport = String.format("We won't let %s know.",username);
        // the user name starts right after "We won't let "
        int boldStart = 13;
        SpannableStringBuilder styledReport = new SpannableStringBuilder(strReport);
        // The bold span runs from offset 13 for the username's length, so for "ana" it covers
        // characters 13 to 16 of "We won't let ana know.".
        styledReport.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldStart+username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(styledReport);
        v.findViewById(R.id.btnSaveUser).setOnClickListener(this);
        v.findViewById(R.id.btnReport).setOnClickListener(this);
        v.findViewById(R.id.btnSeeProfile).setOnClickListener(this);
        View hide = v.findViewById(R.id.btnHide);

        // isComment is a boxed Boolean and is unboxed here, so it must be set. The hide button
        // only disappears from the layout; its listener is still attached.
        if(!isComment){
            hide.setVisibility(View.GONE);
        }
        hide.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped when no listener is set. This method never dismisses the sheet, so
        // closing it is left to the listener or the user.
        if(listener !=null){
            int id = v.getId();
            if(id == R.id.btnSaveUser){
                listener.onItemClick("saveUser");
            }
            else if(id == R.id.btnReport){
                listener.onItemClick("reportUser");
            }
            else if(id ==R.id.btnSeeProfile){
                listener.onItemClick("seeUser");
            }
            else if(id ==R.id.btnHide){
                listener.onItemClick("hideComment");
            }

        }
    }

    /**
     * Receives one of the four action strings sent by onClick.
     */
    public interface ItemClickListener{
        public void onItemClick(String action);
    }
}
