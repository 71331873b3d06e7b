package com.melterio.ui.setting;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.melterio.R;
import com.melterio.utils.BaseActivity;

/**
 * Settings
 * Hosts the PreferenceFragment. The SumUp screens it opens answer this activity, so their
 * results are handed on to the fragment.
 */
public class Settings extends BaseActivity {

    public interface SumUpResponse {
        void sumUpResult(int requestCode, Intent data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // set toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.settings_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_frame, new PreferenceFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((SumUpResponse) getFragmentManager().findFragmentById(R.id.settings_frame)).sumUpResult(requestCode, data);
    }
}
