/*
 * Shows a sheet of report reasons for a comment and passes the chosen reason, as a fixed lowercase
 * key, to the listener set by whoever opened it. A reason tap is handled only when a listener is
 * present; it then reports the key and closes the sheet. The close button always closes the sheet.
 * The callback interface is package-private, so only classes in this package can receive reports.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltadex.sdk.R;

public class reportCommentBottomSheet extends baseFragment implements View.OnClickListener
{
    /**
     * Must be set before the sheet is used; while it is null, the reason buttons do nothing and
     * the sheet stays open.
     */
    public onReportItemClick listener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.reportcommentsheet, container, false);

        view.findViewById(R.id.btnNudity).setOnClickListener(this);
        view.findViewById(R.id.btnViolence).setOnClickListener(this);
        view.findViewById(R.id.btnHarrasement).setOnClickListener(this);
        view.findViewById(R.id.btnFalseInfo).setOnClickListener(this);
        view.findViewById(R.id.btnSpam).setOnClickListener(this);
        view.findViewById(R.id.btnUnauthorisedSales).setOnClickListener(this);
        view.findViewById(R.id.btnHateSpeech).setOnClickListener(this);
        view.findViewById(R.id.btnTerorism).setOnClickListener(this);

        TextView close = (TextView)view.findViewById(R.id.close);
        close.setOnClickListener(this);

        return view;

    }

    public void onClick(View item)
    {
        int id = item.getId();
        // Stays null for any view that is not a reason button, such as close.
        String report = null;


        if (listener != null)
        {
            // Maps each button id to the key sent upstream; for example, btnSpam yields "spam".
            // Ids that match no branch leave report null.
            if (id == R.id.btnNudity)
                report = "nudity";
            else
                if (id == R.id.btnHarrasement)
                    report = "harrasement";
            else
                if (id == R.id.btnFalseInfo)
                    report = "falseinfo";
            else
                if (id == R.id.btnSpam)
                    report = "spam";
            else
                if (id == R.id.btnUnauthorisedSales)
                    report = "unauthorisedsales";
            else
                if (id == R.id.btnHateSpeech)
                    report = "hatespeech";
            else
                if (id == R.id.btnTerorism)
                    report = "terorism";
            else
                if (id == R.id.btnViolence)
                    report = "violence";

            // The null check keeps taps on close from being reported as a reason.
            if (report != null)
                listener.onReportItem(report);
            // Runs for every tap while a listener exists, whether or not a reason was matched.
            dismissFragment();


        }

        if (id == R.id.close)
        {
            dismissFragment();
        }
    }

    /**
     * Implemented by the opener to receive the reason key chosen by the user.
     */
    interface onReportItemClick
    {
        void onReportItem(String report);
    }
}
