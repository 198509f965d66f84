/*
 * A dialog preference that asks the user to confirm signing out of Google Play Games. On a
 * positive answer it clears the opponent profile through the current main activity when one
 * exists, and otherwise signs out directly through GoogleGameManager. It then disables the
 * category set earlier through setCategory and shows the sign-out label. It keeps no value of its
 * own: onSetInitialValue does nothing and onSaveInstanceState returns null.
 */
package it.dt.scopa.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import unnamed.GoogleGameManager;

public class StateSignGoogleDialogPreference extends DialogPreference {
	//Categoria con preferenze relative a google play games
	public PreferenceCategory category = null;
	
	public StateSignGoogleDialogPreference(Context context)
	{
		this(context, null);
	}
	
	/**
	 * Sets the dialog layout, "Si"/"No" button texts and no icon; an exception here is only
	 * printed.
	 */
	public StateSignGoogleDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		try
		{
		setDialogLayoutResource(R.layout.preference_sign_google_dialog);
		
		setPositiveButtonText("Si");
		setNegativeButtonText("No");
		setDialogIcon(null);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setCategory(PreferenceCategory category)
	{
		this.category = category;
	}
	
	@Override
    public void onBindDialogView(View view)
	{
        super.onBindDialogView(view);
    }

	@Override
    public void onDialogClosed(boolean positiveResult)
	{
        super.onDialogClosed(positiveResult);
        
        // A negative answer or dismissal does nothing beyond the base handling.
        if(positiveResult)
        {
        	try
        	{
        	MainActivity mainActivity = CustomApplication.getCurrentMainActivity();

        	if(mainActivity != null)
        	{
        		mainActivity.clearOpponentProfile();
        	}
        	else
        		GoogleGameManager.getInstance().signOut();
        	
        	// Disabilita anche il menù delle impostazioni attivi soltanto in caso di 
        	// connessione attiva agli account google
        	if(category != null)
        	{
				category.setEnabled(false);
				category.setSelectable(false);
        	}
            	
			setSummary(getContext().getResources().getString(R.string.label_sign_out));
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }
    
    @Override
    public void onSetInitialValue(boolean restore, Object defaultValue)
	{
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index)
	{
        // Reports false as the default whatever the XML declares.
        return false;
    }
       
    @Override
	public Parcelable onSaveInstanceState()
	{
        super.onSaveInstanceState();
		return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
	{
        super.onRestoreInstanceState(state);
    }
}
