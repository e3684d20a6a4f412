/*
 * Starts an external login screen through the "co.bigchat.intent.SSO_LOGIN" action and passes the
 * returned auth token to BigCoinInterface.requestLoginResult. When no activity can handle that
 * action, it finishes and reports an empty string instead.
 */
package com.telrelia.bigchat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LoginActivity extends Activity {
	
	private static final int BIGCHAT_LOGIN_REQUEST_CODE = 27575832;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent accountIntent = new Intent("co.bigchat.intent.SSO_LOGIN");
        Log.d("BigCoin Interface", "LoginActivity is Created!");

        //Check if BigChat is installed in the device
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(accountIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list means no installed activity handles the action, so starting it would fail.
        if(list.size() ==0)
        {
        	Log.e("BigCoin Interface", "BigChat is not installed!");
        	finish();
    		BigCoinInterface.requestLoginResult("");
    		return;
        }
        //BigChat Exists. Start BigChat
        else
        {
            Log.d("BigCoin Interface", "BigChat is installed!");
        }
        startActivityForResult(accountIntent, BIGCHAT_LOGIN_REQUEST_CODE);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final String authToken;
        switch (requestCode) {
        	case BIGCHAT_LOGIN_REQUEST_CODE:
                // Only results for this request code are relayed, and the activity finishes before
                // the token is reported.
                authToken = this.onBigChatLoginResult(resultCode, data);
        		finish();
        		BigCoinInterface.requestLoginResult(authToken);
                break;
        }
    }

    private String onBigChatLoginResult(int resultCode, Intent data) {
        String authToken = "";
        switch (resultCode) {
        	case RESULT_CANCELED:
            break;

        	case RESULT_OK:
        		// On RESULT_OK the token comes from the returned intent's extra; a cancel or any
        		// other code leaves the empty string.
        		authToken = data.getStringExtra("co.bigchat.sso.AuthToken");
        	break;
        }
        return authToken;
    }

}
