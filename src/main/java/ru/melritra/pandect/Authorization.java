/*
 * Signs a user in and opens one of their cars. The activity listens to its own logon tasks. The
 * button is off while a task runs, and a success stores the token and replaces devices, a map from
 * car name to device id. A lone car opens at once in single-device mode, while several fill a
 * sorted list where a tap opens that car. A saved token with the auto flag logs on from onCreate,
 * and CLEAR_EDITS in a new intent wipes the form.
 */
package ru.melritra.pandect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The login screen and, for an account with several cars, the list to pick one from.
 */
public class Authorization extends Activity implements ResponseListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private EditText loginEdit;
	private EditText passwordEdit;
	private Button loginButton;
	/**
	 * Car name to device id, as the logon task returned it; openCar looks ids up by name, so every
	 * list entry must be a key here.
	 */
	private HashMap devices = new HashMap();
	/**
	 * Final and only changed in place, since carAdapter was built on this exact list.
	 */
	private final ArrayList<String> carNames = new ArrayList<>();
	private ArrayAdapter<String> carAdapter;

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnLogin:
			ApiTask.fullLogon(this, loginEdit.getText().toString(), passwordEdit.getText().toString()).execute();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position matches carNames order, which is the sorted key order.
		openCar(carNames.get(position), false);
	}

	private void openCar(String name, boolean oneDevice) {
		WholeApp.getInstance().openMainActivity(this, name, (String) devices.get(name), oneDevice);
	}

	@Override
	public void onTaskStarted(ApiTask task) {
		// A disabled button keeps a second logon from starting while one runs.
		loginButton.setEnabled(false);
	}

	/**
	 * One car opens at once; several fill the list.
	 */
	@Override
	public void onTaskFinished(ApiTask task) {
		// Re-enabled before the result check, so the user can retry after a failure.
		loginButton.setEnabled(true);
		if (task.getResult() == ResultCode.OK) {
			AppPreferences.getInstance().setAuthToken(task.getAccessToken()).savePreferences();
			devices = task.getDevices();
			// Cleared on every success, so a single-car login leaves no list from an earlier
			// account on screen.
			carNames.clear();
			if (devices.size() == 1) {
				openCar((String) devices.keySet().iterator().next(), true);
			} else {
				carNames.addAll(devices.keySet());
				Collections.sort(carNames);
			}
			carAdapter.notifyDataSetChanged();
		} else {
			WholeApp.getInstance().showToast(task.getErrorMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorization);

		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		loginEdit = (EditText)findViewById(R.id.edLogin);
		passwordEdit = (EditText)findViewById(R.id.edPassword);
		loginButton = (Button)findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(this);

		carAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, carNames);
		ListView carList = (ListView)findViewById(R.id.lstCars);
		carList.setAdapter(carAdapter);
		carList.setOnItemClickListener(this);

		// Coming back from another screen (FINISH_ALL, CLEAR_EDITS) never logs straight back in.
		AppPreferences p = AppPreferences.getInstance();
		Intent intent = getIntent();
		if (p.isAutoFlag() && !p.getAuthToken().isEmpty()
				&& !intent.hasExtra("FINISH_ALL") && !intent.hasExtra("CLEAR_EDITS")) {
			ApiTask.autoLogon(this, p.getAuthToken()).execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept so that later getIntent calls see these extras.
		setIntent(intent);
		if (intent.getBooleanExtra("CLEAR_EDITS", false)) {
			loginEdit.setText("");
			passwordEdit.setText("");
			carNames.clear();
			carAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		WholeApp.getInstance().applyScreenFlag(this);
		// Every screen above this one has closed, so none of them is resumed from its pause.
		WholeApp.getInstance().clearLastActivityName();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		WholeApp.getInstance().cancelToast();
	}
}
