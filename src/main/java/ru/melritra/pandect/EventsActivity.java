/*
 * Shows one car's event feed page by page and opens a tapped event on the map. onCreate loads the
 * first page unless a saved list came back. Each finished page is appended to events, which the
 * adapter shares, and onScroll asks for the next older page once the last row is visible. One load
 * runs at a time, tracked by loadTask, and an empty page stops further loading.
 */
package ru.melritra.pandect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The car's event history, newest first. Older pages load when the end of the list shows.
 */
public class EventsActivity extends Activity implements ResponseListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private final String eventsKey = "EVENTS";
	/**
	 * Events asked for per request; a shorter page is still appended, and only an empty one ends
	 * loading.
	 */
	private final int pageSize = 10;

	private String deviceId;
	private ArrayList<Event> events = new ArrayList<>();
	private EventsAdapter adapter;
	private ApiTask loadTask = null;
	/**
	 * Set once a page comes back empty: there is nothing older to load.
	 */
	private boolean allLoaded = false;

	private void loadOlder() {
		// -1 omits the bound; fetchEvents keeps time <= toTime, so the next page starts just below
		// the oldest loaded event.
		int toTime = events.isEmpty() ? -1 : events.get(events.size() - 1).getTime() - 1;
		// The from bound is -1 too, so only the upper bound applies; e.g. an oldest loaded time of
		// 1000 asks for events up to 999.
		loadTask = ApiTask.loadEvents(this, AppPreferences.getInstance().getAuthToken(), deviceId, -1, toTime, pageSize);
		loadTask.execute();
	}

	@Override
	public void onTaskStarted(ApiTask task) {
	}

	@Override
	public void onTaskFinished(ApiTask task) {
		if (task != loadTask) return;
		// Cleared before anything else, so onScroll may start the next page.
		loadTask = null;
		if (task.getResult() == ResultCode.OK) {
			allLoaded = task.getEvents().isEmpty();
			events.addAll(task.getEvents());
			adapter.notifyDataSetChanged();
		} else {
			if (task.getResult() == ResultCode.SESSION_ID_EXPIRED ||
					task.getResult() == ResultCode.INVALID_TOKEN) {
				// An ended session sends the user back to the login form with its fields cleared;
				// the error is toasted either way.
				WholeApp.getInstance().goToAuthorizationClearEdits(this);
			}
			WholeApp.getInstance().showToast(task.getErrorMessage());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list never triggers this, which leaves the first page to onCreate.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& loadTask == null && !allLoaded) {
			loadOlder();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Event event = events.get(position);
		runOnUiThread(new BackgroundColorSetter(this, view, getResources().getColor(R.color.selected_event)));

		Intent mapIntent = new Intent(this, MapStatus.class);
		// The event's x is sent as latitude and y as longitude.
		mapIntent.putExtra("LATITUDE", event.getX());
		mapIntent.putExtra("LONGITUDE", event.getY());
		mapIntent.putExtra("MARKER_TITLE", EventFormatter.typeName(event.getCode()));
		startActivity(mapIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		deviceId = getIntent().getStringExtra("DEVICE_ID");
		if (savedInstanceState != null) {
			// The restored list replaces the field before the adapter is built, so the adapter
			// wraps it.
			events = savedInstanceState.getParcelableArrayList(eventsKey);
		}

		ListView list = new ListView(this);
		adapter = new EventsAdapter(this, events);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);

		if (events.isEmpty()) {
			loadOlder();
		}
		list.setOnScrollListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(eventsKey, events);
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
		// The PIN check runs before the pause record is cleared below.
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
