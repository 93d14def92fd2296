/*
 * Edits the PIN, auto logon and keep-screen-on settings: onCreate fills the controls from
 * AppPreferences, the PIN switch enables or disables the PIN label and field, and the save button
 * writes all four values back and applies the screen flag at once. Its resume and pause hooks take
 * part in the same PIN timing as the other screens.
 */
package ru.melritra.pandect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class SettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		private CompoundButton pinSwitch;
        private TextView pinLabel;
        private EditText pinEdit;
        private CompoundButton autoLogonSwitch;
        private CompoundButton lockScreenSwitch;



		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {

			switch(view.getId()){
			case R.id.swPinFlag:
				pinLabel.setEnabled(isChecked);
				pinEdit.setEnabled(isChecked);
				break;
			}

		}

		@Override
		public void onClick(View view) {

			switch(view.getId()){
			case R.id.btnSave:

				// An empty code turns the switch off, which through onCheckedChanged also greys
				// out the PIN field, so the PIN flag is not saved as on without a code.
				if(pinEdit.getText().toString().isEmpty()){
					pinSwitch.setChecked(false);
				}

				AppPreferences.getInstance()
                        .setPinFlag(pinSwitch.isChecked())
                        .setPinCode(pinEdit.getText().toString())
                        .setAutoFlag(autoLogonSwitch.isChecked())
                        .setScreenFlag(lockScreenSwitch.isChecked())
                        .savePreferences();

				// Applied here so the new keep-screen-on choice takes effect without leaving the
				// screen.
				WholeApp.getInstance().applyScreenFlag(this);
				WholeApp.getInstance().showToastResource(R.string.SaveComplete);

				break;
			}

		}

        @Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.fragment_settings);

			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			pinSwitch = (CompoundButton)findViewById(R.id.swPinFlag);
			pinLabel = (TextView)findViewById(R.id.lbPinCode);
			pinEdit = (EditText)findViewById(R.id.edPinCode);
			pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

			autoLogonSwitch = (CompoundButton)findViewById(R.id.swAutoLogon);
			lockScreenSwitch = (CompoundButton)findViewById(R.id.swLockScreen);

			AppPreferences p = AppPreferences.getInstance();

			// Values are set before the listener is attached, so the enabled state is copied by
			// hand here instead of through onCheckedChanged.
			pinSwitch.setChecked(p.isPinFlag());
			pinLabel.setEnabled(p.isPinFlag());
			pinEdit.setEnabled(p.isPinFlag());
			pinEdit.setText(p.getPinCode());
			autoLogonSwitch.setChecked(p.isAutoFlag());
			lockScreenSwitch.setChecked(p.isScreenFlag());

			pinSwitch.setOnCheckedChangeListener(this);

			findViewById(R.id.btnSave).setOnClickListener(this);

		}

		@Override
		protected void onPause() {
			super.onPause();
			WholeApp.getInstance().recordActivityPause(this);
		}

		@Override
	    protected void onResume() {
	    	super.onResume();
    		WholeApp.getInstance().applyScreenFlag(this);
    		if(WholeApp.getInstance().shouldRequirePin(this)){
    			startActivityForResult(new Intent(this, PinCode.class), 1);
    		}
    		WholeApp.getInstance().clearLastActivityName();
	    }
		
		@Override
		public void onUserInteraction() {
			super.onUserInteraction();
			WholeApp.getInstance().cancelToast();
		}
	
}
