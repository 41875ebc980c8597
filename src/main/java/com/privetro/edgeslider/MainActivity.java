/*
 * Runs the main settings screen of the edge slider. It shows per-side choices of what an edge
 * controls (volume, brightness, or both in either order) and which part of the edge reacts. It
 * saves each choice to SharedPreferences and restarts EdgeSliderService when it is running. The
 * sideModes, edgeModes and edgeEnabledLeft/Right fields are the shared state: onCreate and
 * bindViews load them from preferences, onClick changes them, and updateModeButtons,
 * updateEdgeLayout and updateSideIcons redraw the views from them. onResume runs one-shot requests
 * raised through static flags, checks overlay, notification and write-settings permissions, and
 * starts or stops the service so it matches the master switch.
 */
package com.privetro.edgeslider;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import androidx.appcompat.app.AppCompatActivity;

import startup.core.hook.StartupHook;

import app.listeners.NoOpClickListener;
import app.listeners.SettingsCheckListener;
import app.listeners.StoreLinkClickListener;
import app.listeners.TimeoutTimer;

import java.lang.reflect.Field;

import androidx.core.content.ContextCompat;

import util.PlayStoreListener;
import util.PrefsNameHelper;

/**
 * Every clickable view registered with this as its listener is handled by the single onClick
 * below, which tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Static, so it outlives this activity instance; onCreate sets it to true before bindViews,
	 * and the demo button, demo timer and locked-option branches run only when it is false.
	 */
	public static boolean isLite; 
	
	/**
	 * Preference keys indexed by side (0 left, 1 right) that hold the stored sideModes values.
	 */
	public static final String setPrefKeys[] = {"option_set_L", "option_set_R"};  
	/**
	 * Preference keys indexed by side (0 left, 1 right) that hold the stored edgeModes values.
	 */
	public static final String edgePrefKeys[] = {"option_edge_L", "option_edge_R"}; 
		
	/**
	 * Opened in onCreate before bindViews, because bindViews reads many settings from it.
	 */
	public SharedPreferences prefs;
	/**
	 * One editor serves every write; each apply() commits whatever has been queued on it so far.
	 */
	public SharedPreferences.Editor prefsEditor;

	/**
	 * Static, so it is cleared only once per process: bindViews sets it to false at the end of its
	 * first run.
	 */
	public static boolean firstRun = true; 

	/**
	 * Set by code outside this class and consumed in onResume, which clears it first so the
	 * permissions screen opens only once per request.
	 */
	public static boolean openPermissionsOnResume = false;
	/**
	 * One-shot request for the about dialog, cleared in onResume before the dialog is built.
	 */
	public static boolean showAboutOnResume = false; 
	/**
	 * One-shot request for the upgrade hint dialog, cleared in onResume before showing.
	 */
	public static boolean showProUpsellOnResume = false; 
	
	/**
	 * Starts false and is refreshed only in onResume on API 23 and above; while false, every
	 * brightness-based mode button shows a permission dialog instead of switching.
	 */
	public boolean canWriteSettings; 
	
	/**
	 * Self reference used where the code needs this activity as a Context or PackageManager
	 * source, such as in onClick and controlService.
	 */
	public MainActivity activity;
		
	public SwitchCompat masterSwitch;
	public CheckBox edgeCheckLeft; 
	public CheckBox edgeCheckRight; 
	public CheckBox vibrationCheck;  
	public CheckBox doubleWidthCheck; 
	public CheckBox volIndicatorCheck;  
	public CheckBox briIndicatorCheck; 
	public CheckBox sysVolUiCheck;
	
	public Button demoButton; 
	
	/**
	 * Created only in onCreate when isLite is false; otherwise it stays null.
	 */
	public TimeoutTimer demoTimer;  
	
	/**
	 * Wall-clock milliseconds when the demo was last started, read from "time_demo_start"; 0 means
	 * no demo recorded.
	 */
	public long demoStartTime; 
	
	public LinearLayout liteControls; 
	public LinearLayout panelLeft; 
	public LinearLayout panelRight; 
	public LinearLayout maskLeft;
	public LinearLayout maskRight;	
		
	public boolean edgeEnabledLeft;
	public boolean edgeEnabledRight;
	public ImageView liteLeftButton; 
	public ImageView liteRightButton; 
	
	/**
	 * All per-side view arrays use index 0 for the left edge and 1 for the right; bindViews fills
	 * them again each time it inflates the layout.
	 */
	public final ImageView sliderSymbols[] = new ImageView[2];
	public final ImageView icons[] = new ImageView[2];
	public final ImageView iconsHigh[] = new ImageView[2];
	public final ImageView iconsLow[] = new ImageView[2];

	public final ImageView volButtons[] = new ImageView[2];
	public final ImageView briButtons[] = new ImageView[2];
	public final ImageView volBriButtons[] = new ImageView[2];
	public final ImageView briVolButtons[] = new ImageView[2];
	
	public final ImageView edgeAllButtons[] = new ImageView[2];
	public final ImageView edgeMidButtons[] = new ImageView[2];
	public final ImageView edgeHiButtons[] = new ImageView[2];
	public final ImageView edgeLoButtons[] = new ImageView[2];
	
	/**
	 * The two rows of edge-part buttons for a side; updateEdgeLayout hides them when that side is
	 * in a combined mode.
	 */
	public final LinearLayout edgeLayoutsA[] = new LinearLayout[2];
	public final LinearLayout edgeLayoutsB[] = new LinearLayout[2];
	
	// per side: 0 volume, 1 brightness, 2 volume + brightness, 3 brightness + volume
	public final int sideModes[] = new int[2];
	// per side: 0 whole edge, 1 middle, 2 upper part, 3 lower part
	public final int edgeModes[] = new int[2];
			
	/**
	 * True while fewer than 60000 ms have passed since the stored demo start; recomputed in
	 * bindViews.
	 */
	public static boolean demoActive; 
	/**
	 * True during the 30000 ms that follow the end of the 60-second demo window, which disables
	 * the demo button.
	 */
	public static boolean demoTimedOut; 
   			
	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		StartupHook.attach(this);
		super.onCreate(savedInstanceState);

		// Forced on every creation, so the !isLite branches below depend on this assignment.
		isLite = true;	 
		
		// overrides the display density values of the app resources
		{
			// Changes the resources' DisplayMetrics object in place. A density of 2.625 gives
			// densityDpi = 2.625 * 160 = 420, which matches xdpi and ydpi, so dp sizes resolve to
			// the same pixel count whatever the real screen density. This has to happen before
			// bindViews inflates the layout.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
	        metrics.density = 2.625f;
	        metrics.xdpi = 420.0f;
	        metrics.ydpi = metrics.xdpi;
	        metrics.densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
	        getResources().updateConfiguration(null, null);
		}
		
		this.activity = this; 

		Context appContext = getApplicationContext();
		// The preferences file name comes from PrefsNameHelper; the editor is taken once here and
		// reused by every later write.
		prefs = appContext.getSharedPreferences(PrefsNameHelper.getDefaultPrefsName(appContext), MODE_PRIVATE);
		prefsEditor = prefs.edit(); 		
				
		// bindViews must run after prefs is set, because it reads stored options while it wires up
		// the views.
		bindViews();
		
        // Falls back to 255 when no maximum brightness field can be read.
        int brightestValue = 255;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
 		if (powerManager != null)
 		{
         		// Looks through the fields declared by the concrete PowerManager class for one
         		// named BRIGHTNESS_ON. setAccessible lets a private field be read, and the loop
         		// stops at the first match. If access is refused the 255 default stays.
         		final Field[] f = powerManager.getClass().getDeclaredFields();
                for (Field field : f)
                {
                    if (field.getName().equals("BRIGHTNESS_ON"))
                    {
                            field.setAccessible(true);
                            try
                            {
                            	brightestValue = (Integer) field.get(powerManager);
                            }
                            catch (IllegalAccessException e)
                            {
                                    // keep the default range
                            }
                            
                            break;
                    }
                }
 		}
        // Stores whichever maximum was found so that code reading "briRange_detected" sees the
        // detected brightness range.
        prefsEditor.putInt("briRange_detected", brightestValue);
        prefsEditor.apply();

        // The demo timer exists only in the non-lite variant; onPause and the demo handlers rely
        // on this.
        if (!isLite)
        	demoTimer = new TimeoutTimer(this);
	}
	
	
	/**
	 * Calls setContentView again on each run, so all earlier view references and listeners are
	 * replaced. It reloads every option from preferences and picks the panel layout for the
	 * lite/demo state. It is called from onCreate, from the demo toggle and from onResume while a
	 * demo is active or timed out.
	 */
	public final void bindViews() {	
		setContentView(R.layout.activity_main);

		sliderSymbols[0] = findViewById(R.id.ivSliderSymbol_L); 
		sliderSymbols[1] = findViewById(R.id.ivSliderSymbol_R); 

		icons[0] = findViewById(R.id.ivIcon_L); 
		icons[1] = findViewById(R.id.ivIcon_R); 
		
		iconsHigh[0] = findViewById(R.id.ivIcon_hi_L); 
		iconsHigh[1] = findViewById(R.id.ivIcon_hi_R);
		
		iconsLow[0] = findViewById(R.id.iv_icon_lo_L); 
		iconsLow[1] = findViewById(R.id.iv_icon_lo_R);
		
		Button btOk = findViewById(R.id.bnOk); 
		btOk.setOnClickListener(this);
		
		demoButton = findViewById(R.id.bn_demo_pro);
		if (isLite)
			demoButton.setVisibility(View.GONE); 
		else
		{
			// The demo window is derived from the stored start time T. At now = T + 45000 the
			// first difference is 45000, so demoActive is true. At now = T + 70000, demoguardEnd
			// is T + 60000 and the difference is 10000 < 30000, so demoTimedOut is true. With a
			// stored 0, both differences are huge, so neither flag is set.
			demoStartTime = prefs.getLong("time_demo_start", 0); 
			demoActive = System.currentTimeMillis() - demoStartTime > 0 && System.currentTimeMillis() - demoStartTime < 60000L;
			long demoguardEnd = demoStartTime + 60000L; 
			demoTimedOut = System.currentTimeMillis() - demoguardEnd > 0 && System.currentTimeMillis() - demoguardEnd < 30000L;	
			demoButton.setOnClickListener(this);				
			if (demoTimedOut)
			{
				// Shows "Timeout 30s", taken from the same 30000 ms window used above, and blocks
				// the button until the window ends.
				demoButton.setText(String.format("Timeout %ds", 30000L / 1000));
				demoButton.setEnabled(false); 
			}
			else
				demoButton.setText(R.string.str_demo_btn); 
		}
		ImageView ivMenu = findViewById(R.id.ivMenu); 
		ivMenu.setOnClickListener(this);
		
		volButtons[0] = findViewById(R.id.bn_vol_L);
		volButtons[0].setOnClickListener(this);
		volButtons[1] = findViewById(R.id.bn_vol_R);
		volButtons[1].setOnClickListener(this);
		
		briButtons[0] = findViewById(R.id.bn_bri_L);
		briButtons[0].setOnClickListener(this);
		briButtons[1] = findViewById(R.id.bn_bri_R);
		briButtons[1].setOnClickListener(this);

		edgeAllButtons[0] = findViewById(R.id.bn_edge_all_L);
		edgeAllButtons[0].setOnClickListener(this);		
        edgeMidButtons[0] = findViewById(R.id.bn_edge_mid_L);
        edgeMidButtons[0].setOnClickListener(this);
        edgeHiButtons[0] = findViewById(R.id.bn_edge_hi_L);
        edgeHiButtons[0].setOnClickListener(this);
        edgeLoButtons[0] = findViewById(R.id.bn_edge_lo_L);
        edgeLoButtons[0].setOnClickListener(this);
		
        edgeAllButtons[1] = findViewById(R.id.bn_edge_all_R);
		edgeAllButtons[1].setOnClickListener(this);		
        edgeMidButtons[1] = findViewById(R.id.bn_edge_mid_R);
        edgeMidButtons[1].setOnClickListener(this);
        edgeHiButtons[1] = findViewById(R.id.bn_edge_hi_R);
        edgeHiButtons[1].setOnClickListener(this);
        edgeLoButtons[1] = findViewById(R.id.bn_edge_lo_R);
        edgeLoButtons[1].setOnClickListener(this);
        
		volBriButtons[0] = findViewById(R.id.bn_volbri_L);
		volBriButtons[0].setOnClickListener(this);
		volBriButtons[1] = findViewById(R.id.bn_volbri_R);
		volBriButtons[1].setOnClickListener(this);

		briVolButtons[0] = findViewById(R.id.bn_brivol_L);
		briVolButtons[0].setOnClickListener(this);
		briVolButtons[1] = findViewById(R.id.bn_brivol_R);
		briVolButtons[1].setOnClickListener(this);

        maskLeft = findViewById(R.id.LL_Mask_L); 
        maskRight = findViewById(R.id.LL_Mask_R); 

        edgeLayoutsA[0] = findViewById(R.id.LL_edge_a_L);
        edgeLayoutsB[0] = findViewById(R.id.LL_edge_b_L);

        edgeLayoutsA[1] = findViewById(R.id.LL_edge_a_R);
        edgeLayoutsB[1] = findViewById(R.id.LL_edge_b_R);

        edgeCheckLeft = findViewById(R.id.ch_edge_L); 
        
        edgeCheckRight = findViewById(R.id.ch_edge_R);
        edgeCheckRight.setOnClickListener(this);
        
        panelLeft = findViewById(R.id.LL_L);
        panelRight = findViewById(R.id.LL_R); 
        
        liteControls = findViewById(R.id.LL_Lite_controls); 

        // Defaults when nothing is stored: left edge on, right edge off.
        edgeEnabledLeft = prefs.getBoolean("b_edge_L", true);
        edgeEnabledRight = prefs.getBoolean("b_edge_R", false);

        masterSwitch = findViewById(R.id.swMaster);
        // One listener class serves every option; the integer (0 to 7 across this method) tells it
        // which control fired.
        masterSwitch.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));

        doubleWidthCheck = findViewById(R.id.chDoubleWidth);
        doubleWidthCheck.setChecked(prefs.getBoolean("b_DoubleWidth", true));
        doubleWidthCheck.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        
        volIndicatorCheck = findViewById(R.id.chVolInd);
        volIndicatorCheck.setChecked(prefs.getBoolean("s_Vol_indicator", true));
        volIndicatorCheck.setOnCheckedChangeListener(new SettingsCheckListener(this, 2));
        
        briIndicatorCheck = findViewById(R.id.chBriInd);
        briIndicatorCheck.setChecked(prefs.getBoolean("s_Bri_indicator", true));
        // Without lite or an active demo, this option is locked to true: it is disabled, forced on
        // and saved, and no change listener is attached.
        if (!isLite && !demoActive)
        {
        	briIndicatorCheck.setEnabled(false); 
        	briIndicatorCheck.setChecked(true);
        	prefsEditor.putBoolean("s_Bri_indicator", true);
        	prefsEditor.apply();
        }
        else     
        	briIndicatorCheck.setOnCheckedChangeListener(new SettingsCheckListener(this, 3));
        
        
		sysVolUiCheck = findViewById(R.id.chSysVolUI);
        sysVolUiCheck.setChecked(prefs.getBoolean("s_SysVolUI", false));		
        // Same lock as above, but this option is forced off and saved as false.
        if (!isLite && !demoActive)
        {
        	sysVolUiCheck.setEnabled(false); 
        	sysVolUiCheck.setChecked(false);
        	prefsEditor.putBoolean("s_SysVolUI", false);
        	prefsEditor.apply();
        }
        else     
        	sysVolUiCheck.setOnCheckedChangeListener(new SettingsCheckListener(this, 4));
		
        
        vibrationCheck = findViewById(R.id.chVibration);
        vibrationCheck.setChecked(prefs.getBoolean("b_vibration", false));
        // Vibration is locked off in the same way when neither lite nor a demo applies.
        if (!isLite && !demoActive)
        {
        	vibrationCheck.setEnabled(false); 
        	vibrationCheck.setChecked(false);
        	prefsEditor.putBoolean("b_vibration", false);
        	prefsEditor.apply();
        }
        else     
        	vibrationCheck.setOnCheckedChangeListener(new SettingsCheckListener(this, 5));               
        
        // The master switch and its label follow the real service state rather than a stored
        // value; setIconsAlpha dims the preview icons to 0.3 when the service is not running.
        boolean serviceRunning = isServiceRunning(this);
        masterSwitch.setChecked(serviceRunning);  
        masterSwitch.setText(serviceRunning ? "Enabled" : "Disabled"); 
		setIconsAlpha(serviceRunning); 

        {
        	// Restricted layout: the two side panels and edge checkboxes are hidden, and the
        	// single-choice left/right buttons are used instead.
        	if (!isLite && !demoActive)
        	{
        		panelLeft.setVisibility(View.INVISIBLE);
        		panelRight.setVisibility(View.INVISIBLE);
        		edgeCheckLeft.setVisibility(View.INVISIBLE);
        		edgeCheckRight.setVisibility(View.INVISIBLE);

                // Only one edge may be active here, so if both are stored as enabled, the right
                // edge is switched off and that is saved.
                if (edgeEnabledLeft && edgeEnabledRight)
                {
                	edgeEnabledRight = false; 
                	prefsEditor.putBoolean("b_edge_R", edgeEnabledRight); 
                	prefsEditor.apply(); 
                }

        		liteLeftButton = findViewById(R.id.bn_lite_L);
        		liteLeftButton.setOnClickListener(this);
        		
        		liteRightButton = findViewById(R.id.bn_lite_R);
        		liteRightButton.setOnClickListener(this);
        		
        		liteLeftButton.setImageResource(edgeEnabledLeft ? R.drawable.bn_left_1 : R.drawable.bn_left_0); 
        		liteRightButton.setImageResource(edgeEnabledRight ? R.drawable.bn_right_1 : R.drawable.bn_right_0); 
        		
				// In this branch (isLite || demoActive) is always false, so both ternaries yield 0
				// and each side shows volume over the whole edge.
				for (int side = 0; side < 2; side++)
				{
	        		sideModes[side] = (isLite || demoActive) ? prefs.getInt(setPrefKeys[side], 0) : 0;
					edgeModes[side] = (isLite || demoActive) ? prefs.getInt(edgePrefKeys[side], 0) : 0;
					
	        		updateModeButtons(side);
					updateEdgeLayout(side);
				}
	        	updateSideIcons(0);
	        	updateSideIcons(1);
        	}
        	else
        	{
        		// Full layout for lite or an active demo: the single-choice buttons are hidden,
        		// and each side gets its own checkbox and panel with modes read from preferences.
        		liteControls.setVisibility(View.INVISIBLE);
        		edgeCheckLeft.setOnCheckedChangeListener(new SettingsCheckListener(this, 6));
        		edgeCheckRight.setOnCheckedChangeListener(new SettingsCheckListener(this, 7));
				
				for (int side = 0; side < 2; side++)
				{
	        		sideModes[side] = (isLite || demoActive) ? prefs.getInt(setPrefKeys[side], 0) : 0;
					edgeModes[side] = (isLite || demoActive) ? prefs.getInt(edgePrefKeys[side], 0) : 0;

	        		updateModeButtons(side);
					updateEdgeLayout(side);
				}
				
        		// At least one edge must stay enabled; if both are off, the left one is turned on
        		// in memory (the stored value is not changed here).
        		if (!edgeEnabledLeft && !edgeEnabledRight)
        			edgeEnabledLeft = true; 
        		edgeCheckLeft.setChecked(edgeEnabledLeft); 
        		edgeCheckRight.setChecked(edgeEnabledRight);
        		
        		// Only unchecked sides are redrawn here, so updateSideIcons hides their slider
        		// symbol and icons.
        		if (!edgeCheckLeft.isChecked())
        			updateSideIcons(0);        		
        		if (!edgeCheckRight.isChecked())
        			updateSideIcons(1);        		
        		
        		// The mask covers a disabled side's panel, and it is shown only in the lite/demo
        		// layout.
        		if (!edgeEnabledLeft && (isLite || demoActive))
        			maskLeft.setVisibility(View.VISIBLE); 
        		else
        			maskLeft.setVisibility(View.INVISIBLE);  

        		if (!edgeEnabledRight && (isLite || demoActive))
        			maskRight.setVisibility(View.VISIBLE); 
        		else
        			maskRight.setVisibility(View.INVISIBLE);  
        	}
        }

        if (firstRun)
		{
        	firstRun = false; 
		}
	}

	/**
	 * Edge parts apply only to the single modes 0 and 1. For those, both button rows stay visible
	 * and exactly the button matching edgeModes is highlighted. For the combined modes 2 and 3,
	 * all four buttons are drawn unselected and both rows are hidden. For example, sideModes = 2
	 * hides the rows whatever edgeModes holds.
	 */
	public final void updateEdgeLayout(int side)
	{
		if (sideModes[side] < 2)
		{
    		edgeLayoutsA[side].setVisibility(View.VISIBLE);
    		edgeLayoutsB[side].setVisibility(View.VISIBLE);

    		edgeAllButtons[side].setImageResource(edgeModes[side] == 0 ? R.drawable.bn_edge_all_1 : R.drawable.bn_edge_all_0);
			edgeMidButtons[side].setImageResource(edgeModes[side] == 1 ? R.drawable.bn_edge_mid_1 : R.drawable.bn_edge_mid_0);
			edgeHiButtons[side].setImageResource(edgeModes[side] == 2 ? R.drawable.bn_edge_hi_1 : R.drawable.bn_edge_hi_0);
			edgeLoButtons[side].setImageResource(edgeModes[side] == 3 ? R.drawable.bn_edge_lo_1 : R.drawable.bn_edge_lo_0);
		}
		else 
		{
    		edgeAllButtons[side].setImageResource(R.drawable.bn_edge_all_0);
			edgeMidButtons[side].setImageResource(R.drawable.bn_edge_mid_0);
			edgeHiButtons[side].setImageResource(R.drawable.bn_edge_hi_0);
			edgeLoButtons[side].setImageResource(R.drawable.bn_edge_lo_0);
  
			edgeLayoutsA[side].setVisibility(View.INVISIBLE);
			edgeLayoutsB[side].setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Redraws one side's preview. A disabled side hides all four views. Otherwise the slider
	 * picture follows the edge part and the double-width option, and the volume or brightness icon
	 * goes into the middle, upper or lower slot. For example, sideModes 1 and edgeModes 2 with
	 * double width checked shows edge_hi_double with ic_bri in the upper slot. Modes 2 and 3
	 * ignore edgeModes and show both icons, volume over brightness for 2 and the reverse for 3.
	 * doubleWidthCheck must already be bound.
	 */
	public final void updateSideIcons(int side)
	{
		final boolean doubleshot = doubleWidthCheck.isChecked();

		if ((side == 0 && !edgeEnabledLeft) || (side == 1 && !edgeEnabledRight)) 
		{
   			sliderSymbols[side].setVisibility(View.INVISIBLE);
  			iconsHigh[side].setVisibility(View.INVISIBLE);
  			iconsLow[side].setVisibility(View.INVISIBLE);
    		icons[side].setVisibility(View.INVISIBLE);
		}
		else
		{
			sliderSymbols[side].setVisibility(View.VISIBLE);
	        switch (sideModes[side]) 
	        {
	            case 0:
	            {
	            	switch (edgeModes[side])
	            	{
		            	case 0:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_double : R.drawable.edge);
		        			icons[side].setVisibility(View.VISIBLE);
		        			iconsHigh[side].setVisibility(View.INVISIBLE);
		        			iconsLow[side].setVisibility(View.INVISIBLE);
		        			icons[side].setImageResource(R.drawable.ic_vol); 
		            		break; 
		            	case 1:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_mid_double : R.drawable.edge_mid);
		        			icons[side].setVisibility(View.VISIBLE);
		        			iconsHigh[side].setVisibility(View.INVISIBLE);
		        			iconsLow[side].setVisibility(View.INVISIBLE);
		        			icons[side].setImageResource(R.drawable.ic_vol); 
		            		break; 
		            	case 2:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_hi_double : R.drawable.edge_hi);
		        			icons[side].setVisibility(View.INVISIBLE);
		        			iconsHigh[side].setVisibility(View.VISIBLE);
		        			iconsLow[side].setVisibility(View.INVISIBLE);
		        			iconsHigh[side].setImageResource(R.drawable.ic_vol); 
		            		break; 
		            	case 3:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_lo_double : R.drawable.edge_lo);
		        			icons[side].setVisibility(View.INVISIBLE);
		        			iconsHigh[side].setVisibility(View.INVISIBLE);
		        			iconsLow[side].setVisibility(View.VISIBLE);
		        			iconsLow[side].setImageResource(R.drawable.ic_vol); 
		            		break; 
	            	}

	        		break;
	            }
	            case 1:
	            {
	            	switch (edgeModes[side])
	            	{
		            	case 0:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_double : R.drawable.edge);
		        			icons[side].setVisibility(View.VISIBLE);
		        			iconsHigh[side].setVisibility(View.INVISIBLE);
		        			iconsLow[side].setVisibility(View.INVISIBLE);
		        			icons[side].setImageResource(R.drawable.ic_bri); 
		            		break; 
		            	case 1:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_mid_double : R.drawable.edge_mid);
		        			icons[side].setVisibility(View.VISIBLE);
		        			iconsHigh[side].setVisibility(View.INVISIBLE);
		        			iconsLow[side].setVisibility(View.INVISIBLE);
		        			icons[side].setImageResource(R.drawable.ic_bri); 
		            		break; 
		            	case 2:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_hi_double : R.drawable.edge_hi);
		        			icons[side].setVisibility(View.INVISIBLE);
		        			iconsHigh[side].setVisibility(View.VISIBLE);
		        			iconsLow[side].setVisibility(View.INVISIBLE);
		        			iconsHigh[side].setImageResource(R.drawable.ic_bri); 
		            		break; 
		            	case 3:
		        			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge_lo_double : R.drawable.edge_lo);
		        			icons[side].setVisibility(View.INVISIBLE);
		        			iconsHigh[side].setVisibility(View.INVISIBLE);
		        			iconsLow[side].setVisibility(View.VISIBLE);
		        			iconsLow[side].setImageResource(R.drawable.ic_bri); 
		            		break; 
	            	}
	    			break;
	            }
	            case 2:
	            {
	    			icons[side].setVisibility(View.INVISIBLE);
	    			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge2_double : R.drawable.edge2);
	    			iconsHigh[side].setVisibility(View.VISIBLE);
	    			iconsHigh[side].setImageResource(R.drawable.ic_vol); 
	    			iconsLow[side].setVisibility(View.VISIBLE);
	    			iconsLow[side].setImageResource(R.drawable.ic_bri);  
	    			break;
	            }
	            case 3:
	            {
	    			icons[side].setVisibility(View.INVISIBLE);
	    			sliderSymbols[side].setImageResource(doubleshot ? R.drawable.edge2_double : R.drawable.edge2);
	    			iconsHigh[side].setVisibility(View.VISIBLE);
	    			iconsHigh[side].setImageResource(R.drawable.ic_bri); 
	    			iconsLow[side].setVisibility(View.VISIBLE);
	    			iconsLow[side].setImageResource(R.drawable.ic_vol); 
	    			break;
	            }
	        }
		}
	}
	
	
	
	/**
	 * Highlights the one button of the four whose index equals sideModes[side]; any value outside
	 * 0 to 3 leaves all four unhighlighted.
	 */
	public final void updateModeButtons(int side)
	{
		volButtons[side].setImageResource(sideModes[side] == 0 ? R.drawable.bn_vol_1 : R.drawable.bn_vol_0);
		briButtons[side].setImageResource(sideModes[side] == 1 ? R.drawable.bn_bri_1 : R.drawable.bn_bri_0);
		volBriButtons[side].setImageResource(sideModes[side] == 2 ? R.drawable.bn_volbri_1 : R.drawable.bn_volbri_0);
		briVolButtons[side].setImageResource(sideModes[side] == 3 ? R.drawable.bn_brivol_1 : R.drawable.bn_brivol_0);
	}
	

	/**
	 * Works in three steps: it copies both mode arrays, lets the view-specific case change them,
	 * and then compares old with new. Only sides that actually changed are redrawn, saved and
	 * cause a service restart. Clicks on a disabled side, and brightness modes without write
	 * permission, leave the arrays unchanged, so nothing after the switch reacts to them.
	 */
	@Override
	public void onClick(View v) 
	{
		// Copy taken before the switch so the loops after it can detect which side changed.
		int[] oldSideModes = new int[2]; 
		int[] oldEdgeModes = new int[2]; 
		for (int side = 0; side < 2; side++)
		{
			oldSideModes[side] = sideModes[side];
			oldEdgeModes[side] = edgeModes[side];
		}

		switch (v.getId()) 
		{
			case R.id.bnOk:
				finish();
				break;
			case R.id.ivMenu:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.bn_vol_L:
				if (edgeEnabledLeft) 
					sideModes[0] = 0;
				break;
			case R.id.bn_vol_R:
				if (edgeEnabledRight) 
					sideModes[1] = 0;
				break;
			// Brightness control needs permission to modify system settings; without
			// canWriteSettings a dialog explains this and the mode stays as it was.
			case R.id.bn_bri_L:
				if (edgeEnabledLeft) 
				{
					if (canWriteSettings)
						sideModes[0] = 1;
					else
			            new AlertDialog.Builder(this).
			            setMessage("Please enable the 'Modify system settings' permission in order to activate brightness "
			            		+ "control").
			            setPositiveButton("OK", new NoOpClickListener(2)).
			            show();
				}
				break;
			case R.id.bn_bri_R:
				if (edgeEnabledRight)
				{
					if (canWriteSettings)
						sideModes[1] = 1;
					else
			            new AlertDialog.Builder(this).
			            setMessage("Please enable the 'Modify system settings' permission in order to activate brightness "
			            		+ "control").
			            setPositiveButton("OK", new NoOpClickListener(2)).
			            show();
				}
				break;
			case R.id.bn_volbri_L:
				if (edgeEnabledLeft) 
				{
					if (canWriteSettings)
						sideModes[0] = 2;
					else
			            new AlertDialog.Builder(this).
			            setMessage("Please enable the 'Modify system settings' permission in order to activate brightness "
			            		+ "control").
			            setPositiveButton("OK", new NoOpClickListener(2)).
			            show();
				}
				break;
			case R.id.bn_volbri_R:
				if (edgeEnabledRight)
				{
					if (canWriteSettings)
						sideModes[1] = 2;
					else
			            new AlertDialog.Builder(this).
			            setMessage("Please enable the 'Modify system settings' permission in order to activate brightness "
			            		+ "control").
			            setPositiveButton("OK", new NoOpClickListener(2)).
			            show();
				}
				break;
			case R.id.bn_brivol_L:
				if (edgeEnabledLeft) 
				{
					if (canWriteSettings)
						sideModes[0] = 3;
					else
			            new AlertDialog.Builder(this).
			            setMessage("Please enable the 'Modify system settings' permission in order to activate brightness "
			            		+ "control").
			            setPositiveButton("OK", new NoOpClickListener(2)).
			            show();
				}
				break;
			case R.id.bn_brivol_R:
				if (edgeEnabledRight)
				{
					if (canWriteSettings)
						sideModes[1] = 3;
					else
			            new AlertDialog.Builder(this).
			            setMessage("Please enable the 'Modify system settings' permission in order to activate brightness "
			            		+ "control").
			            setPositiveButton("OK", new NoOpClickListener(2)).
			            show();
				}
				break;
			// An edge part can be chosen only in the single modes (sideModes below 2), matching
			// updateEdgeLayout, which hides these buttons for the combined modes.
			case R.id.bn_edge_all_L:
	            if (edgeEnabledLeft)
	        		if (sideModes[0] < 2)
		            	edgeModes[0] = 0;
				break;
			case R.id.bn_edge_mid_L:
				if (edgeEnabledLeft)
			        if (sideModes[0] < 2)
			        	edgeModes[0] = 1;
			    break;
			case R.id.bn_edge_hi_L:
				if (edgeEnabledLeft)
			        if (sideModes[0] < 2)
			        	edgeModes[0] = 2;
				break;
			case R.id.bn_edge_lo_L:
				if (edgeEnabledLeft)
			        if (sideModes[0] < 2)
			        	edgeModes[0] = 3;
				break;
			case R.id.bn_edge_all_R:
				if (edgeEnabledRight)
			        if (sideModes[1] < 2)
			        	edgeModes[1] = 0;
				break;
			case R.id.bn_edge_mid_R:
				if (edgeEnabledRight)
			        if (sideModes[1] < 2)
			        	edgeModes[1] = 1;
	            break;
			case R.id.bn_edge_hi_R:
				if (edgeEnabledRight)
			        if (sideModes[1] < 2)
			        	edgeModes[1] = 2;
				break;
			case R.id.bn_edge_lo_R:
				if (edgeEnabledRight)
			        if (sideModes[1] < 2)
			        	edgeModes[1] = 3;
				break;
			// Toggles the demo. Starting it saves the start time, starts the timer, and resets and
			// saves both sides to volume over the whole edge. Stopping it cancels the timer and
			// saves a start time of 0, so bindViews then sees neither an active nor a timed-out
			// demo. The layout is rebuilt for the new state, and a running service is restarted.
			case R.id.bn_demo_pro:
			{
				demoActive = !demoActive; 
				if (!isLite && demoActive)
				{
					demoStartTime = System.currentTimeMillis();
					prefsEditor.putLong("time_demo_start", demoStartTime);
					demoTimer.start();
					for (int side = 0; side < 2; side++)
					{
						sideModes[side] = 0;
						edgeModes[side] = 0; 
						prefsEditor.putInt(setPrefKeys[side], sideModes[side]);
						prefsEditor.putInt(edgePrefKeys[side], edgeModes[side]);
					}
					prefsEditor.apply();
				}
				else
				{
					demoTimer.cancel();
					prefsEditor.putLong("time_demo_start", 0);
				}
				prefsEditor.apply();
				bindViews();
				updateSideIcons(0);
				updateSideIcons(1);
				if (isServiceRunning(activity))
					controlService(activity, 2);
				break;				
			}
			// The left and right buttons are mutually exclusive: choosing the left one turns the
			// right one off, and clicking the side that is already on does nothing.
			case R.id.bn_lite_L:
			{
				if (!edgeEnabledLeft)
				{
					edgeEnabledLeft = true; 
					edgeEnabledRight = false; 
					liteLeftButton.setImageResource(R.drawable.bn_left_1); 
					liteRightButton.setImageResource(R.drawable.bn_right_0); 
					
					prefsEditor.putBoolean("b_edge_L", edgeEnabledLeft);
					prefsEditor.putBoolean("b_edge_R", edgeEnabledRight);
					prefsEditor.apply();
					
					updateSideIcons(0);
					updateSideIcons(1);

					if (isServiceRunning(activity))
						controlService(activity, 2);
				}      
				break;
			} 
			case R.id.bn_lite_R:
			{
				if (!edgeEnabledRight)
				{
					edgeEnabledLeft = false; 
					edgeEnabledRight = true; 

					liteLeftButton.setImageResource(R.drawable.bn_left_0); 
					liteRightButton.setImageResource(R.drawable.bn_right_1); 
					
					prefsEditor.putBoolean("b_edge_L", edgeEnabledLeft);
					prefsEditor.putBoolean("b_edge_R", edgeEnabledRight);
					prefsEditor.apply();
					
					updateSideIcons(0);
					updateSideIcons(1);
					
					if (isServiceRunning(activity))
						controlService(activity, 2);
				}      
				break;
			} 
		}
		
		// Compares the new values with the copy taken at the start; the two loops act only on
		// sides whose values differ.
		boolean[] modeChange = new boolean[2];
		boolean[] edgeChange = new boolean[2];
		for (int side = 0; side < 2; side++)
		{
			modeChange[side] = sideModes[side] != oldSideModes[side];
			edgeChange[side] = edgeModes[side] != oldEdgeModes[side];
		}

		for (int side = 0; side < 2; side++)
		{
			if (modeChange[side]) 
			{
				updateModeButtons(side);
				updateSideIcons(side);

	    		// The edge rows are redrawn only when the mode crosses between the single group
	    		// (0, 1) and the combined group (2, 3). For example, 0 to 1 stays in one group and
	    		// is skipped, while 1 to 2 crosses groups and triggers the redraw.
	    		if (sideModes[side] < 2 && oldSideModes[side] > 1 || sideModes[side] > 1 && oldSideModes[side] < 2)
	    			updateEdgeLayout(side);
	    		
				// Writes and restarts the service only when the stored value differs from the new
				// one, so a click that merely repeats the saved mode does not restart a running
				// service.
				if (prefs.getInt(setPrefKeys[side], 0) != sideModes[side])
				{
	    			prefsEditor.putInt(setPrefKeys[side], sideModes[side]);
					prefsEditor.apply();
					
					if (isServiceRunning(activity))
						controlService(activity, 2);
				}
			}
			
			if (edgeChange[side]) 
			{
				updateEdgeLayout(side);
				updateSideIcons(side);
				
				// Same guard for the edge part: save the new value and restart the running service
				// only when it differs from what is stored.
				if (prefs.getInt(edgePrefKeys[side], 0) != edgeModes[side])
				{
	    			prefsEditor.putInt(edgePrefKeys[side], edgeModes[side]);
					prefsEditor.apply();
					
					if (isServiceRunning(activity))
						controlService(activity, 2);
				}
			}
		}
	}
	
	
	/**
	 * First handles the requests raised through the static flags, each cleared before it acts so
	 * it runs only once. It then re-syncs the system volume UI option and resumes the demo timer
	 * when needed. On API 23 and above it rechecks permissions and starts or stops the service to
	 * match the master switch.
	 */
	@Override
	public final void onResume() 
	{
		super.onResume();
			
		if (openPermissionsOnResume)
		{
			openPermissionsOnResume = false; 
			startActivity(new Intent(this, GetPermissions.class)); 
		}
		
		if (showAboutOnResume)
		{
			showAboutOnResume = false; 

			String aboutText;
			try 
			{
				// Builds the about text from the package's versionName followed by the about
				// string resource; if the package cannot be found, a fixed fallback message is
				// shown.
				final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				aboutText = "Version ";
				aboutText += pInfo.versionName + "\n\n"; 
				aboutText += getResources().getString(R.string.strAboutInfo); 
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
				aboutText = "Cannot load Version!"; 
			}
			
			new AlertDialog.Builder(this)
	        .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString())
	        .setMessage(aboutText)
	        .setNegativeButton("Telegram", new StoreLinkClickListener(this, 0))
	        .setNeutralButton("MORE APPS", new StoreLinkClickListener(this, 1))
	        .setPositiveButton("OK", new NoOpClickListener(0))
	        .show();
		}     
		
		// Read back from preferences on every resume so the checkbox matches the stored value.
		sysVolUiCheck.setChecked(prefs.getBoolean("s_SysVolUI", false));	

		if (showProUpsellOnResume)
		{
			showProUpsellOnResume = false; 
            new AlertDialog.Builder(this)
            .setMessage(R.string.str_hint_PRO_installation)
            .setPositiveButton("CONTINUE TO PLAY STORE", new PlayStoreListener(2, this))
            .show();
		}
		
		// A demo that is active or in its timeout period restarts its timer, and bindViews
		// rebuilds the views from the stored start time.
		if (!isLite && (demoActive || demoTimedOut))
		{
			demoTimer.start();
			bindViews();
		}
			
		// The service is allowed only with overlay permission and, on API 33 and above, with
		// POST_NOTIFICATIONS granted. Below API 33, overlay permission alone is enough. If the
		// required permissions are missing, the switch is turned off and "swMaster" is saved as
		// false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			boolean permissionsGranted = false; 
			
		    if (Settings.canDrawOverlays(this)) 
		    {
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
		        {
		            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) 
		            	permissionsGranted = true;  			            
		        }
		        else // < android 13
		        	permissionsGranted = true;  
		    } 
		    if (!permissionsGranted)
		    {
		    	masterSwitch.setChecked(false);

            	prefsEditor.putBoolean("swMaster", false);
            	prefsEditor.apply();
		    }
		    
			// Without write-settings permission, both sides fall back to volume in memory only
			// (preferences are not touched), and all three view groups are redrawn for both sides.
			canWriteSettings = Settings.System.canWrite(this); 
			
			if (!canWriteSettings)
			{
				sideModes[0] = 0;
				sideModes[1] = 0;
				updateModeButtons(0); 
				updateModeButtons(1); 
				updateSideIcons(0);
				updateSideIcons(1);
				updateEdgeLayout(0);
				updateEdgeLayout(1);
			}
			
			// Matches the service to the switch: switch on with no service running starts it
			// (action 1), switch off with the service running stops it (action 0), and matching
			// states do nothing.
			boolean serviceRunning = isServiceRunning(this);
			if (masterSwitch.isChecked() && !serviceRunning)
			{
				controlService(this, 1);
			}
			else if (!masterSwitch.isChecked() && serviceRunning)
			{
				controlService(this, 0);
			}

		}
	}
	

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			// When the result arrives for request code 2995 and overlay drawing is now allowed,
			// the service is started directly.
			if (requestCode == 2995 && Settings.canDrawOverlays(this))
				startService(new Intent(this, EdgeSliderService.class));
		}
	}


	@Override
	public final void onPause() 
	{
		super.onPause();
	
		try
		{
			// demoTimer is created only when isLite is false; the catch keeps onPause from failing
			// when it is null.
			demoTimer.cancel();
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
	}

	
	// action: 0 stop, 1 start, 2 restart
	public final void controlService(Context context, int action) 
	{
		Intent intent = new Intent(context, EdgeSliderService.class);	
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		boolean iconsActive = false; 
		switch (action) 
		{
			case 0: 
				stopService(intent);
				break;
			case 1: 
				startService(intent);
				iconsActive = true; 
				
				PackageManager pm = activity.getPackageManager();
				boolean app_installed = false;
				// The package to look for depends on isLite; getPackageInfo throws
				// NameNotFoundException when that package is absent, which counts as not
				// installed.
				String otherVersion = isLite ? "com.privetro.edgeslider.lite" : "com.privetro.edgeslider";
		        try {
		            app_installed = (pm.getPackageInfo(otherVersion, 0) != null);
		        } 
		        catch (PackageManager.NameNotFoundException e1) {
		            app_installed = false;
		        }
		        
				String str1, str2; 
				// Fills the edition names in the warning text, chosen by isLite.
				str1 = isLite ? "Pro" : "Lite";
				str2 = isLite ? "Lite" : "Pro";
				
		        if (app_installed)
		        {
		            new AlertDialog.Builder(this).
			            setTitle("WARNING").
			            setMessage("This is EdgeSlider " + str1 + ". " +
			            					"It looks like EdgeSlider " + str2 + " is also installed. " +
			    			            	"Please avoid enabling both at the same time to avoid unpredictable behavior. " +
			    			            	"We recommend uninstalling the Lite version and using only the Pro version.").
			            setPositiveButton("OK", new NoOpClickListener(1)).
			            show();
			    }
				
				break;
			case 2: 
				stopService(intent);  
				startService(intent);
				iconsActive = true; 
				break;
			default:
				return;
		}
		setIconsAlpha(iconsActive); 
	}

	
	/**
	 * Opacity is 1.0 while the service is active and 0.3 otherwise, applied to all four preview
	 * views of both sides.
	 */
	public final void setIconsAlpha(boolean iconsActive) 
	{
		// stops at the first side whose views are missing
       	try
       	{
	        for (int i=0; i<2; i++)
	        {
        		sliderSymbols[i].setAlpha(iconsActive ? 1.0f : 0.3f);
            	
           		iconsHigh[i].setAlpha(iconsActive ? 1.0f : 0.3f);
    			icons[i].setAlpha(iconsActive ? 1.0f : 0.3f);
    			iconsLow[i].setAlpha(iconsActive ? 1.0f : 0.3f);
	        }
       	}
       	catch (Exception e) {e.printStackTrace();}
	}
	
	
	/**
	 * Scans the running services for one whose fully qualified class name equals
	 * EdgeSliderService; it returns false when none matches, including when the list is empty.
	 */
	public static boolean isServiceRunning(Context context) 
	{
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if (EdgeSliderService.class.getName().equals(service.service.getClassName())) 
	            return true;
	    }
	    return false;
	}

}
