/*
 * Names the app's internal broadcast actions and their extra keys. Most intents are built by
 * static factories and pinned to this package through getIntent. An Active instance registers for
 * eight of the actions and turns each one it receives into a call on its ActiveChaged callback,
 * reading any extras. ACTION_WIDGET_UPDATE is left out of the filter and is handled by
 * ServerWidget. getScannerIntent and getServiceIntent address Scanner and Engine directly, not by
 * broadcast.
 */
package org.ixsavo.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * The application's own broadcasts between the services and the screens. A screen registers
 * while it is in front and each broadcast reaches the matching ActiveChaged method.
 */
final class Active extends BroadcastReceiver {

	/**
	 * These strings tie senders to onReceive: each action registered here needs a matching branch
	 * there, or it is dropped without effect.
	 */
	private static final String ACTION_ACTIVE_CHANGE = "org.ixsavo.camera.ACTION_ACTIVE_CHANGE";
	private static final String ACTION_CLIENT_CONNECTED = "org.ixsavo.camera.ACTION_CLIENT_CONNECTED";
	private static final String ACTION_CLIENT_DISCONNECTED = "org.ixsavo.camera.ACTION_CLIENT_DISCONNECTED";
	private static final String ACTION_SERVER_FOUND = "org.ixsavo.camera.ACTION_SERVER_FOUND";
	private static final String ACTION_REMOTE_FINISH = "org.ixsavo.camera.ACTION_REMOTE_FINISH";
	private static final String ACTION_SHOW_DIALOG = "org.ixsavo.camera.ACTION_SHOW_DIALOG";
	private static final String ACTION_UPDATE_DIALOG = "org.ixsavo.camera.ACTION_UPDATE_DIALOG";
	private static final String ACTION_HIDE_DIALOG = "org.ixsavo.camera.ACTION_HIDE_DIALOG";
	/**
	 * This action is package-visible because ServerWidget compares against it. It is not added to
	 * the filter below, so ServerWidget receives it, not Active.
	 */
	static final String ACTION_WIDGET_UPDATE = "org.ixsavo.camera.ACTION_WIDGET_UPDATE";

	/**
	 * Keys shared by the senders below and onReceive; a change must be made on both sides.
	 */
	private static final String EXTRA_ADRESS = "adress";
	private static final String EXTRA_TEXT = "text";
	private static final String EXTRA_POSITION = "position";
	private static final String EXTRA_SIZE = "size";

	/**
	 * One method per registered action; onServerFound and onShowDialog may receive null when the
	 * extra is missing.
	 */
	interface ActiveChaged {
		void onActiveChange();

		void onClientConnected();

		void onClientDisconnected();

		void onServerFound(String adress);

		void onRemoteFinish();

		void onShowDialog(String text);

		void onUpdateDialog(int position, int size);

		void onHideDialog();
	}

	private final ActiveChaged mCallback;

	Active(ActiveChaged callback) {
		mCallback = callback;
	}

	void registerReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ACTIVE_CHANGE);
		filter.addAction(ACTION_CLIENT_CONNECTED);
		filter.addAction(ACTION_CLIENT_DISCONNECTED);
		filter.addAction(ACTION_SERVER_FOUND);
		filter.addAction(ACTION_REMOTE_FINISH);
		filter.addAction(ACTION_SHOW_DIALOG);
		filter.addAction(ACTION_UPDATE_DIALOG);
		filter.addAction(ACTION_HIDE_DIALOG);
		// Only this app's own broadcasts, as for Remote's shutter and video actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before Android 13 the receiver is guarded by a permission, so a sender must hold it
			// for its broadcast to be delivered.
			context.registerReceiver(this, filter, context.getPackageName() + ".permission.REMOTE_ACTIONS", null);
		}
	}

	void removeReceiver(Context context) {
		// Android throws IllegalArgumentException if this receiver is not currently registered, so
		// calls must pair with registerReceiver.
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions not matched below are ignored. Missing int extras read as 0, so onUpdateDialog
		// then gets 0 and 0.
		String action = intent.getAction();
		if (ACTION_ACTIVE_CHANGE.equals(action)) {
			mCallback.onActiveChange();
		} else if (ACTION_CLIENT_CONNECTED.equals(action)) {
			mCallback.onClientConnected();
		} else if (ACTION_CLIENT_DISCONNECTED.equals(action)) {
			mCallback.onClientDisconnected();
		} else if (ACTION_SERVER_FOUND.equals(action)) {
			mCallback.onServerFound(intent.getStringExtra(EXTRA_ADRESS));
		} else if (ACTION_REMOTE_FINISH.equals(action)) {
			mCallback.onRemoteFinish();
		} else if (ACTION_SHOW_DIALOG.equals(action)) {
			mCallback.onShowDialog(intent.getStringExtra(EXTRA_TEXT));
		} else if (ACTION_UPDATE_DIALOG.equals(action)) {
			mCallback.onUpdateDialog(intent.getIntExtra(EXTRA_POSITION, 0), intent.getIntExtra(EXTRA_SIZE, 0));
		} else if (ACTION_HIDE_DIALOG.equals(action)) {
			mCallback.onHideDialog();
		}
	}

	private static Intent getIntent(Context context, String action) {
		// setPackage limits delivery to receivers in this app.
		return new Intent(action).setPackage(context.getPackageName());
	}

	static Intent getActicityIntent(Context context) {
		return getIntent(context, ACTION_ACTIVE_CHANGE);
	}

	static Intent getWidgetBroadcastIntent(Context context) {
		return getIntent(context, ACTION_WIDGET_UPDATE);
	}

	static Intent getClientConnected(Context context) {
		return getIntent(context, ACTION_CLIENT_CONNECTED);
	}

	static Intent getClientDisconnected(Context context) {
		return getIntent(context, ACTION_CLIENT_DISCONNECTED);
	}

	static Intent getRemoteFinish(Context context) {
		return getIntent(context, ACTION_REMOTE_FINISH);
	}

	static Intent getServerFound(String adress) {
		return new Intent(ACTION_SERVER_FOUND).putExtra(EXTRA_ADRESS, adress);
	}

	static Intent getScannerIntent(Context context) {
		return new Intent(context, Scanner.class);
	}

	/**
	 * The request that Main's switch sends: the first starts the servers, the second stops them.
	 */
	static Intent getServiceIntent(Context context, Bundle extras) {
		return new Intent(context, Engine.class).setAction("org.ixsavo.camera.ACTION_ACTIVITY_CHANGE").putExtras(extras);
	}

	static void showDialog(Context context, String text) {
		// Any registered screen shows the text; with none registered, the broadcast has no effect.
		context.sendBroadcast(getIntent(context, ACTION_SHOW_DIALOG).putExtra(EXTRA_TEXT, text));
	}

	static void updateDialog(Context context, int position, int size) {
		// Position and size go into separate extras, which onReceive reads back with default 0.
		context.sendBroadcast(getIntent(context, ACTION_UPDATE_DIALOG).putExtra(EXTRA_POSITION, position).putExtra(EXTRA_SIZE, size));
	}

	static void hideDialog(Context context) {
		context.sendBroadcast(getIntent(context, ACTION_HIDE_DIALOG));
	}
}
