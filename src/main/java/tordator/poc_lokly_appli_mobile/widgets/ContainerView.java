/*
 * Shows one KeyContainer as an expandable row built on FolderLayout. setContainer fills in the
 * title, the size text, the colors and the click handlers. Clicks on the title or the expand
 * button call toggleContainer, which shows a loading state through MainActivity and then opens or
 * closes the container. When it closes, it removes the child folder views. The options button
 * separately shows or hides an EditContainerLayout panel. The inflater, items and callback it uses
 * are inherited from FolderLayout.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.ContainerManager;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.activities.MainActivity;
import tordator.poc_lokly_appli_mobile.fragments.MainFragment;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

/**
 * View of a container
 */
public final class ContainerView extends FolderLayout {

	private KeyContainer container;

	/**
	 * Non-null exactly while the options panel is shown; the options button click uses it as the
	 * open/closed flag.
	 */
	public EditContainerLayout optionsView;

    private ImageButton optionsButton;
	private boolean open = false;

	public ContainerView(Context context) {
		super(context);

		removeAllViews();
		inflater.inflate(R.layout.container_expandable_relative_layout, this,
				true);

		optionsButton = (ImageButton) findViewById(R.id.btn_container_options);

		optionsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second click tears the panel down completely, and the next click builds a new
				// EditContainerLayout.
				if (optionsView != null) {
					optionsView.setVisibility(GONE);
					((LinearLayout) findViewById(R.id.container_options_layout))
							.removeAllViews();
					optionsView = null;

					findViewById(R.id.container_options_layout).setVisibility(
							GONE);
				} else {
					findViewById(R.id.container_options_layout).setVisibility(
							VISIBLE);
					optionsView = new EditContainerLayout(getContext(),
							container, ContainerView.this);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					optionsView.setLayoutParams(lp);
					((LinearLayout) findViewById(R.id.container_options_layout))
							.addView(optionsView);

					// Runs only if setMainFragment was called before this click.
					if (mainFragment != null)
						mainFragment.hideOptionsExcept(container.id);
				}
			}
		});

		if (container != null)
			setContainer(container);

		invalidate();
	}
	
	
	private MainFragment mainFragment;
	
	public MainFragment getMainFragment() {
		return mainFragment;
	}

	public void setMainFragment(MainFragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	/**
	 * Sets loaded both on the copy held by ContainerManager and on this view's own container
	 * reference, because these may be different objects.
	 */
	private void openContainer() {
		Log.e("openContainer", container.toString());
		ContainerManager.getInstance().findById(container.id).loaded = true;
		container.loaded = true;
		container.updateSelected(true);
		if(callback!=null)
			callback.openContainer(container.id);
	}
	
	/**
	 * Loaded containers paint all three areas in preferences_blue. Unloaded ones use white10 for
	 * the mount button and dkgray elsewhere.
	 */
	public void refreshColors()
	{
		if (!container.loaded) {
			findViewById(R.id.btn_mount_layout).setBackgroundColor(
					getContext().getColor(R.color.white10));
			findViewById(R.id.layout_container).setBackgroundColor(
					getContext().getColor(R.color.dkgray));
			findViewById(R.id.relative_container).setBackgroundColor(
					getContext().getColor(R.color.dkgray));

		}else{
			findViewById(R.id.btn_mount_layout).setBackgroundColor(
					getContext().getColor(R.color.preferences_blue));
			findViewById(R.id.layout_container).setBackgroundColor(
					getContext().getColor(R.color.preferences_blue));
			findViewById(R.id.relative_container).setBackgroundColor(
					getContext().getColor(R.color.preferences_blue));
		}
	}

	/**
	 * Needs setContainer to have been called first; the loading step reads container.id before the
	 * null check below.
	 */
	public void toggleContainer() {
        
        if(mainFragment!=null)
        {
        	final MainActivity activity = ((MainActivity)mainFragment.getActivity());
        	final int id = container.id;
        	// Posts showLoading to the UI thread, so it may run after the open or close below has
        	// already finished.
        	activity.runOnUiThread(
        			new Runnable() {
		        		public void run()
		        		{
		        			activity.showLoading(id);
		        		}
        	});
        	
        }
        
		
		
		if (container != null) {
			if (container.loaded) {
                Log.e("closeContainer", container.toString());
				// Removes each child folder view from folder_layout before clearing the items
				// list, so the list and the shown views stay in step.
				for (FolderLayout f : items)
				{
					((LinearLayout)findViewById(R.id.folder_layout)).removeView(f);
				}
				invalidate();
				items.clear();
                container.loaded = false;
                callback.onContainerClosed(container.id);  
                Log.d("closeContainer","Close container "+container.id);
			} else {
				openContainer();
			}
			invalidate();
		}
		else
		{
			com.issc.util.LogUtil.d("CONTAINER null");
		}
	}

    public KeyContainer getContainer(){
        return container;
    }

	@Override
	public void showChildren()
	{
		super.showChildren();
		
		if (container!=null && container.loaded) {
			findViewById(R.id.btn_mount_layout).setBackgroundColor(getContext().getColor(R.color.preferences_blue));
			findViewById(R.id.layout_container).setBackgroundColor(getContext().getColor(R.color.preferences_blue));
			findViewById(R.id.relative_container).setBackgroundColor(getContext().getColor(R.color.preferences_blue));
		}else if (!container.loaded) {
			findViewById(R.id.btn_mount_layout).setBackgroundColor(getContext().getColor(R.color.white10));
			findViewById(R.id.layout_container).setBackgroundColor(getContext().getColor(R.color.dkgray));
			findViewById(R.id.relative_container).setBackgroundColor(getContext().getColor(R.color.dkgray));
		}

		if(!container.active)
			findViewById(R.id.icon_file_rules).setVisibility(View.GONE);
		else
			findViewById(R.id.icon_file_rules).setVisibility(View.VISIBLE);
		
		invalidate();
	}

	@Override
	public String getPath() {
		return container.getLabel();
	}

	/**
	 * The name is shown with only its first letter in upper case. For example, "myBOX" becomes
	 * "Mybox", and a null or empty name falls back to default_container_name.
	 */
	public void setContainer(KeyContainer container) {
		this.container = container;
		String name = container.name;
		if (name == null || name.isEmpty())
			name = getContext().getString(R.string.default_container_name);
		((TextView) findViewById(R.id.txt_title_container)).setText(name
				.substring(0, 1).toUpperCase()
				+ name.substring(1).toLowerCase());
		// lastUsed is treated as KiB and index as MiB, and lastUsed wins when both are set. For
		// example, lastUsed 2048 passes 2,097,152 bytes to formatDataSize. When both are 0 the
		// info text is left unchanged.
		if (container.lastUsed != 0)
			((TextView) findViewById(R.id.txt_infos_container))
					.setText(TimeUtils.formatDataSize(container.lastUsed * 1024L));
		else if (container.index != 0)
			((TextView) findViewById(R.id.txt_infos_container))
					.setText(TimeUtils.formatDataSize(container.index * 1024L * 1024L));

		if (!container.active)
			findViewById(R.id.icon_file_rules).setVisibility(View.GONE);


		// showChildren repaints the same colors and also sets the rules icon both ways. The line
		// above can only hide that icon.
		refreshColors();
		showChildren();
		
		// The title area and the expand button both route to toggleContainer.
		if (findViewById(R.id.layout_container) != null) {
			findViewById(R.id.layout_container).setOnClickListener(
					new TitleClickListener(ContainerView.this));
			findViewById(R.id.btn_expand).setOnClickListener(
					new ExpandClickListener(ContainerView.this));
		}
	}

}
