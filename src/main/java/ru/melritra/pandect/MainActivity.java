/*
 * Shows one vehicle's screen: a toolbar titled with the DEVICE_NAME extra, a side drawer menu
 * built in onCreate, and a MainFragment added under the tag "CAR". Drawer taps are handled in
 * selectDrawerItem, which passes DEVICE_ID on to the events list, reads coordinates from the "CAR"
 * fragment for the map, leaves for authorization or the previous screen depending on the
 * ONE_DEVICE extra, or opens settings. Each resume asks WholeApp whether the PIN screen is due,
 * using the pause time and class name recorded in onPause.
 */
package ru.melritra.pandect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;

public class MainActivity extends AppCompatActivity {

    RecyclerView.LayoutManager layoutManager;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Set from the ONE_DEVICE extra in onCreate; when true, leaving this screen goes to
     * authorization instead of the previous one.
     */
    private boolean oneDevice = false;


    public void selectDrawerItem(int position){

        switch(position){
            case 1:
                Intent intent = new Intent(this, EventsActivity.class);             // - list of events
                intent.putExtra("DEVICE_ID", getIntent().getStringExtra("DEVICE_ID"));
                startActivity(intent);
                break;

            case 2:
                // Found by the tag that showFragment gives it, so the map gets whatever
                // coordinates the fragment holds at the moment of the tap.
                MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("CAR");
                double coordX = mainFragment.getCoordX();
                double coordY = mainFragment.getCoordY();

                Intent mapIntent = new Intent(this, MapStatus.class);
                mapIntent.putExtra("LATITUDE", coordX);
                mapIntent.putExtra("LONGITUDE", coordY);
                mapIntent.putExtra("MARKER_TITLE", getResources().getString(R.string.Auto));
                startActivity(mapIntent);
                break;

            case 3:                                         // - change user or back to the car list
                if(oneDevice){// api logout & goto auth screen
                    ApiTask.logout(null, AppPreferences.getInstance().getAuthToken()).execute();
                    // The token is blanked and saved only after the logout request has been built
                    // with it, so the request still carries the old token.
                    AppPreferences.getInstance().setAuthToken("").savePreferences();

                    WholeApp.getInstance().goToAuthorizationClearEdits(this);


                }else{
                    finish();
                }
                break;

            case 4:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }

    }

    /**
     * Always uses the tag "CAR", which selectDrawerItem looks up, so the two must change together.
     */
    protected void showFragment(Fragment fragment){
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragment, "CAR")
                .commit();
    }



    @Override
    public void onBackPressed() {
        // Same split as case 3 of selectDrawerItem: goToAuthorization sends FINISH_ALL and
        // finishes this activity itself.
        if(oneDevice){
            WholeApp.getInstance().goToAuthorization(this);
        }else{
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        String deviceName = getIntent().getStringExtra("DEVICE_NAME");
        toolbar.setTitle(deviceName);
        setSupportActionBar(toolbar);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setHasFixedSize(true);
        oneDevice = getIntent().getBooleanExtra("ONE_DEVICE",false);


        final String titles[];
        final int icons[];
        // Both branches keep the same order; only the third entry differs, as case 3 of
        // selectDrawerItem also switches on oneDevice.
        if (oneDevice) {
            titles = new String[]{"История", "Карта", "Сменить пользователя", "Настройки"};
            icons = new int[]{R.drawable.ic_action, R.drawable.ic_map, R.drawable.ic_logout, R.drawable.ic_settings};
        } else {
            titles = new String[]{"История", "Карта", "Список автомобилей", "Настройки"};
            icons = new int[]{R.drawable.ic_action, R.drawable.ic_map, R.drawable.ic_car_main, R.drawable.ic_settings};
        }

        MenuAdapter mAdapter = new MenuAdapter(titles, icons, deviceName, R.drawable.ic_run);
        recyclerView.setAdapter(mAdapter);

        final GestureDetector mGestureDetector = new GestureDetector(this, new SingleTapListener(this));

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, mGestureDetector));

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        // syncState here and again in onPostCreate keeps the toolbar's drawer icon in step with
        // whether the drawer is open, also after restored state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        //Setting the actionbarToggle to drawer layout
        drawerLayout.addDrawerListener(drawerToggle);

        //sync the toggle state
        drawerToggle.syncState();


        // On recreation the fragment manager restores the existing "CAR" fragment, so adding
        // another would stack a second one in the container.
        if (savedInstanceState == null) {
            showFragment(new MainFragment());
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        // A finishing screen leaves its last toast, such as why the session ended, to the login
        // screen.
        if (!isFinishing()) WholeApp.getInstance().cancelToast();
        // Recorded on every pause, finishing included; shouldRequirePin later compares this class
        // name and time.
        WholeApp.getInstance().recordActivityPause(this);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }


    @Override
    protected void onResume() {
        super.onResume();
        WholeApp.getInstance().applyScreenFlag(this);
        // Must run before clearLastActivityName, which wipes the name it compares; clearing then
        // stops a later resume without a new pause from asking again.
        if(WholeApp.getInstance().shouldRequirePin(this)){
            startActivityForResult(new Intent(this, PinCode.class), 1);
        }
        WholeApp.getInstance().clearLastActivityName();

    }




}
