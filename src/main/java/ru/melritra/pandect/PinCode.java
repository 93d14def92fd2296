/*
 * Holds a screen until the stored PIN is typed, then finishes with RESULT_OK; back goes to
 * authorization and the logout image clears the saved token. Clearing WholeApp's last activity
 * name on pause and resume means this screen never records itself, so the screen beneath does not
 * ask again on return.
 */
package ru.melritra.pandect;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class PinCode extends Activity implements View.OnClickListener, View.OnKeyListener {

	/**
	 * Read once in onCreate, so later changes to the stored PIN are not seen here.
	 */
	private String pinCode;


	@Override
	public void onBackPressed() {
		WholeApp.getInstance().goToAuthorization(this);
	}

	@Override
	public void onClick(View v) {
			switch(v.getId()){
				case R.id.imgLogout:
					ApiTask.logout(null, AppPreferences.getInstance().getAuthToken()).execute();
					AppPreferences.getInstance().setAuthToken("").savePreferences();

					WholeApp.getInstance().goToAuthorizationClearEdits(this);
					break;
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pincode);

		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		pinCode = AppPreferences.getInstance().getPinCode();

		EditText edPinCode = (EditText)findViewById(R.id.edPinCode);
		edPinCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		edPinCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edPinCode.setOnKeyListener(this);

		((ImageView)findViewById(R.id.imgLogout)).setOnClickListener(this);

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch(v.getId()){
			case R.id.edPinCode:
				// The listener runs before the field applies the key, so on a key down the text
				// still lacks that digit; the match on the last digit comes with its key up.
				if(((EditText)v).getText().toString().equals(pinCode)){
					setResult(RESULT_OK);
					this.finish();
				}
				break;

		}
		// Returning false lets the field go on handling the key, so the digits are still typed.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		WholeApp.getInstance().clearLastActivityName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WholeApp.getInstance().clearLastActivityName();
	}
}
