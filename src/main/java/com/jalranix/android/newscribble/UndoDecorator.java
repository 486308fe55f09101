/*
 * Drives the undo button over a shared stack of Undoable steps obtained from getUndos. Steps
 * arrive as local broadcasts on "undoIntent" carrying an "undo" extra, and addUndoable pushes
 * them, marks the document changed and enables the button. A click applies the active tool's
 * unsaved changes, then pops and reverts one step and redraws the PDF view. onCreate registers the
 * receiver only when Undo is among the given decorators, and onClose unregisters it once the state
 * drops Undo.
 */
package com.jalranix.android.newscribble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.jalranix.android.newscribble.SettingsState.Decorators;
import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.Undoable;

import java.util.Arrays;
import java.util.Stack;

import soldebex.PDF.MyTools.MyTool;

public class UndoDecorator extends Decorator {

	protected ImageButton undoButton;
	private RelativeLayout showToolLayout;

	public UndoDecorator(Component activity) {
		super(activity);
	}

	public void createView(RelativeLayout mainFrame) {
		showToolLayout = (RelativeLayout) mainFrame
				.findViewById(R.id.showToolLayout);
		undoButton = (ImageButton) showToolLayout
				.findViewById(R.id.undobutton);
		undoButton.setVisibility(View.VISIBLE);
		if (getUndos().isEmpty()) {
			undoButton.setEnabled(false);
		} else {
			undoButton.setEnabled(true);
		}
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the active tool supports ApplyChanges, its unsaved changes are applied
				// before the stack is popped.
				MyTool tm = (MyTool) getPDFViewCtrl().getTool();
				if (tm instanceof MyTool.ApplyChanges) {
					((MyTool.ApplyChanges) tm).applyNotSavedChanges();
				}
				UndoDecorator.this.undo();
				getPDFViewCtrl().invalidate();
			}
		});
	}

	/**
	 * A null value, as from a broadcast without the "undo" extra, only enables the button. A real
	 * step also marks the document changed and is pushed under the stack's lock.
	 */
	public void addUndoable(Undoable e) {
		if (e == null) {
			enableUndo();
		} else {
			getUState().setDocumentChanged(true);
			Stack<Undoable> undos = getUndos();
			synchronized (undos) {
				undos.push(e);
				enableUndo();
			}
		}
	}

	/**
	 * Does nothing on an empty stack. Otherwise it reverts one step under the lock and disables
	 * the button once the last entry is gone.
	 */
	public void undo() {
		Stack<Undoable> undos = getUndos();
		synchronized (undos) {
			if (!undos.empty()) {
				Undoable e = undos.pop();
				e.undo();
				if (undos.size() <= 0) {
					undoButton.setEnabled(false);
				}
			}
		}
	}

	public void enableUndo() {
		if (undoButton != null)
			undoButton.setEnabled(true);
	}

	public void clearUndos() {
		getUndos().clear();
		undoButton.setEnabled(false);
	}

	@Override
	public void onClose() {
		super.onClose();
		// The button exists only if createView ran, which onCreate does only when Undo was passed
		// in. So the null check also skips unregistering a receiver that was never registered.
		if (!getUState().hasDecorator(getDecoratorType()) && undoButton != null) {
			undoButton.setVisibility(View.GONE);
			LocalBroadcastManager.getInstance(getFragment().getActivity())
					.unregisterReceiver(mMessageReceiver);
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addUndoable((Undoable) intent.getSerializableExtra("undo"));
		}
	};

	@Override
	public void onCreate(Decorators... allItemDecorators) {
		super.onCreate(allItemDecorators);
		if (Arrays.asList(allItemDecorators).contains(Decorators.Undo)) {
			RelativeLayout frame = (RelativeLayout) getFragment().getView()
					.findViewById(R.id.scribble_content);
			createView(frame);
			LocalBroadcastManager.getInstance(getFragment().getActivity())
					.registerReceiver(mMessageReceiver,
							new IntentFilter("undoIntent"));
		}
	}

	@Override
	Decorators getDecoratorType() {
		return Decorators.Undo;
	}

	/**
	 * Answers for Undo itself and passes every other type to the base class.
	 */
	@Override
	public Decorator returnDecorator(Decorators decType) {
		if (Decorators.Undo.equals(decType)) {
			return this;
		}
		return super.returnDecorator(decType);
	}

}
