/*
 * The button asks for both storage permissions at once with request code 1. The callback then
 * re-checks the actual grant state with Function.hasPermissions rather than reading grantResults.
 * When both are held, MainActivity starts and this screen finishes. Otherwise nothing happens, so
 * the button can be pressed again.
 */
package com.telneto.textImageGallery.Gallery;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.telneto.textImageGallery.MainActivity;
import com.telneto.textImageGallery.R;
import com.telneto.textImageGallery.Util.Function;

/**
 * Asks for storage permission; once it is granted the user goes back to MainActivity, and when it
 * is refused the user stays here and can ask again.
 */
public class requestPermissionUI extends AppCompatActivity {

    /**
     * Both must be granted; holding only one still keeps the user on this screen.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permission);
        findViewById(R.id.grantPermission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(requestPermissionUI.this, PERMISSIONS, 1);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Function.hasPermissions(this, PERMISSIONS)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
