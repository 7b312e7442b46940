/*
 * Builds the app's home screen: a two-column grid of tiles and a navigation drawer, each filled
 * from a fixed catalogue kept only where mustshow() returns true. Selecting either kind of entry
 * starts an activity whose class is looked up at runtime from a resolved package name plus the
 * entry's activity name. onCreate sets up the toolbar, background image and drawer, then calls
 * loadScreen, which rebuilds the drawer menu, logo and tiles. loadScreen runs again from onStart
 * and onRestart, so each run replaces the previous contents rather than adding to them. Drawer
 * items carry their index in menuItems as their menu order, and the selection handler reads that
 * order back as the index.
 */
package es.norrevia.hotelvip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.felipecsl.asymmetricgridview.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.AsymmetricGridViewAdapter;

import es.norrevia.hotelvip.adapter.MainMenuAdapter;
import es.norrevia.hotelvip.adapter.MenuGridItem;
import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.hotelvip.beans.HoomvipMenuItem;
import es.norrevia.hotelvip.util.ActivityPathResolver;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
	
	/**
	 * Log tag for failed tile clicks.
	 */
	private static final String TAG = "MainActivity";
	
	/**
	 * Set in onCreate; holds the application context, not the activity.
	 */
	public static Context appContext;

	/**
	 * Tiles currently in the grid. loadScreen reassigns this list, and the grid click handler
	 * indexes it by position, so it must match the adapter's contents item for item.
	 */
	private List<MenuGridItem> homeTiles = new ArrayList<MenuGridItem>();
	/**
	 * Drawer entries that passed mustshow(); a menu item's order equals its index here, which
	 * onNavigationItemSelected relies on.
	 */
	private List<HoomvipMenuItem> menuItems = new ArrayList<HoomvipMenuItem>();
	private int menuOffset = 0;
	private MainMenuAdapter tileAdapter;
	private AsymmetricGridView gridView;
	
	/**
	 * Rebuilds the whole screen and may run several times on one instance: on first launch it runs
	 * in onCreate and again in onStart. Every step therefore replaces earlier state instead of
	 * adding to it.
	 */
	public void loadScreen(){
		
        applyTheme();
        
        // Initialize home tiles adapter
        tileAdapter = new MainMenuAdapter(getApplicationContext(), homeTiles);
        
        // Initialize home tiles
        gridView = (AsymmetricGridView)findViewById(R.id.mainGV);
        // Without the grid view, grid setup is skipped but the toolbar, drawer and menu are still
        // built.
        if (gridView != null){
        	gridView.setRequestedColumnCount(2);
            gridView.setDebugging(false);
            gridView.setAdapter(createGridAdapter());
            gridView.setRequestedHorizontalSpacing(0);
		    // The listener reads the homeTiles field at click time, so it sees the list assigned
		    // later in this method; a position maps straight to that list because the adapter
		    // holds the same items in the same order.
		    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) 
				{
					try 
					{
						MenuGridItem currentTile = homeTiles.get(position);
						// A tile with activity "ChatActivity" loads the class named by the
						// resolved package, a dot, then "ChatActivity". Any failure, such as no
						// class by that name, is logged and the click does nothing.
						Intent intent = new Intent(MainActivity.this, Class.forName(ActivityPathResolver.getActivityPackage(MainActivity.this) + "." + currentTile.getActivity()));
						startActivity(intent);
					}
					catch (Exception e)
					{
						Log.e(TAG, e.getLocalizedMessage(), e);
						e.printStackTrace();
					}
				}
			});
        }
        
        // Initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(primaryColor);
		setSupportActionBar(toolbar);

        // Initialize menu
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each run attaches a new toggle; setDrawerListener keeps only the latest one, and
        // syncState matches the toolbar icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        
        // Initialize menu items
        ImageView hotelLogo = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.hotellogo);
        // Cleared first so that a hotel without an id, or a failed lookup, shows no logo rather
        // than one left from an earlier run.
        hotelLogo.setImageDrawable(null);
        if (hotel != null && hotel.getHid() != null)
	    {
        	// Logo errors are printed and ignored so the rest of the screen still builds.
        	try
        	{
        		String logoUrl = HotelApiV2.getHotelLogoUrl(hotel.getHid());
	        	if (logoUrl != null){
	        		Glide.with(getApplicationContext()).load(logoUrl).into(hotelLogo);
	        	}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
	    }
        
        // Full drawer catalogue in display order: label, activity class name, icon suffix and, for
        // some entries, a key. Which entries appear is decided by mustshow() below.
        List<HoomvipMenuItem> allMenuItems = new ArrayList<HoomvipMenuItem>(){
			{
        		add (new HoomvipMenuItem(null, getString(R.string.menu_home), "MainActivity", null, "home", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_enter_hotel), "FindhotelActivity", null, "searchhotel", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_myhotel), "MyhotelActivity", null, "myhotel", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_opendoor), "OpenDoorActivity", null, "door", "func_opendoor"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_chat), "ChatActivity", null, "chat", "func_chat"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_roomservice), "RoomServiceActivity", null, "roomservice", "func_roomservice"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_orders), "OrdersActivity", null, "orders", "func_orders"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_shop), "HotelShopActivity", null, "shop", "func_shop"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_hoteldiary), "HotelDiaryActivity", null, "hoteldiary", "func_activitieshotel"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_notifications), "NotificationsActivity", null, "notifications", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_booking), "BookingActivity", null, "booking", "func_bookroom"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_poll), "PollActivity", null, "rate", "func_ratehotel"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_pollpersonal), "PollPersonalListActivity", null, "rate", "func_ratepersonal"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_around), "PlacesActivity", null, "around", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_citydiary), "CityDiaryActivity", null, "citydiary", "func_activitiescity"));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_tourism), "TouristListActivity", null, "tourist", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_map), "MapActivity", null, "map", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_information), "InfoActivity", null, "information", null));
        		add (new HoomvipMenuItem(null, getString(R.string.menu_settings), "SettingsActivity", null, "settings", null));
        	}
		};
		// Rebuilt from scratch so that list indices match the menu created next.
		menuItems = new ArrayList<HoomvipMenuItem>();
        for (HoomvipMenuItem item : allMenuItems){
        	if (item.mustshow()){
        		menuItems.add(item);
        	}
        }
        navigationView.setNavigationItemSelectedListener(this);
		int counter = 0;
		Menu menu = navigationView.getMenu();
		// Removes the items from onCreate or an earlier run, leaving exactly one menu item per
		// menuItems entry, so that order equals index.
		menu.clear();
		for(HoomvipMenuItem menuItem: menuItems){
			// Every item gets id 0, so the order, set to counter (the index in menuItems), is the
			// only thing onNavigationItemSelected can use to tell items apart.
			MenuItem mi = menu.add(R.id.menu_main_group, 0, counter, menuItem.getText());
			// Icon value "home" looks up the drawable "hotelvip_menu_icon_home". getIdentifier
			// returns 0 when no such drawable exists, and the item is then left without an icon.
			int du = getResources().getIdentifier("hotelvip_menu_icon_" + menuItem.getIcon(), "drawable", getPackageName());
			if (du > 0) mi.setIcon(getResources().getDrawable(du));
			counter++;
		}
		
		// Initialize main menu		
	    List<MenuGridItem> initItems = new ArrayList<MenuGridItem>() {
            {
                add(new MenuGridItem(getString(R.string.init_myhotel_title), getString(R.string.init_myhotel_subtitle), "MyhotelActivity", null, 1, 2, null));
                add(new MenuGridItem(getString(R.string.init_opendoor_title), getString(R.string.init_opendoor_subtitle), "OpenDoorActivity", "hotelvip_opendoor", 1, 1, "func_opendoor"));
                add(new MenuGridItem(getString(R.string.init_checkin_title), getString(R.string.init_checkin_subtitle), "CheckinActivity", "hotelvip_checkin", 1, 1, "func_checkin"));
                add(new MenuGridItem(getString(R.string.init_chat_title), getString(R.string.init_chat_subtitle), "ChatActivity", "hotelvip_chat", 1, 1, "func_chat"));
                add(new MenuGridItem(getString(R.string.init_roomservice_title), getString(R.string.init_roomservice_subtitle), "RoomServiceActivity", "hotelvip_roomservice", 1, 1, "func_roomservice"));
                add(new MenuGridItem(getString(R.string.init_orders_title), getString(R.string.init_orders_subtitle), "OrdersActivity", "hotelvip_orders", 1, 1, "func_orders"));
                add(new MenuGridItem(getString(R.string.init_around_title), getString(R.string.init_around_subtitle), "PlacesActivity", "hotelvip_around", 1, 1, null));
                add(new MenuGridItem(getString(R.string.init_tourism_title), getString(R.string.init_tourism_subtitle), "TouristListActivity", "hotelvip_tourist", 1, 1, null));
                add(new MenuGridItem(getString(R.string.init_map_title), getString(R.string.init_map_subtitle), "MapActivity", "hotelvip_map", 1, 1, null));
        		add(new MenuGridItem(getString(R.string.init_shop_title), getString(R.string.init_shop_subtitle), "HotelShopActivity", "hotelvip_shop", 1, 1, "func_shop"));
        		add(new MenuGridItem(getString(R.string.init_hoteldiary_title), getString(R.string.init_hoteldiary_subtitle), "HotelDiaryActivity", "hotelvip_diary", 1, 1,"func_activitieshotel"));
        		add(new MenuGridItem(getString(R.string.init_citydiary_title), getString(R.string.init_citydiary_subtitle), "CityDiaryActivity", "hotelvip_city", 1, 1,"func_activitiescity"));
        		add(new MenuGridItem(getString(R.string.init_poll_title), getString(R.string.init_poll_subtitle), "PollActivity", "hotelvip_poll", 1, 1,"func_ratehotel"));
        		add(new MenuGridItem(getString(R.string.init_pollpersonal_title), getString(R.string.init_pollpersonal_subtitle), "PollPersonalListActivity", "hotelvip_pollpersonal", 1, 1,"func_ratepersonal"));
        		add(new MenuGridItem(getString(R.string.init_information_title), getString(R.string.init_information_subtitle), "InfoActivity", "hotelvip_information", 1, 1, null));
        		add(new MenuGridItem(getString(R.string.init_club_title), getString(R.string.init_club_subtitle), "HotelClubActivity", "hotelvip_club", 1, 1,"func_club"));
        		add(new MenuGridItem(getString(R.string.init_services_title), getString(R.string.init_services_subtitle), "WebViewActivity", "hotelvip_services", 1, 1, "func_services"));
        		add(new MenuGridItem(getString(R.string.init_booking_title), getString(R.string.init_booking_subtitle), "BookingActivity", "hotelvip_booking", 1, 1,"func_bookroom"));
            }
        };
        // Kept in catalogue order; the field now points at the new list, which the click listener
        // reads.
        homeTiles = new ArrayList<MenuGridItem>();
        for (MenuGridItem item : initItems){
        	if (item.mustshow()){
        		homeTiles.add(item);
        	}
        }
        // Clearing before addAll keeps repeated runs from duplicating tiles; the notify makes the
        // grid redraw.
        tileAdapter.clear();
        tileAdapter.addAll(homeTiles);
        tileAdapter.notifyDataSetChanged();

        // Initialize title
        updateTitle();
	}
    
    @Override
    public boolean onNavigationItemSelected(MenuItem item) 
    {
		try
		{
    		// The order is the index into menuItems: the third visible entry has order 2 and maps
    		// to menuItems.get(2).
    		int index = item.getOrder();
    		HoomvipMenuItem current = menuItems.get(index);
    		Intent intent = new Intent(MainActivity.this, Class.forName(ActivityPathResolver.getActivityPackage(MainActivity.this) + "." + current.getActivity()));
    		// If the class lookup throws, both closing the drawer and starting the activity are
    		// skipped, but the selection is still reported as handled.
    		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    		drawer.closeDrawer(GravityCompat.START);
    		startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
        return true;
    }	
	
    /**
     * Expects the clicked view's tag to be an Integer index into menuItems, not homeTiles. A
     * missing or non-Integer tag, or an out-of-range index, throws inside the try and is only
     * printed.
     */
    public void initButtonClick(View v) 
    {
		try
		{
    		int index = (Integer) v.getTag();
    		HoomvipMenuItem current = menuItems.get(index);
            Intent intent = new Intent(MainActivity.this, Class.forName(ActivityPathResolver.getActivityPackage(MainActivity.this) + "." + current.getActivity()));
    		startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
    }
	
	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes an open drawer and stops there; only with the drawer closed does it leave
		// the screen as usual.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
	        return;
	    }
		super.onBackPressed();	
	}
	
    @Override
   	protected void onCreate(Bundle savedInstanceState) 
   	{
   		super.onCreate(savedInstanceState);
		// Stored before loadScreen runs at the end of this method.
		appContext = getApplicationContext();
   		setContentView(R.layout.activity_main);

        // Initialize toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(primaryColor);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.init_title));

		ImageView image = (ImageView) findViewById(R.id.imageiv);
		image.setImageDrawable(null);
		// The background drawable is found by name at runtime and passed to Glide as a resource
		// id.
		Glide.with(getApplicationContext()).load(Integer.valueOf(getResources().getIdentifier("hotelvip_menu_back", "drawable", getPackageName()))).into(image);

		// Initialize menu
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
		int counter = 0;
		Menu menu = navigationView.getMenu();
		// Adds whatever menuItems holds at this point. A fresh instance starts with the empty
		// initial list, and loadScreen below clears and rebuilds the menu either way.
		for(HoomvipMenuItem menuItem: menuItems){
			MenuItem mi = menu.add(R.id.menu_main_group, 0, counter, menuItem.getText());
			int du = getResources().getIdentifier("hotelvip_menu_icon_" + menuItem.getIcon(), "drawable", getPackageName());
			if (du > 0)  mi.setIcon(getResources().getDrawable(du));
			counter++;
		}
		
   		loadScreen();
   	}

    @Override
   	public boolean onCreateOptionsMenu(Menu menu) 
   	{
   		// Adds no items of its own; the drawer is the screen's menu.
   		return super.onCreateOptionsMenu(menu);
   	}

	private AsymmetricGridViewAdapter createGridAdapter() 
	{
		// Needs gridView and tileAdapter already assigned; loadScreen calls it only after both.
		return new AsymmetricGridViewAdapter<MenuGridItem>(this, gridView, tileAdapter);
	}
	
    @Override
   	protected void onDestroy() 
   	{
    	super.onDestroy();
    }
    
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) 
   	{
   		int id = item.getItemId();
   		// The settings action is consumed with no effect.
   		if (id == R.id.action_settings) {
   			return true;
   		}
   		else 
   		{
   			return super.onOptionsItemSelected(item);   			
   		}
   	}
    
    @Override
	protected void onRestart() 
	{
		super.onRestart();
		// onStart follows onRestart in the activity lifecycle, so a restart rebuilds the screen
		// twice; the clear-and-refill steps keep the result the same.
		loadScreen();
	}

    @Override
   	protected void onResume() 
   	{
    	// Language is reapplied on every resume, including after returning from another activity.
    	super.onResume();  
    	
    	//apply Language to Activity
        HotelvipApp.getInstance().applyLanguage(); 
   	}

	@Override
    protected void onStart()
   	{
		// Language is applied before loadScreen, which reads every label through getString.
		super.onStart();
		
    	//apply Language to Activity
        HotelvipApp.getInstance().applyLanguage(); 
   		loadScreen();
    }
	
	/**
	 * Resets the action bar title to the fixed home title; called as the last step of loadScreen.
	 */
	private void updateTitle()
	{
        // Set the main title
        getSupportActionBar().setTitle(getString(R.string.init_title));
	}
}
