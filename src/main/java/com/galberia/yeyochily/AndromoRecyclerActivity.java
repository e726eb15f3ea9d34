/*
 * Builds a launcher grid. The activity class names and the titles come from two string-array
 * resources, an adapter pairs them by index, and a tap on a row starts the activity whose class
 * name is the app's package plus that entry. Subclasses inherit the whole screen and may override
 * getActivityClassNames to change the list.
 */
package com.galberia.yeyochily;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the configured activities as a grid of entries; tapping one opens that activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
	/** Columns of the grid on screens that are not large. */
	private static final int GRID_COLUMNS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
		// Both arrays are read once here. Titles must have at least as many entries as the class
		// names, because rows are indexed by position in the class-name array.
		recyclerView.setAdapter(new EntryAdapter(getActivityClassNames(),
				getResources().getStringArray(R.array.activity_titles)));
	}

	/**
	 * The configured activities, by class name relative to the package.
	 */
	String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_class_names);
	}

	private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] classNames;
		private final String[] titles;

		EntryAdapter(String[] classNames, String[] titles) {
			this.classNames = classNames;
			this.titles = titles;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// ViewHolder is abstract, so an empty anonymous subclass wraps the inflated one-line
			// text row.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// For example, an entry MainScreen in package com.galberia.yeyochily becomes
			// com.galberia.yeyochily.MainScreen.
			final String className = getPackageName() + "." + classNames[position];
			((TextView)holder.itemView).setText(titles[position]);
			holder.itemView.setOnClickListener(view ->
					startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className)));
		}

		@Override
		public int getItemCount() {
			// The row count follows the class names, not the titles.
			return classNames.length;
		}
	}
}
