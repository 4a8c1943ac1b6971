/*
 * Lists the host activity's subscription products as single-choice rows and, when the subscribe
 * button is pressed, passes the checked row's index to the host's subscribe call. A text link
 * opens the subscription web page through the host instead. The fragment reads everything from
 * IssueDetailActivity, so it must be attached to that activity.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.maven.mavenflip.util.util_iab.SkuDetails;

import java.util.ArrayList;

/** The store's subscriptions for the issue detail: the chosen one is bought through IssueDetailActivity.subscribe. */
public class SubscribeFragment extends Fragment {

    public static SubscribeFragment newInstance() {
        return new SubscribeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subscribe, container, false);
        // The cast fails with ClassCastException under any other host activity.
        final IssueDetailActivity activity = (IssueDetailActivity) getActivity();
        ArrayList<String> rows = new ArrayList<>();
        // Rows are added in getSubs order, so a checked position maps straight back to the same
        // index in that list.
        for (SkuDetails sku : activity.getSubs()) {
            rows.add(sku.getTitle() + "\n" + sku.getPrice());
        }
        final ListView list = v.findViewById(R.id.listSubs);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, rows));
        v.findViewById(R.id.btnSubscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // no row chosen gives ListView.INVALID_POSITION, -1
                    activity.subscribe(list.getCheckedItemPosition());
                } catch (RemoteException e) {
                    // A billing-service failure is only logged, and the screen stays as it is.
                    Log.e("maven billing", "subscribe", e);
                }
            }
        });
        v.findViewById(R.id.txtSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openWv(getString(R.string.urlWebserviceAssine));
            }
        });
        return v;
    }
}
