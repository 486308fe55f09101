package com.jalranix.android.newscribble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Joins the library as its host screen does: an activity holding a fragment that is the
 * ScribbleProvider and hosts CoreFragmentBase as a child built by CoreFragmentBase.Builder.
 */
public class ScribbleHost extends SherlockFragmentActivity {

	public static class Provider extends SherlockFragment implements CoreFragmentBase.ScribbleProvider {
		static final int CONTAINER = 0x7e000001;
		boolean saveAsked;

		static Provider create(String localPdf, boolean newScribble) {
			Provider p = new Provider();
			p.setArguments(CoreFragmentBase.Builder.create().canModify(true).newScribble(newScribble)
					.fileName(new File(localPdf).getName()).localThumsUri(localPdf).build().getArguments());
			return p;
		}

		CoreFragmentBase core() {
			return (CoreFragmentBase) getChildFragmentManager().findFragmentById(CONTAINER);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null) {
				CoreFragmentBase core = new CoreFragmentBase.Builder(new Bundle(getArguments())).build();
				getChildFragmentManager().beginTransaction().add(CONTAINER, core).commit();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FrameLayout frame = new FrameLayout(getActivity());
			frame.setId(CONTAINER);
			return frame;
		}

		@Override
		public void onReadyOpen() {
			try {
				core().getComponent().openPDF(new FileInputStream(getArguments().getString(CoreFragmentBase.EXTRA_LOCAL_URI)));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String onSaveTempDoc(byte[] doc) {
			try {
				File f = File.createTempFile("scribble", ".pdf", getActivity().getCacheDir());
				FileOutputStream out = new FileOutputStream(f);
				out.write(doc);
				out.close();
				return f.getAbsolutePath();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean onLoadTempDoc(byte[] doc, String path) {
			try {
				RandomAccessFile f = new RandomAccessFile(path, "r");
				f.readFully(doc);
				f.close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public void onSave() {
			saveAsked = true;
		}

		@Override
		public boolean upButtonOnTabletPressed() {
			return false;
		}

		@Override
		public void setScribbleFullscreen(boolean fullscreen) {
		}

		@Override
		public void setPresentationModeFullscreen(boolean fullscreen) {
		}

		@Override
		public String getUrl() {
			return null;
		}

		@Override
		public void setUrl(String url) {
		}
	}
}
