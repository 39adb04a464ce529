package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class PrefsActivity extends PreferenceActivity
{
	private static final int REQUEST_DIRECTORY = 0;

	private Preference mFolderPicker;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The default folder is the public Pictures directory; the stored "folder" value overrides
		// it.
		String path = getPreferenceManager().getSharedPreferences().getString("folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		mFolderPicker = new MyFolderPickerPreference(this);
		mFolderPicker.setKey("folder");
		// The title holds the current path, and the chooser's config reads it back from the title as
		// its initial directory.
		mFolderPicker.setTitle(path);
		mFolderPicker.setSummary(R.string.folder_used);
		getPreferenceScreen().addPreference(mFolderPicker);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The chooser must report a selected folder and the request code must match before the new
		// path is stored.
		// Any other result leaves the folder as it was.
		if (requestCode == REQUEST_DIRECTORY && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED)
		{
			String path = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
			mFolderPicker.setTitle(path);
			// commit writes synchronously, so the new folder is saved before this returns.
			getPreferenceManager().getSharedPreferences().edit().putString("folder", path).commit();
		}
	}

	/**
	 * Inner class so onClick can reach mFolderPicker and startActivityForResult on the enclosing
	 * activity.
	 */
	private class MyFolderPickerPreference extends Preference
	{
		public MyFolderPickerPreference(Context context)
		{
			super(context);
		}

		@Override
		protected void onClick()
		{
			super.onClick();
			Intent intent = new Intent(PrefsActivity.this, DirectoryChooserActivity.class);
			intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, DirectoryChooserConfig.builder().newDirectoryName("New folder")
					.initialDirectory(mFolderPicker.getTitle().toString()).build());
			startActivityForResult(intent, REQUEST_DIRECTORY);
		}
	}
}
