/*
 * Shows a one-screen tip whose icon, title and text come from the intent extras "tutorialIcon",
 * "tutorialTitle" and "tutorialText". Any missing extra keeps what the layout already shows. The
 * button finishes the activity, and the volume keys are ignored while the screen is up.
 */
package com.milelix.shoebox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.ui.common.TouchFeedback;

public class ShoeboxTutorialActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_tutorialscreen);

        ImageView headingIcon = (ImageView) findViewById(R.id.tutorialIcon);
        TextView headingText = (TextView) findViewById(R.id.tutorialTitle);
        TextView infoText = (TextView) findViewById(R.id.tutorialDescription);
        View dismissButton = findViewById(R.id.tutorialBtn);

        // Get intent data
        Intent bundle = getIntent();
        // -1 marks a missing icon extra; any other value is used as a drawable resource id.
        int drawableId = bundle.getIntExtra("tutorialIcon", -1);
        String headingStr = bundle.getStringExtra("tutorialTitle");
        String infoStr = bundle.getStringExtra("tutorialText");

        if (drawableId != -1)
            headingIcon.setImageDrawable(getResources().getDrawable(drawableId));

        if (headingStr != null)
            headingText.setText(headingStr);

        if (infoStr != null)
            infoText.setText(infoStr);

        // Dismiss button
        TouchFeedback.setOnClickWithFeedback(dismissButton, R.color.button_green_background,
                new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // Disable volume buttons
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key event, so volume up and down do nothing here; every
        // other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
