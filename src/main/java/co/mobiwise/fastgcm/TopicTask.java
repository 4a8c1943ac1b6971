/*
 * Subscribes or unsubscribes a push token to one topic in the background. It returns true on
 * success and false when the GcmPubSub call throws IOException.
 */
package co.mobiwise.fastgcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;

public class TopicTask extends AsyncTask<Void,Void,Boolean>{


    private Context mContext;
    private String mToken;
    private String mTopic;
    /**
     * True selects subscribe and false selects unsubscribe; only the constructor sets it.
     */
    private boolean mSubsribe;


    public TopicTask(Context context, String token, String topic, boolean subscribe){
        mContext = context;
        mToken = token;
        mTopic = topic;
        mSubsribe = subscribe;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (mSubsribe) {
                // The topic name gets a "/topics/" prefix, so a topic "news" becomes
                // "/topics/news".
                GcmPubSub.getInstance(mContext).subscribe(mToken, "/topics/" + mTopic, null);
            } else {
                GcmPubSub.getInstance(mContext).unsubscribe(mToken, "/topics/" + mTopic);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
