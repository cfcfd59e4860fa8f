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
	 * For the framework, which recreates the dialog after a rotation or a restore; the title and
	 * message then come from the arguments.
	 */
	public AddFriendDialog() {
	}

	/**
	 * history must be non-null, because the title and message are read from it.
	 */
	public AddFriendDialog(ChatHistory history) {
		super();
		this.history = history;
		Bundle args = new Bundle();
		args.putString("rname", history.getRname());
		args.putString("lastContent", history.getLastContent());
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog aler = new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("rname") + "请求加你为好友")
				.setMessage(getArguments().getString("lastContent"))
				.setPositiveButton("同意", this).setNegativeButton("拒绝", this)
				.setNeutralButton("取消", this).create();
		return aler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A dialog the framework recreated has no listener; its buttons then only close it. which
		// identifies the positive, negative or neutral button.
		if (listener != null) {
			listener.onClick(dialog, which);
		}
	}
}
