package ru.lorlalor.core.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.lorlalor.core.R;

/**
 * Activity hosting one screen of fragments in mainFrameForTopBarFragment. Each fragment brings its
 * own toolbar, and the up arrow acts as back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    /**
     * Shows the fragment as the root of the container, replacing what is there, without a back
     * stack entry.
     */
    public void launchFragmentNoBackStack(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainFrameForTopBarFragment, fragment, tag)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
