package com.veldenia.ios7;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the page animations with the one at extra "pos" checked. Picking one saves it as "pos"
 * and returns "animchange", true when it differs from the one the list was opened with.
 */
public class AnimationList extends ListActivity {

	/**
	 * In and out animation of each choice, named in the same order by R.array.animations. The
	 * launcher plays the pair at "pos" when it switches pages.
	 */
	static final int[][] ANIMATIONS = {
			{ android.R.anim.slide_in_left, android.R.anim.slide_out_right },
			{ android.R.anim.fade_in, android.R.anim.fade_out },
			{ android.R.anim.slide_in_left, android.R.anim.fade_out },
			{ android.R.anim.fade_in, android.R.anim.slide_out_right } };

	int openedPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openedPos = getIntent().getIntExtra("pos", 0);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.animations)));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setItemChecked(openedPos, true);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pos", position).commit();
		setResult(RESULT_OK, new Intent().putExtra("animchange", position != openedPos));
		finish();
	}
}
