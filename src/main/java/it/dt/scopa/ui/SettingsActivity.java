/*
 * Builds the settings screen from one of two preference XML resources, chosen by Android version.
 * It copies the stored values into static fields that other code reads, and keeps each
 * preference's summary text in step with storage. initSettings loads every static value from
 * SharedPreferences and needs no activity instance. onCreate looks up the preference objects into
 * static fields, which onResume and onSharedPreferenceChanged then use, so those two rely on
 * onCreate having run first. onResume registers the activity as a change listener and onPause
 * unregisters it, so live updates happen only while the screen is in front.
 */
package it.dt.scopa.ui;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import unnamed.ActivityBootstrap;
import unnamed.CardImageLoader;
import unnamed.ConfirmDialog;
import unnamed.DebugLog;
import unnamed.GameStateManager;
import unnamed.GoogleGameManager;
import unnamed.TableUtils;

@SuppressWarnings({"deprecation"})
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	// Assigned in onCreate and read by onResume and the change listener; being static, they keep
	// pointing at the preferences of the most recently created screen.
	public static ListPreference cardTypePreference;
	public static SeekBarDialogPreference speedGamePreference;
	public static StateSignGoogleDialogPreference signGooglePreference;
	// Set only on Android 13 (TIRAMISU) and above when the screen has a "PushNotificationManager"
	// entry; otherwise null, and every later use checks for that.
	public static PushNotificationDialogPreference pushNotificationPreference;
	
	public static CheckBoxPreference vibrationPreference;
	public static CheckBoxPreference musicPreference;
	public static CheckBoxPreference soundPreference;
	public static CheckBoxPreference notificationPreference;
	
	//Istanza utilizzata per modificare lo stato della preferenza relativa a google play services
	public static PreferenceCategory googlePlayGamesCategory;
	
	//Opzioni impostabili relative al tipo di credito
	public static String typeScoreName;
	// Parsed from the stored "TypeScore" string, falling back to the type_score_low resource
	// string; if the text is not an integer in byte range, parseByte throws and the catch in
	// initSettings skips every read after it.
	public static byte typeScoreValue;
	
	// Each Flag field is reset to false by initSettings next to its stored rule value; nothing in
	// this class sets any of them to true.
	public static boolean napolaFlag;
	public static boolean napola;
	
	public static boolean tenBeautifulFlag;
	public static boolean tenBeautiful;
	
	public static boolean aceTakesAllFlag;
	public static boolean aceTakesAll;
	
	public static boolean ridFlag;
	public static boolean rid;
	
	//Tipo di carte (default napoletane)
	public static String defaultCardType;
	// Current deck name; loaded by initSettings, updated by the TypeCard change handler and then
	// passed to the main board for redrawing.
	public static String cardType;
	
	//Valori di default velocità di gioco e relativo valore iniziale del seekbar
	public static int defaultSpeed = 50;
	// The initial 50 only holds until initSettings replaces defaultSpeed with the bootstrap value
	// and reads "SpeedGame" from storage.
	public static int speedGame = 50;
	
	//Dialog
	public ConfirmDialog confirmDialog;
	
	//Progress dialog
	public ProgressDialog progressDialog;
	
	//Stato accesso a Google Play Games
	public static boolean signedInGoogle;
	
	//Se attivo, il tasto indietro mostra il dialog di conferma
	public boolean dialogPending = false;
	
	// Static accessors used by the anonymous AsyncTask, so that onPreExecute and onPostExecute
	// work on the same dialog stored on the activity.
	public static ProgressDialog getProgressDialog(SettingsActivity activity)
	{
	    return activity.progressDialog;
	}	
    
	// Stores the dialog on the given activity and returns it.
	public static ProgressDialog setProgressDialog(SettingsActivity activity, ProgressDialog customDialog)
	{
	    activity.progressDialog = customDialog;
	    return customDialog;
	}
	
	// In each pair, the Default field is the fallback passed to getBoolean and the plain field
	// mirrors the stored value; the defaults stay false until initSettings sets them all to true.
	public static boolean vibrationDefault;
	public static boolean vibration;
	
	public static boolean musicDefault;
	public static boolean music;
	
	public static boolean soundDefault;
	public static boolean sound;
	
	public static boolean notificationDefault;
	public static boolean notification;
		
	// Reads every stored setting into the static fields, taking resource defaults from the
	// application context. One try block covers all the reads, so an exception at any step leaves
	// the fields after it holding their previous values, and it is only logged.
	public static void initSettings(SharedPreferences sharedPreferences)
	{
		try
		{
			Context context = CustomApplication.getAppContext();
			
			Resources resources = context.getResources();
			
			//Credito
			typeScoreName = resources.getString(R.string.type_score_low);
			typeScoreValue = Byte.parseByte(sharedPreferences.getString("TypeScore", typeScoreName)); //default low			 
				
			napolaFlag = false;
			napola = sharedPreferences.getBoolean("Napola", false);
			
			tenBeautifulFlag = false;
			tenBeautiful = sharedPreferences.getBoolean("TenBeautiful", false);
			
			aceTakesAllFlag = false;
			aceTakesAll = sharedPreferences.getBoolean("AceTakesAll", false);
			
			ridFlag = false;
			rid = sharedPreferences.getBoolean("Rid", false);
			
			//Carte
			defaultCardType = resources.getString(R.string.type_card_napoletane);
			cardType = sharedPreferences.getString("TypeCard", defaultCardType); //default 'napoletane'
						
			// Overwrites the field initializer with the bootstrap's value before it is used as the
			// fallback for "SpeedGame".
			defaultSpeed = ActivityBootstrap.getInstance().getDefaultSpeed();
			speedGame = sharedPreferences.getInt("SpeedGame", defaultSpeed);
			
			//Google play games
			signedInGoogle = GoogleGameManager.getInstance().isSignedIn();
			
            vibrationDefault = true;
            vibration = sharedPreferences.getBoolean("Vibration", vibrationDefault);
            
            //Audio
            musicDefault = true;
            music = sharedPreferences.getBoolean("Music", musicDefault);
            
            soundDefault = true;
            sound = sharedPreferences.getBoolean("Sound", soundDefault);
            
            notificationDefault = true;
            notification = sharedPreferences.getBoolean("Notification", notificationDefault);
            
            // After all values are loaded, the main activity, if one is current, is told through
            // notificationsEnabled; with none, nothing is called.
            MainActivity mainActivity = CustomApplication.getCurrentMainActivity();
            
            if(mainActivity != null)
            	mainActivity.notificationsEnabled();
		}
		catch(Exception e)
		{
			Log.e("Scopa", "Exception SettingsActivity initSettings");
			e.printStackTrace();
		}
	}
	
	// Returns the app's own Notification setting as last loaded or changed, not the system
	// permission; hasNotificationEnabled checks the latter.
	public static boolean isNotificationEnabled()
	{
		return notification;
	}
	
	// Asks the system NotificationManager whether the app may post notifications; below Android 7
	// (N) no check is made and the result is true, while a missing manager counts as disabled.
	public final boolean hasNotificationEnabled()
	{
		boolean hasNotificationEnabled = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Senza gestore o con notifiche disattivate risultano disabilitate
			if (notificationManager == null || !notificationManager.areNotificationsEnabled())
			    hasNotificationEnabled = false;
		}
		
		return hasNotificationEnabled;
	}
	
	// When dialogPending is set, the first back press clears the flag and shows the confirm dialog
	// instead of leaving, and the next press goes back normally.
	@Override
	public void onBackPressed()
	{
	try
	{
		if(dialogPending)
		{
			dialogPending = false;
			
			if(!confirmDialog.isShowing())
	    		confirmDialog.show();
		}
		else
			super.onBackPressed();
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}		
	}
	
	// Picks the push-notification layout on Android 13+ and the plain one otherwise, then resolves
	// each preference by key into the static fields. It links the sign-out preference to the
	// Google Play Games category, keeps the screen on and creates the confirm dialog. A failure
	// partway leaves the later fields unset and is only printed.
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        
    	try {
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		        addPreferencesFromResource(R.xml.settings_with_push_notification);
		    else
		    	addPreferencesFromResource(R.xml.settings);
		    
            //Istanziazione oggenti delle singoli preferenze
            cardTypePreference = (ListPreference) getPreferenceScreen().findPreference("TypeCard");
            speedGamePreference = (SeekBarDialogPreference) getPreferenceScreen().findPreference("SpeedGame");
            signGooglePreference = (StateSignGoogleDialogPreference) getPreferenceScreen().findPreference("StateSignGoogle");
            
            vibrationPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("Vibration");
            musicPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("Music");
            soundPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("Sound");
	        notificationPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("Notification");
            
            //Istanziazione oggenti delle categorie di preferenze
            googlePlayGamesCategory = (PreferenceCategory)getPreferenceScreen().findPreference("GooglePlayGamesPreferenceCategory");
            
            //Impostazione categorie di preferenze sulle preferenze specifiche
            signGooglePreference.setCategory(googlePlayGamesCategory);
	                
	        // Istanza del dialog preference per la selezione del permesso alle notifiche
            DebugLog.log("SettingsActivity onCreate Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
            
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13 e superiori
	        {
	        	pushNotificationPreference = (PushNotificationDialogPreference) getPreferenceScreen().findPreference("PushNotificationManager");
	        	
	        	DebugLog.log("SettingsActivity onCreate pushNotificationDialogPreference != null: "+(pushNotificationPreference != null));
	        	
	        	if(pushNotificationPreference != null)
	        		pushNotificationPreference.setActivity(this);
	        }
	        else
	        	pushNotificationPreference = null;
            
            //Mantiene lo schermo acceso
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            //Istanza dialog di conferma
            confirmDialog = new ConfirmDialog(this);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

	
	// With the listener removed, changes made while paused do not touch this screen's widgets;
	// onResume re-reads storage to catch up.
	@Override
	public void onPause()
	{
		super.onPause();

		//Disattivazione gestore modifica preferenze
		try
		{
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// Rebuilds every summary from storage, because changes made while the listener was off were
	// not seen. The listener is registered at the end, after the summaries are in sync.
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{		
		DebugLog.log("SettingsActivity onResume hasNotificationEnabled: "+hasNotificationEnabled());
		DebugLog.log("SettingsActivity onResume pushNotificationDialogPreference != null: "+(pushNotificationPreference != null));
		
		cardTypePreference.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("TypeCard", defaultCardType));
		
		speedGamePreference.setSummary(TableUtils.getSpeedSummary(PreferenceManager.getDefaultSharedPreferences(this).getInt("SpeedGame", defaultSpeed)));
		
		DebugLog.log("SettingsActivity onResume PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG: "+PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pushNotificationManagerDialogVisualizzatoSettingFlag", false));
		
		// Normally the stored flag is false and the Google category's enabled state and the
		// sign-in summary are refreshed from the live sign-in state. When it is true, it is
		// cleared and that refresh is skipped for this resume only.
		if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pushNotificationManagerDialogVisualizzatoSettingFlag", false))
		{
			boolean isSignInGoogleGamManager = GoogleGameManager.getInstance().isSignedIn();
			
            googlePlayGamesCategory.setEnabled(isSignInGoogleGamManager);
			googlePlayGamesCategory.setSelectable(isSignInGoogleGamManager);
			
			DebugLog.log("SettingsActivity onResume isSignInGoogleGamManager: "+isSignInGoogleGamManager);
            
            //Modifica sommarjo preferenza relativa al SignOut su google
			signGooglePreference.setSummary(getResources().getString(isSignInGoogleGamManager ? R.string.label_sign_in : R.string.label_sign_out));
		}
		else
		{
			// commit writes synchronously, so the log line below and the next onResume already
			// read false.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pushNotificationManagerDialogVisualizzatoSettingFlag", false).commit();
			
			DebugLog.log("SettingsActivity onResume post PUSH_NOTIFICATION_MANAGER_DIALOG_VISUALIZZATO_SETTING_FLAG: "+PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pushNotificationManagerDialogVisualizzatoSettingFlag", false));
		}

		// This summary reflects the system permission rather than a stored value, so it is
		// recomputed on every resume.
		if(pushNotificationPreference != null)
			pushNotificationPreference.setSummary(hasNotificationEnabled() ? R.string.label_enabled_male : R.string.label_disabled_male);
		
		// Vibration uses the female-form labels; music, sound and notification here use the
		// male-form ones.
		vibrationPreference.setSummary(getResources().getString(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Vibration", vibrationDefault) ? R.string.label_enabled_female : R.string.label_disabled_female));
		
		musicPreference.setSummary(getResources().getString(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Music", musicDefault) ? R.string.label_enabled_male : R.string.label_disabled_male));
		soundPreference.setSummary(getResources().getString(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Sound", soundDefault) ? R.string.label_enabled_male : R.string.label_disabled_male));
		notificationPreference.setSummary(getResources().getString(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Notification", notificationDefault) ? R.string.label_enabled_male : R.string.label_disabled_male));
		
        // Attivazione gestore modifica preferenze
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//Modifiche alle preferenze in corso
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String sPreferenceKey)
	{
	try
	{
	GameStateManager.getInstance().getStateStore().markChanged();

	if(sPreferenceKey.equalsIgnoreCase("TypeCard"))
	{
		//Aggiornamento sommario e tipo di carte
		cardType = preferences.getString(sPreferenceKey, defaultCardType);
		cardTypePreference.setSummary(cardType);	

		// reloadCards runs on a background thread. onPreExecute shows a non-cancelable,
		// indeterminate progress dialog on the UI thread, and onPostExecute redraws the main board
		// with the new cardType and then dismisses the dialog.
		new AsyncTask<Void, Void, Void>() {
				@Override
			    public Void doInBackground(Void... params)
			    {
			    	CardImageLoader.reloadCards();

			        return null;
			    }
		
				@Override
			    public void onPreExecute()
			    {
			      	try
			      	{
			      	setProgressDialog(SettingsActivity.this, new ProgressDialog(SettingsActivity.this));
			      	getProgressDialog(SettingsActivity.this).setTitle("Cambio mazzo di carte");
			      	getProgressDialog(SettingsActivity.this).setMessage("Attendere prego...");
			      	getProgressDialog(SettingsActivity.this).setCancelable(false);
			      	getProgressDialog(SettingsActivity.this).setIndeterminate(true);
			      	getProgressDialog(SettingsActivity.this).show();	
			      	}
			      	catch(Exception e)
			      	{
			      		e.printStackTrace();
			      	}
			    }
		
				@Override
			    public void onPostExecute(Void v)
			    {
			      	try
			      	{
					//Interrogazione dell'applicazione per ottenere l'accesso allo stato globale della stessa
					CustomApplication customApplication = (CustomApplication)getApplication();
					
					// The board update is skipped when no main activity is current; the dialog is
					// still dismissed below.
					if(customApplication != null)
					{
						MainActivity currentMainActivity = CustomApplication.getCurrentMainActivity();
						
						if(currentMainActivity != null)
							currentMainActivity.updateBoardState(cardType);
					}
					
					if(getProgressDialog(SettingsActivity.this) != null)
						//Chiusura del progress dialog
						getProgressDialog(SettingsActivity.this).dismiss();
			      	}
			      	catch(Exception e)
			      	{
			      		e.printStackTrace();
			      	}
			    }
			}.execute((Void[]) null);
	}
	else if(sPreferenceKey.equalsIgnoreCase("SpeedGame"))
	{
		//Modifica impostazione velocità base
		speedGame = speedGamePreference.getProgress();
		
		//Modifica sommarjo preferenza relativa alla velocità di gioco
		speedGamePreference.setSummary(TableUtils.getSpeedSummary(speedGamePreference.getProgress()));
	}
	else if(sPreferenceKey.equalsIgnoreCase("StateSignGoogle"))
	{
		// Sign-in state comes from GoogleGameManager rather than from the stored value under this
		// key.
		signedInGoogle = GoogleGameManager.getInstance().isSignedIn();
		
		//Modifica sommarjo preferenza relativa al SignOut su google
		signGooglePreference.setSummary(getResources().getString(signedInGoogle ? R.string.label_sign_in : R.string.label_sign_out));
	}
	else if(sPreferenceKey.equalsIgnoreCase("Vibration"))
	{
		vibration = preferences.getBoolean(sPreferenceKey, vibrationDefault);
        
        // This uses the resource-id overload of setSummary, while onResume passes resolved
        // strings.
        vibrationPreference.setSummary(vibration ? R.string.label_enabled_female : R.string.label_disabled_female);
	}
	else if(sPreferenceKey.equalsIgnoreCase("Music"))
	{   
		music = preferences.getBoolean(sPreferenceKey, musicDefault);
        
		musicPreference.setSummary(music ? R.string.label_enabled_male : R.string.label_disabled_male);
	}
	else if(sPreferenceKey.equalsIgnoreCase("Sound"))
	{
		sound = preferences.getBoolean(sPreferenceKey, soundDefault);
        
		soundPreference.setSummary(sound ? R.string.label_enabled_male : R.string.label_disabled_male);
	}
	else if(sPreferenceKey.equalsIgnoreCase("Notification"))
	{
		notification = preferences.getBoolean(sPreferenceKey, notificationDefault);
        
        notificationPreference.setSummary(notification ? R.string.label_enabled_female : R.string.label_disabled_female);
        
        // Turning notifications on calls updateUserOnline and turning them off calls
        // removeUserOnline, both tagged with "SettingsActivity".
        if(notification)
        	GoogleGameManager.getInstance().updateUserOnline("SettingsActivity");
        else
        	GoogleGameManager.getInstance().removeUserOnline("SettingsActivity");
	}
	else if(sPreferenceKey.equalsIgnoreCase("PushNotificationManager"))
	{
		// Present only on Android 13+; the summary again comes from the system permission check.
		if(pushNotificationPreference != null)
		{
			//Modifica sommario preferenza di gestione della push notification
			pushNotificationPreference.setSummary(hasNotificationEnabled() ? R.string.label_enabled_male : R.string.label_disabled_male);
		}
	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Adds nothing beyond the base onStart.
	@Override
	public void onStart()
	{
		super.onStart();
	}
}
