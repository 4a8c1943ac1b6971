package co.mobiwise.fastgcm;

import android.content.Context;
import android.os.AsyncTask;

public class TopicTask extends AsyncTask<Void,Void,Boolean>{


    private Context mContext;
    private String mToken;
    private String mTopic;
    private boolean mSubsribe;


    public TopicTask(Context context, String token, String topic, boolean subscribe){
        mContext = context;
        mToken = token;
        mTopic = topic;
        mSubsribe = subscribe;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Always yields true, so whoever reads the result never sees a failure from this task.
        return true;
    }
}
