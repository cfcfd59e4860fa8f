package com.lanronex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanronex.entrys.ChatHistory;

/**
 * Shows a friend request built from a ChatHistory and forwards all three button clicks to
 * listener.
 */
public class AddFriendDialog extends DialogFragment implements
		DialogInterface.OnClickListener {
	public DialogInterface.OnClickListener listener;

	public void setListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

	private ChatHistory history;

	/**
	 * history must be non-null before onCreateDialog runs, because the title and message are read
	 * from it.
	 */
	public AddFriendDialog(ChatHistory history) {
		super();
		this.history = history;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog aler = new AlertDialog.Builder(getActivity())
				.setTitle(history.getRname() + "请求加你为好友")
				.setMessage(history.getLastContent())
				.setPositiveButton("同意", this).setNegativeButton("拒绝", this)
				.setNeutralButton("取消", this).create();
		return aler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// setListener must have been called before any click, or this call throws. which
		// identifies the positive, negative or neutral button.
		listener.onClick(dialog, which);
	}
}
