/*
 * Hosts one grid fragment, chosen by the "Movies" extra: "Movies" shows movies, "Series" shows
 * series, and any other value shows the on-demand list. It also owns one FocusBorder and hands it
 * to the fragments through FocusManagerHost.getFocusManager. onCreate builds the border before any
 * fragment is added, so fragments find it when they ask.
 */
package com.britetro.alwan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.britetro.alwan.fragment.BaseGridFragment;
import com.britetro.alwan.fragment.MoviesFragment;
import com.britetro.alwan.fragment.OnDemandFragment;
import com.britetro.alwan.fragment.SeriesFragment;
import com.owen.focus.FocusBorder;

public class MoviesActivity extends AppCompatActivity implements BaseGridFragment.FocusManagerHost {

    private FocusBorder focusBorder;
    private String contentType;


    /**
     * Uses add, not replace. A second call would stack another fragment in R.id.content. commit
     * runs the change later, not at once.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.commit();
    }

    private void initFocusBorder() {

        // Built only once, so every fragment that asks gets the same border.
        if (focusBorder == null) {
            focusBorder = new FocusBorder.Builder()
                    .asColor()
                    .borderColorRes(R.color.colorRed)
                    .borderWidth(1, 3.2f)
                    .shadowColorRes(R.color.colorRedLight)
                    .shadowWidth(1, 22f)
                    .build(this);
        }

    }
    @Override
    public FocusBorder getFocusManager() {
        return focusBorder;
    }

    public void loadContent(){

        Bundle data = getIntent().getExtras();
        if(data !=null && data.containsKey("Movies")){
            contentType = data.getString("Movies");
        }

        // The extra is compared in order, Movies then Series, and anything else falls through to
        // OnDemandFragment.
        showFragment(contentType.equals("Movies") ? new MoviesFragment()
                : (contentType.equals("Series") ? new SeriesFragment() : new OnDemandFragment()) );

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        initFocusBorder();
        // A recreated activity gets its content fragment back from the fragment manager.
        if (savedInstanceState == null) {
            loadContent();
        }
    }
}
