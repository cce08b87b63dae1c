/*
 * Sends one star rating together with all the extras of the starting intent through
 * ImServiceApi.submitCommentRating. A JSON reply with code 0 closes the screen; anything else
 * re-enables the submit button and shows a failure toast.
 */
package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ImServiceApi;

import org.json.JSONObject;

import okhttp3.Call;

/**
 * Rates an agent's reply to a piece of advice that fixed the problem, 1 to 5 stars. Started with
 * the int extras "reply_id" and "advise_id"; it closes once the rating is stored.
 */
public class IMCommentRateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanveria_kefu_comment_rate);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.lanveria_kefu_rate_bar);
        findViewById(R.id.lanveria_kefu_rate_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot send a second rating while one is in
                // flight; only onError enables it again.
                v.setEnabled(false);
                // The cast truncates half stars: 3.5 becomes 3.
                new ImServiceApi(IMCommentRateActivity.this).submitCommentRating((int) ratingBar.getRating(),
                        getIntent().getExtras(), new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A parse error or any code other than 0 falls through to the
                                    // failure path below.
                                    if (new JSONObject(response).optInt("code", -1) == 0) {
                                        finish();
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Reuses the error path with null arguments, which onError never
                                // reads.
                                onError(null, null);
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                // The button is looked up again rather than captured, so it is the
                                // same view the click disabled.
                                findViewById(R.id.lanveria_kefu_rate_submit).setEnabled(true);
                                Toast.makeText(IMCommentRateActivity.this, R.string.lanveria_kefu_submit_complain_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }
}
