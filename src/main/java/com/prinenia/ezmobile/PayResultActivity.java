/*
 * Receives the payment-result link opened from outside the app, passes its P_OID and R_URL query
 * values to MainActivity, then closes itself. onCreate reads the intent data and logs its path
 * segments and both parameters. It decodes R_URL once more and starts MainActivity with only the
 * values that are non-empty. The finally block finishes this screen on every path, including a
 * missing URI (nothing is started) and an exception (only logged).
 */
package com.prinenia.ezmobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.LogUtil;
import com.prinenia.ezmobile.web.BaseActivity;

import java.net.URLDecoder;
import java.util.List;

public class PayResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logError(tag, "%%%%% onCreate %%%%%");

        try {
            Intent pushIntent = getIntent();
            Uri uri = pushIntent.getData();
            if (uri != null) {
                List<String> pathList = uri.getPathSegments();
                LogUtil.logInfo(tag, "================= pathSegments =================");
                for (int i = 0; i < pathList.size(); i++) {
                    LogUtil.logInfo(tag, i + " : " + pathList.get(i));
                }
                LogUtil.logInfo(tag, "================================================");

                String P_OID = uri.getQueryParameter("P_OID");
                String R_URL = uri.getQueryParameter("R_URL");
                LogUtil.logInfo(tag, "P_OID : " + P_OID);
                LogUtil.logInfo(tag, "R_URL : " + R_URL);
                if (R_URL != null) {
                    // getQueryParameter has already decoded the value once, so this is a second
                    // pass: a raw %2541 reads as %41 and becomes A here. A malformed escape throws
                    // and is only logged.
                    R_URL = URLDecoder.decode(R_URL, "UTF-8");
                    LogUtil.logInfo(tag, "AFTER R_URL : " + R_URL);
                }

                Intent intentMainActivity = new Intent(this, MainActivity.class);
                // With both flags set, an existing MainActivity instance is brought back and the
                // screens above it are cleared, rather than a second copy being stacked.
                intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!CommonUtil.isEmpty(P_OID)) {
                    intentMainActivity.putExtra("P_OID", P_OID);
                }
                if (!CommonUtil.isEmpty(R_URL)) {
                    intentMainActivity.putExtra("R_URL", R_URL);
                }

                startActivity(intentMainActivity);
            }
        }
        catch (Exception e) {
            LogUtil.logErrorWithTrace(tag, "### Intent Error ###", e);
        }
        finally {
            finish();
        }
    }
}
