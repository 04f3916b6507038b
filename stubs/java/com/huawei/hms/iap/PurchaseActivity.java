// Stand-in for the Huawei IAP purchase screen: answers with the code the run or test set (canceled if none).
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = Iap.getIapClient(this).answer(getIntent());
        setResult(answer.getIntExtra("returnCode", Iap.FAILED) == Iap.PAID ? RESULT_OK : RESULT_CANCELED, answer);
        finish();
    }
}
